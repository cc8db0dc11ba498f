/*
 * Checks the rules the screens rest on, one at a time and without the API: how offers are ranked,
 * labelled and priced, how questions route to advice, how Markdown and HTML escaping render, how
 * saved parts, the car and phone numbers are stored and formatted, and how the request form finds
 * problems and builds its payload. Car and SavedParts keep their data in the application context's
 * preferences. RequestActivity is built with Robolectric so its checks and payload can be called
 * directly.
 */
package store.esson.mycarja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * The application context; Car and SavedParts keep their data in its preferences, which
   * Robolectric resets between tests.
   */
  private final Context c = RuntimeEnvironment.getApplication();

  /**
   * Out of stock sorts last even when featured and cheapest, and the featured low-stock offer
   * comes first. Priced in-stock offers follow, cheapest first, then the unpriced one, then the
   * stale one, then the unknown status. The bare number 7 is expected not to appear in the result.
   */
  @Test public void offersSortOutOfStockLastThenFeaturedThenStockThenPricedCheapest() throws Exception {
    JSONArray offers = new JSONArray("[{id:'out',stockStatus:'out_of_stock',featured:true,priceCents:1},"
        + "{id:'stale',stockStatus:'in_stock',stale:true,priceCents:2},{id:'dear',stockStatus:'in_stock',priceCents:900},"
        + "{id:'ask',stockStatus:'in_stock',priceCents:null},{id:'cheap',stockStatus:'in_stock',priceCents:500},"
        + "{id:'low',stockStatus:'low_stock',featured:true,priceCents:950},{id:'odd',stockStatus:'backordered'},7]");
    List<String> order = new ArrayList<>();
    for (JSONObject o : Offers.sorted(offers)) order.add(o.getString("id"));
    assertEquals(List.of("low", "cheap", "dear", "ask", "stale", "odd", "out"), order);

    // Out of stock outranks stale, and any status the code does not know reads as "Check
    // availability".
    assertEquals("out_of_stock", Offers.availability(new JSONObject("{stockStatus:'out_of_stock',stale:true}")));
    assertEquals("Check availability", Offers.label(Offers.availability(new JSONObject("{stockStatus:'odd'}"))));
    // A price of zero is still shown as a price; only null asks for one.
    assertEquals("J$0", Offers.price(new JSONObject("{priceCents:0}"), "priceCents"));
    assertEquals("Ask for price", Offers.price(new JSONObject("{priceCents:null}"), "priceCents"));
  }

  /**
   * The message greets the seller by business name, then lists the part and brand, part number,
   * the seller's SKU, the catalogue id and the car; 120000 cents shows as J$1,200, and the page
   * link comes last.
   */
  @Test public void offerMessageNamesThePartCarAndPriceQuestion() throws Exception {
    JSONObject part = new JSONObject("{name:'Oil Filter',brand:'Toyota',primaryPartNumber:'90915',catalogId:'MCJ-1'}");
    assertEquals("Hi Kingston Auto Parts, I found this part on My Car JA:\nOil Filter (Toyota)\nPart number: 90915"
            + "\nYour SKU: K-1\nMy Car JA ID: MCJ-1\nFor my car: 2014 Toyota Axio"
            + "\nListed price: J$1,200. Is it still in stock at that price?\nhttps://shop.example/parts/x",
        Offers.message(part, new JSONObject("{business:{name:'Kingston Auto Parts'},storeSku:'K-1',priceCents:120000}"),
            "2014 Toyota Axio", "https://shop.example/parts/x"));
    // With no SKU, price or car, those lines are left out, and the message asks for price and
    // stock before the link.
    assertTrue(Offers.message(part, new JSONObject("{}"), "", "h")
        .endsWith("My Car JA ID: MCJ-1\nWhat is your price, and is it in stock?\nh"));
  }

  @Test public void askRoutesToTheFirstMatchingRuleAndWarnsOnSafetyWords() {
    AskMyCar.Answer jerk = AskMyCar.route("car jerking");
    assertEquals("Transmission / CVT & Drivetrain Service", jerk.title);
    assertEquals("cvt fluid", jerk.search);
    // The chips' own seeds, "cvt" past the front-end rule's "cv", and words that hold "ac".
    assertEquals(jerk.title, AskMyCar.route("transmission service").title);
    assertEquals(jerk.title, AskMyCar.route("CVT gearbox whining").title);
    assertEquals("Fitness Certificate & Registration Renewal Prep", AskMyCar.route("fitness and registration renewal").title);
    assertEquals("What to Do After a Road Accident", AskMyCar.route("I had an accident on the highway").title);
    assertEquals("Lighting, Bulbs & Windscreen Visibility", AskMyCar.route("need to replace my wiper blades").title);
    assertEquals("A/C & Cabin Cooling Check", AskMyCar.route("ac not cooling").title);
    assertEquals("A/C & Cabin Cooling Check", AskMyCar.route("a/c blowing warm").title);

    // A crash question is flagged for safety, points to both garage and insurance, and has no
    // service interval; an insurance question has no search words.
    AskMyCar.Answer crash = AskMyCar.route("had a crash");
    assertTrue(crash.safety && crash.rule.garage && crash.rule.insurance);
    assertNull(crash.rule.interval);
    assertNull(AskMyCar.route("insurance renewal").search);

    // Text no rule matches gets no rule, but a safety word still flags it, and the trimmed text
    // becomes both the search and the quoted title.
    AskMyCar.Answer smoke = AskMyCar.route("  smoke  ");
    assertNull(smoke.rule);
    assertTrue(smoke.safety);
    assertEquals("smoke", smoke.search);
    assertEquals("Parts & Guidance for \"smoke\"", smoke.title);

    // Null input gives the default title, no search and no safety flag.
    AskMyCar.Answer empty = AskMyCar.route(null);
    assertEquals("Ask My Car", empty.title);
    assertNull(empty.search);
    assertFalse(empty.safety);
  }

  @Test public void markdownRendersInlineMarksEscapesHtmlAndLeavesFencesPlain() {
    // The heading mark, bold and italic marks and backticks are dropped; the link becomes a bullet
    // with only its text plus one URLSpan; the fenced block keeps its stars, and the output ends
    // in two line breaks.
    android.text.Spanned s = Md.render("# Title\n**bold** *it* a*b*c `x<y`\n- [ITA](https://ita.example)\n```sh\n**no**\n```");
    assertEquals("Title\nbold it a*b*c x<y\n• ITA\n**no**\n\n", s.toString());
    assertEquals(1, s.getSpans(0, s.length(), android.text.style.URLSpan.class).length);
    assertEquals("https://ita.example", s.getSpans(0, s.length(), android.text.style.URLSpan.class)[0].getURL());
    // Bold for the header and **bold**, italic for *it*; a*b*c inside a word stays plain.
    assertEquals(3, s.getSpans(0, s.length(), android.text.style.StyleSpan.class).length);
    // esc replaces <, >, & and the double quote with their HTML entities.
    assertEquals("&lt;b&gt; &amp; &quot;", Md.esc("<b> & \""));
  }

  @Test public void savedPartsToggleKeepTheNewestTwentyFiveAndShareWithTheCar() throws Exception {
    // Twenty-six toggles keep the newest 25 with the newest first, so p1 falls off. toggle returns
    // false when it removes a part, and also when the part has no slug.
    for (int i = 1; i <= 26; i++) SavedParts.toggle(c, new JSONObject().put("slug", "p" + i).put("name", "Part " + i));
    List<JSONObject> all = SavedParts.all(c);
    assertEquals(25, all.size());
    assertEquals("p26", all.get(0).getString("slug"));
    assertFalse(SavedParts.isSaved(c, "p1"));
    assertFalse(SavedParts.toggle(c, new JSONObject("{slug:'p26'}")));
    assertFalse(SavedParts.isSaved(c, "p26"));
    assertFalse(SavedParts.toggle(c, new JSONObject("{name:'no slug'}")));

    // With the list cleared and a car saved, the share text names the car, numbers each part, and
    // adds nothing after a part whose lowest price is null.
    SavedParts.clear(c);
    Car.set(c, new JSONObject("{label:'2014 Toyota Axio'}"));
    SavedParts.toggle(c, new JSONObject("{slug:'a',name:'Pads',lowestPriceCents:null}"));
    assertEquals("Hi, I need prices & stock for my 2014 Toyota Axio:\n1. Pads\n\nFound via My Car JA (https://shop.example)",
        SavedParts.shareText(c));
  }

  /**
   * With no car saved the label is empty; stored text that isn't valid JSON reads as no car, and
   * set with null removes the car.
   */
  @Test public void carIsKeptAsJsonAndUnreadableDataMeansNoCar() throws Exception {
    assertEquals("", Car.label(c));
    Car.set(c, new JSONObject("{label:'2012 BMW 320i'}"));
    assertEquals("2012 BMW 320i", Car.label(c));
    Car.prefs(c).edit().putString("car", "{broken").commit();
    assertNull(Car.get(c));
    Car.set(c, null);
    assertNull(Car.get(c));
  }

  /**
   * digits keeps the plus sign and the digits. waNumber takes only the number before the slash,
   * gives the ten-digit local one a leading 1, keeps the country code of a number written with +,
   * but drops the plus, and turns null into an empty string.
   */
  @Test public void phoneNumbersDialTheFirstAndWhatsAppGetsTheCountryCode() {
    assertEquals("+18765550101", Ui.digits("+1 (876) 555-0101"));
    assertEquals("18765550105", Ui.waNumber("(876) 555-0105 / 876 555 0115"));
    assertEquals("4428765550105", Ui.waNumber("+44 2876 555 0105"));
    assertEquals("", Ui.waNumber(null));
  }

  /**
   * 12,345,650 cents is J$123,456.50, which rounds to 123,457 with a thousands comma; -150 cents
   * is -1.50, which comes out as -1, so halves round up rather than away from zero. errorOf uses
   * error.message from a JSON body, and otherwise gives the status code, even for JSON with no
   * message.
   */
  @Test public void moneyRoundsToWholeDollarsAndErrorsCarryTheServersMessage() {
    assertEquals("J$123,457", McjApi.jmd(12_345_650));
    assertEquals("J$-1", McjApi.jmd(-150));
    assertEquals("Wrong email or password.", McjApi.errorOf(401, "{\"error\":{\"message\":\"Wrong email or password.\"}}"));
    assertEquals("Server error (502)", McjApi.errorOf(502, "<html>Bad gateway</html>"));
    assertEquals("Server error (500)", McjApi.errorOf(500, "{\"error\":{}}"));
  }

  /**
   * problem checks the fields in a fixed order (part, car, contact, consent) and returns null once
   * all pass; method item 2 switches to email, so the phone number fails until an address is
   * typed.
   */
  @Test public void requestFormNamesItsFirstProblem() {
    RequestActivity r = Robolectric.buildActivity(RequestActivity.class).setup().get();
    assertEquals("Say which part you need.", r.problem());
    r.what.setText("pads");
    assertEquals("Say which car it's for.", r.problem());
    r.car.setText("2014 Axio");
    assertEquals("Enter your phone number.", r.problem());
    r.contact.setText("876 555 0101");
    assertEquals("Tick the box so we can send it to parts shops.", r.problem());
    r.consent.setChecked(true);
    assertNull(r.problem());
    r.method.setSelection(2);
    assertEquals("Enter your email address.", r.problem());
    r.contact.setText("me@example.com");
    assertNull(r.problem());
  }

  /**
   * While the car text equals the saved car's label, the vehicle goes out as the saved ids. The
   * parish and urgency come out as the form's preset choices, the phone is trimmed, and an empty
   * name leaves out contactName.
   */
  @Test public void requestPayloadSendsTheSavedCarOnlyWhileItsLabelStands() throws Exception {
    Car.set(c, new JSONObject("{label:'2014 Toyota Corolla Axio',makeId:'toyota',modelId:'axio',year:2014}"));
    RequestActivity r = Robolectric.buildActivity(RequestActivity.class, new Intent(c, RequestActivity.class)
        .putExtra("partId", "p1").putExtra("partName", "Pads").putExtra("sellerId", "b4").putExtra("offerId", "o1"))
        .setup().get();
    r.contact.setText(" 876 555 0101 ");
    JSONObject body = r.payload();
    assertEquals("{\"makeId\":\"toyota\",\"modelId\":\"axio\",\"year\":2014}", body.getJSONObject("vehicle").toString());
    assertEquals("Pads", body.getString("description"));
    assertEquals("p1", body.getString("partId"));
    assertEquals("b4", body.getString("sellerBusinessId"));
    assertEquals("o1", body.getString("offerId"));
    assertEquals("st-andrew", body.getString("parishSlug"));
    assertEquals("this_week", body.getString("urgency"));
    assertEquals("876 555 0101", body.getString("contactPhone"));
    assertFalse(body.has("contactName"));

    // Edited car text goes out as freeText, method item 2 sends contactEmail in place of
    // contactPhone, and a typed name adds contactName.
    r.car.setText("2014 Toyota Corolla Axio GL");
    r.method.setSelection(2);
    r.name.setText("Tasha");
    body = r.payload();
    assertEquals("{\"freeText\":\"2014 Toyota Corolla Axio GL\"}", body.getJSONObject("vehicle").toString());
    assertTrue(body.has("contactEmail") && !body.has("contactPhone"));
    assertEquals("Tasha", body.getString("contactName"));

    // With an offerId but no part or seller id, the payload leaves offerId out.
    RequestActivity plain = Robolectric.buildActivity(RequestActivity.class, new Intent(c, RequestActivity.class)
        .putExtra("offerId", "o1")).setup().get();
    assertFalse(plain.payload().has("offerId"));
  }
}
