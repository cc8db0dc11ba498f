/*
 * Turns a free-text car complaint into an offline answer by testing the query against the ordered
 * rule list and taking the first rule whose pattern is found in it. The SAFETY pattern is checked
 * separately on the same text, so the safety flag does not depend on which rule wins, or on
 * whether any rule wins. The chosen rule supplies the title, summary, checklist, interval and
 * catalogue search. With no match, route builds a generic answer whose search is the user's own
 * trimmed text. All state is static and built once at class load, and no call changes it.
 */
package store.esson.mycarja;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * "Ask My Car", the plain-language diagnosis tool.
 *
 * Offline advice: each supported service area has a fixed checklist and service
 * interval, and maps to a parts search in the catalogue.
 */
public final class AskMyCar {

  /** Common-problem chips shown before any query (label -> seed query). */
  public static final String[][] CHIPS = {
      {"Oil change", "oil change"},
      {"Brakes squeaking", "brakes squeaking"},
      {"Front-end clunk", "front end clunking over bumps"},
      {"Overheating", "car overheating in traffic"},
      {"Won't start / Battery", "car won't start"},
      {"A/C blowing warm", "ac not cooling"},
      {"Warning light", "check engine warning light"},
      {"CVT / Gearbox", "transmission service"},
      {"Fitness & papers", "fitness and registration renewal"},
      {"Insurance renewal", "insurance renewal"},
  };

  /** Safety patterns that should warn before normal advice. */
  static final Pattern SAFETY = Pattern.compile(
      "brake|steer|airbag|tyre|tire|suspension|front.?end|fuel leak|smoke|overheat|warning light|ball joint|tie rod|accident|crash",
      Pattern.CASE_INSENSITIVE);

  /** One diagnosis rule: the first rule whose pattern matches a query answers it. */
  public static final class Rule {
    /**
     * Compiled case-insensitive and used with find(), so an alternative matches anywhere in the
     * text, inside longer words too, unless it has word boundaries, as the A/C rule's a/c has.
     */
    final Pattern re;
    /** Catalogue search to surface, or null to show no parts. */
    public final String search;
    /**
     * When true, the answer offers a hand-off to garage listings; every rule sets it except the
     * registration, insurance and lighting rules.
     */
    public final boolean garage;
    /**
     * When true, the answer offers a hand-off to insurer listings; only the accident and insurance
     * rules set it.
     */
    public final boolean insurance;
    /**
     * The title and summary are always given, but interval can be null, as in the accident rule,
     * so readers must check for null before showing it.
     */
    public final String title, summary, interval;
    /**
     * A fixed-size list backed by the constructor's array: elements can be replaced through set,
     * but add or remove throws UnsupportedOperationException.
     */
    public final List<String> check;
    /**
     * Never null: a rule built with no parts array, like the insurance rule, gets an empty list.
     * Neither route nor the code that shows answers reads it.
     */
    public final List<String> parts;

    /**
     * The check array must not be null, because Arrays.asList on a null array throws
     * NullPointerException; only parts, search and interval may be null. A bad regex throws
     * PatternSyntaxException while RULES is being built, which fails class initialisation.
     */
    Rule(String regex, String search, boolean garage, boolean insurance,
         String title, String summary, String[] check, String interval, String[] parts) {
      // Each pattern is compiled once and then reused for every query, so a route call costs one
      // matcher per rule and no compiling.
      this.re = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      this.search = search;
      this.garage = garage;
      this.insurance = insurance;
      this.title = title;
      this.summary = summary;
      this.interval = interval;
      // Arrays.asList wraps the given array without copying it, so the list reads straight from
      // the literal array passed in RULES.
      this.check = Arrays.asList(check);
      // Mapping null to an empty list lets callers loop over parts without a null check.
      this.parts = parts == null ? Collections.<String>emptyList() : Arrays.asList(parts);
    }
  }

  /** The routed answer for a query. */
  public static final class Answer {
    /**
     * Null only on the fallback path, when no rule matched; readers use this to decide whether to
     * show the checklist and interval.
     */
    public final Rule rule;
    /**
     * For a matched rule this is the rule's own search, which may be null; on the fallback it is
     * the trimmed query text, or null when that text is empty. Null means no catalogue lookup.
     */
    public final String search;
    /**
     * Set from the SAFETY pattern alone, so a query can be flagged even when it falls through to
     * the generic answer.
     */
    public final boolean safety;
    /**
     * Copied from the rule when one matched, so readers use one source for both the rule answer
     * and the generic answer.
     */
    public final String title, summary;

    /**
     * Package-private, so only route builds answers, and each field stays final once set.
     */
    Answer(Rule rule, String search, boolean safety, String title, String summary) {
      this.rule = rule;
      this.search = search;
      this.safety = safety;
      this.title = title;
      this.summary = summary;
    }
  }

  /**
   * Order is priority: route() takes the first matching rule, and rules share words. "jerking" is
   * in both the transmission and check-engine rules, so the transmission rule always answers it;
   * it also precedes the oil rule's "service" and the front-end rule's "cv", which "cvt" holds,
   * and registration precedes insurance's "renew".
   * Loose forms widen matches: won.?t takes "won't" and "wont", front.?end takes "front end",
   * "front-end" and "frontend".
   */
  static final List<Rule> RULES = Arrays.asList(
      new Rule("cvt|transmission|gearbox|atf|shift|jerking|slip|clutch", "cvt fluid", true, false,
          "Transmission / CVT & Drivetrain Service",
          "Steep hills and stop-start traffic put heavy thermal load on automatic and CVT gearboxes. Delayed engagement, shuddering on take-off, or whining under load means the transmission fluid and strainer should be inspected immediately.",
          new String[]{
            "Verify whether your car uses a stepped Automatic (ATF such as Toyota WS / Dexron) or a CVT (Nissan NS-2/NS-3, Toyota TC/FE, Honda HCF-2)—never put ordinary ATF into a CVT.",
            "Replace the internal transmission filter/strainer and pan gasket during fluid drains.",
            "For manual cars experiencing high pedal bite or slipping uphill, inspect the clutch kit and master/slave cylinders."
          },
          "Drain & refill CVT/ATF every 35,000 to 45,000 km in Jamaica",
          new String[]{"CVT fluid", "Automatic transmission fluid (ATF)", "Transmission filter kit", "Clutch kit", "Transmission mount"}),
      new Rule("oil|filter|service|tune.?up", "oil filter", true, false,
          "Engine Oil & Filter Service",
          "Jamaican stop-and-go town traffic, hill climbs, and dusty roads count as 'severe service' for engine oil. Fresh synthetic oil and a quality oil filter protect timing chains, VVT solenoids, and bearings from sludge.",
          new String[]{
            "Check your owner's manual or oil cap for the exact viscosity grade (typically 0W-20 or 5W-30 synthetic for modern Japanese imports, or 10W-30/10W-40 for higher-mileage engines).",
            "Always replace the oil filter and crush washer at every oil change.",
            "Inspect the engine air filter and cabin A/C filter while the bonnet is open—dusty roads clog them fast."
          },
          "Every 5,000 to 7,500 km (or every 6 months)",
          new String[]{"Oil filter", "Engine oil, synthetic", "Engine air filter", "Cabin air filter"}),
      new Rule("brake|squeak|grind|rotor|disc|caliper|pad", "brake pads", true, false,
          "Brakes & Stopping System Check",
          "Steep hills and heavy traffic wear front brake pads quickly. A high-pitched metallic squeal usually means the pad wear indicator is touching the rotor; a harsh grinding sound or pedal pulsation means the brake discs also need attention.",
          new String[]{
            "Inspect front and rear brake pad thickness (replace if under 3 mm).",
            "Check brake discs (rotors) for deep grooves, heat scoring, or steering-wheel shudder when braking downhill.",
            "Have the mechanic clean and lubricate caliper slide pins with high-temp silicone grease so pads wear evenly.",
            "Check brake fluid level and colour—dark fluid absorbs tropical moisture and lowers braking performance."
          },
          "Inspect every 10,000 km; replace pads typically every 25,000 to 40,000 km",
          new String[]{"Front brake pads", "Front brake disc (rotor)", "Rear brake pads", "Rear brake shoes", "Brake fluid"}),
      new Rule("front.?end|ball joint|tie rod|shock|strut|suspension|bush|clunk|rattle|knock|bump|cv|axle|bearing", "front end", true, false,
          "Front-End, Suspension & Steering Inspection",
          "Potholes and uneven road surfaces wear suspension joints faster than almost anything else in Jamaica. Rattling over small bumps is often stabilizer (sway bar) links; a deeper clunk or wandering steering points to ball joints, control arm bushings, tie rod ends, or strut mounts.",
          new String[]{
            "Jack up the front wheels and check for play at 12 & 6 o'clock (ball joint / wheel bearing) and 3 & 9 o'clock (inner and outer tie rod ends).",
            "Inspect stabilizer bar links and D-bushings for play or cracked rubber.",
            "Check front struts and rear shocks for oil leaks down the damper body or torn dust boots.",
            "Listen for clicking on full steering lock (worn outer CV joint) or a speed-dependent humming sound (wheel bearing).",
            "Always get a wheel alignment after replacing tie rods, control arms, or struts."
          },
          "Inspect before every fitness renewal or whenever knocking/pulling starts",
          new String[]{"Stabilizer (sway bar) link", "Ball joint", "Tie rod end (outer)", "Control arm bushing", "Front shock absorber / strut", "Strut mount"}),
      new Rule("overheat|coolant|radiator|water pump|thermostat|hot|steam|fan|hose", "radiator", true, false,
          "Cooling System & Overheating Diagnosis",
          "Overheating can warp an aluminium cylinder head and blow a head gasket in minutes. Never open a hot radiator cap—let the engine cool completely first.",
          new String[]{
            "Check whether the electric radiator cooling fan switches on when idling and when the A/C is turned on.",
            "Inspect the plastic top tank of the radiator, upper and lower radiator hoses, and thermostat housing for crusty coolant stains or hairline cracks.",
            "Test the radiator pressure cap—a weak cap seal lets coolant boil early and escape into the overflow tank.",
            "Use proper premixed antifreeze/coolant rather than plain tap water, which causes internal rust and lowers the boiling point."
          },
          "Flush coolant every 40,000 to 60,000 km (or 2–3 years)",
          new String[]{"Radiator", "Thermostat", "Radiator cap", "Upper radiator hose", "Radiator fan / fan motor", "Coolant / antifreeze"}),
      new Rule("batter|won.?t start|no start|dead|crank|alternator|starter", "battery", true, false,
          "Battery, Starter & Charging System Check",
          "Year-round tropical heat in Jamaica shortens car battery life to roughly 2.5 to 4 years. A slow crank or clicking sound usually means a weak battery or corroded terminals; a single loud click with bright dash lights can point to starter motor contacts, while a crank-no-start can be a fuel pump or crankshaft sensor.",
          new String[]{
            "Inspect both battery terminals for white/green corrosion or loose clamps that can twist by hand.",
            "Test resting battery voltage (12.6V healthy) and charging voltage with the engine running (13.8V to 14.4V from the alternator).",
            "Ensure the battery hold-down bracket is fitted tightly—an unsecured battery vibrates internally and fails fitness inspection.",
            "If your car has automatic idle Stop/Start (e.g. NRE161 Axio/Fielder, Vitz, Note), make sure you fit an EFB/AGM start-stop rated battery."
          },
          "Test battery health every 12 months; typical lifespan 2.5–4 years in Jamaica",
          new String[]{"Car battery", "Battery terminal", "Battery hold-down", "Alternator", "Starter motor", "Crankshaft position sensor"}),
      new Rule("\\ba/?c\\b|air.?con|cold|blow|warm|compressor|condenser|evaporator", "cabin air filter", true, false,
          "A/C & Cabin Cooling Check",
          "Weak airflow from the vents is most often a clogged cabin air filter or failing blower resistor. If airflow is strong but the air is warm, check whether the compressor clutch engages and whether the radiator/condenser fan runs when the A/C is switched on.",
          new String[]{
            "Replace the cabin air filter behind the glovebox first if airflow feels weak or smells musty.",
            "If the fan only works on speed 4 (high), the blower motor resistor pack has likely failed.",
            "If the A/C cools while driving on the highway but blows warm in Kingston traffic, check the radiator/condenser cooling fan motor.",
            "Have an A/C technician pressure-test for leaks at the front condenser or dashboard evaporator core before refilling refrigerant."
          },
          "Replace cabin air filter every 6–12 months",
          new String[]{"Cabin air filter", "A/C compressor", "A/C condenser", "A/C evaporator", "Blower motor resistor"}),
      new Rule("warning light|check engine|engine light|misfire|sensor|plug|coil|jerking|stall|fuel", "spark plug", true, false,
          "Check Engine Light, Misfire & Sensor Diagnosis",
          "A steady check-engine light often points to an oxygen (O2) sensor, mass air flow (MAF) sensor, or loose gas cap. A flashing check-engine light with engine shaking means an active cylinder misfire (usually a worn spark plug or ignition coil)—ease off the throttle and have it scanned promptly so raw fuel doesn't damage the catalytic converter.",
          new String[]{
            "Have a garage or parts store read the OBD-II fault code (P-code) before guessing at parts.",
            "For misfires (P0300–P0304), inspect the spark plugs and ignition coil boots (check for oil leaking from the valve cover gasket into the plug tubes).",
            "For poor fuel economy or rough idle, check the upstream O2 sensor, MAF sensor, and throttle body carbon buildup."
          },
          "Iridium spark plugs every 60,000–80,000 km; copper plugs every 20,000 km",
          new String[]{"Spark plug", "Ignition coil", "Oxygen sensor (O2 sensor)", "Mass air flow sensor (MAF)", "Valve cover gasket"}),
      new Rule("accident|crash|hit|collision|wreck|tow", null, true, true,
          "What to Do After a Road Accident",
          "Make sure everyone is safe first, switch on hazard lights, and place a warning triangle if blocking traffic. Exchange driver, registration, and insurance details, take clear photos, and report to the nearest police station within 24 hours.",
          new String[]{
            "Record the other vehicle's licence plate, insurance company, policy number, and driver's licence details.",
            "Take wide and close-up photos of vehicle positions, damage, licence discs, and road markings before moving (unless unsafe).",
            "Notify your insurer or broker promptly and use My Car Assist for emergency contacts and accident checklists."
          },
          null, new String[]{"Front bumper", "Headlight assembly", "Fender", "Radiator", "Warning triangle"}),
      new Rule("regist|fitness|licen[cs]e|paper|taj|tax|ita", null, false, false,
          "Fitness Certificate & Registration Renewal Prep",
          "Before visiting the Island Traffic Authority (ITA) examination depot or renewing registration at TAJ / online, run a quick safety and lighting check so your vehicle passes on the first trip.",
          new String[]{
            "Confirm all headlights (high/low beam), brake lights, turn signals, reverse lights, and the horn work crisply.",
            "Check that wiper blades clear the glass cleanly and the windscreen has no cracks in the driver's sweep.",
            "Ensure tyres have legal tread depth across the whole width, all wheel nuts are fitted, and the battery is clamped down with a hold-down bracket.",
            "Verify front-end ball joints and tie rod ends have no play and there are no active fluid leaks underneath."
          },
          "Fitness every 1–2 years; registration every 6 or 12 months",
          new String[]{"Wiper blade", "Brake light bulb", "Headlight bulb", "Battery hold-down", "Ball joint", "Warning triangle"}),
      new Rule("insur|renew|policy|premium|claim|cover|broker", null, false, true,
          "Motor Insurance Renewal & Coverage Checklist",
          "Compare comprehensive and third-party quotes before your renewal date, check your No-Claim Discount (NCD) eligibility, and add a reminder in My Car so your certificate of insurance never lapses.",
          new String[]{
            "Keep your current Certificate of Insurance or Cover Note, Motor Vehicle Registration Certificate, and valid Certificate of Fitness handy.",
            "Ask insurers about windstorm/flood extensions, windscreen cover, and roadside assistance inclusions.",
            "Set an insurance renewal reminder in My Car 30 days before expiry."
          },
          "Annually (set a reminder 30 days before expiry)", null),
      new Rule("light|bulb|headlamp|wiper|vision|rain", "headlight bulb", false, false,
          "Lighting, Bulbs & Windscreen Visibility",
          "Strong Caribbean sun bakes wiper rubber within a year and hazes plastic headlamp lenses, while burnt-out brake or indicator bulbs are a common cause of road traffic stops and fitness failures.",
          new String[]{
            "Match your exact bulb socket code (e.g. H4, H11, 9005, 7443) and replace headlight bulbs in pairs for even night visibility.",
            "Measure both left and right wiper blades in inches before ordering replacements."
          },
          "Replace wiper blades every 6 to 12 months",
          new String[]{"Headlight bulb", "LED headlight bulb", "Brake light bulb", "Indicator / signal bulb", "Wiper blade"}),
      new Rule("tyre|tire|flat|rim|wheel|align|puncture", "tyre", true, false,
          "Tyres, Rims & Wheel Alignment",
          "Match the tyre size printed on your sidewall (e.g. 185/65R15 or 195/65R15). Uneven inner or outer shoulder wear almost always means worn front-end bushings/tie rods or toe alignment knocked out by potholes.",
          new String[]{
            "Inspect tyre sidewalls for pothole impact bulges (broken internal cords)—a bulged tyre can blow out at highway speed and must be replaced.",
            "Check cold tyre pressure monthly (including the spare tyre in the trunk).",
            "Rotate tyres every 8,000–10,000 km and align wheels whenever fitting new tyres or suspension parts."
          },
          "Check pressure monthly; rotate & balance every 10,000 km",
          new String[]{"Passenger car tyre", "SUV / light truck tyre", "Tyre valve stem", "Lug nuts", "Wheel stud"})
  );

  /** Route a free-text query to its answer. */
  public static Answer route(String query) {
    // Null becomes the empty string, and trimming means a whitespace-only query is also treated as
    // empty, which selects the plain "Ask My Car" title and a null search below.
    String text = query == null ? "" : query.trim();
    // Stays null unless a rule's pattern is found in the text; a null value after the loop selects
    // the fallback answer.
    Rule hit = null;
    // "front end clunking over bumps" passes the transmission, oil and brake rules and stops at
    // the front-end rule; later rules are never tried.
    for (Rule r : RULES) if (r.re.matcher(text).find()) { hit = r; break; }
    // This runs after the loop and does not look at hit. "brakes squeaking" matches the brake rule
    // and is flagged. "insurance renewal" matches the insurance rule and is not flagged. "smoke
    // from bonnet" matches no rule but is still flagged because of "smoke".
    boolean safety = SAFETY.matcher(text).find();
    // The matched-rule branch returns early, so the generic title and summary below are built only
    // when nothing matched.
    if (hit != null) {
      // hit.search is passed through as is. The accident, registration and insurance rules carry
      // null here, so those answers run no parts search even though a rule matched.
      return new Answer(hit, hit.search, safety, hit.title, hit.summary);
    }
    // The trimmed query is quoted inside the title. "smoke from bonnet" gives the title Parts &
    // Guidance for "smoke from bonnet".
    String title = text.isEmpty() ? "Ask My Car" : "Parts & Guidance for \"" + text + "\"";
    // One fixed summary covers every unmatched query, because there is no rule text to draw on.
    String summary = "We searched our catalogue for matching parts below. If you're hearing an unusual noise or seeing a warning light, share your vehicle's year, make, model, and chassis/VIN with a verified seller or mechanic to confirm the exact part.";
    // With no rule, the answer has no checklist or interval. Its search is the user's own words,
    // so the catalogue lookup still runs on anything non-empty, and an empty query gets a null
    // search and no lookup.
    return new Answer(null, text.isEmpty() ? null : text, safety, title, summary);
  }
}
