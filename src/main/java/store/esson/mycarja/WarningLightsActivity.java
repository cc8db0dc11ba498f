/*
 * A lookup screen built once in onCreate: a search card with an EditText, and a result container
 * that render() empties and refills on every text change. Each render walks CODES and then LIGHTS,
 * keeping rows whose code or tag, issue or advice contains the trimmed lowercase query, under
 * fixed section headings, and ends with a safety note. Code cards carry a button that opens a
 * quote request for the related part, naming the code; light cards have no button.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/** Dashboard warning-light + OBD-II explainer with a live search filter over
 *  static, hand-maintained lists. */
public class WarningLightsActivity extends BaseActivity {

  static void open(Context c) { c.startActivity(new Intent(c, WarningLightsActivity.class)); }

  /**
   * Holds only the filtered results. The search card sits outside it, so removeAllViews never
   * destroys the EditText the user is typing in.
   */
  private LinearLayout list;

  // {code, severity, issue, advice, relatedPartName}
  private static final String[][] CODES = {
      {"P0420","SOON","Catalyst Efficiency Below Threshold","Jamaica's #1 check-engine code. Check exhaust leaks & O2 sensors before replacing the catalytic converter.","Oxygen sensor"},
      {"P0300","STOP","Random / Multiple Cylinder Misfire","Avoid heavy throttle — unburnt fuel can overheat the catalytic converter. Inspect spark plugs & coils.","Spark plug"},
      {"P0301","SOON","Cylinder 1 Misfire","Swap ignition coil #1 with #2 to confirm if fault moves before replacing.","Ignition coil"},
      {"P0171","SOON","System Too Lean (Bank 1)","Check cracked intake hoses, dirty MAF sensor, vacuum leaks or weak fuel pump.","Mass air flow sensor"},
      {"P0128","SOON","Thermostat Below Regulating Temp","Thermostat stuck open — never remove permanently; replace thermostat & bleed coolant.","Thermostat"},
      {"P0135","SOON","O2 Sensor Heater Circuit (Bank 1 Sensor 1)","Match exact OEM oxygen sensor part number for Toyota/Honda.","Oxygen sensor"},
      {"P0335","STOP","Crankshaft Position Sensor Circuit","Common cause of sudden stalling or hot crank-no-start. Inspect wiring & sensor.","Crankshaft position sensor"},
      {"P0A80","SOON","Replace Hybrid Battery Pack","Aqua / Prius / Axio Hybrid: also clean the rear-seat hybrid battery cooling fan intake.","Car battery"},
      {"P0868","STOP","CVT Fluid Pressure Low","Common on Nissan Jatco CVTs (Note, Tiida, X-Trail). Stop hill-climbing & inspect CVT fluid/pressure.","CVT fluid"},
      {"C0035","SOON","Front-Left ABS Wheel Speed Sensor","Check ABS sensor wire behind hub for pothole damage or worn wheel bearing.","ABS sensor"},
      {"U0100","STOP","Lost Communication with ECM/PCM","Check 12V battery voltage, corroded terminals, main fuses & ground straps first.","Car battery"},
  };

  // {screen tag, action, issue/trigger, advice, relatedPartName}
  private static final String[][] LIGHTS = {
      {"OIL","STOP NOW","Engine Oil Pressure Low","Pull over safely and shut off the engine immediately. Check dipstick and inspect underbody for leaks.","Oil filter"},
      {"TEMP","STOP NOW","Engine Overheating","Pull over, turn off A/C & engine. Never open a hot radiator cap. Check fan & radiator once cool.","Radiator"},
      {"(!)","STOP NOW","Brake System Warning","Release handbrake. If still red or pedal feels spongy, do NOT drive — inspect fluid & pads.","Front brake pads"},
      {"+/-","URGENT","Battery / Alternator Charging","Turn off A/C and drive straight to an auto electrician. Check serpentine drive belt & alternator.","Alternator"},
      {"HYB","CHECK SOON","Hybrid System / Master Triangle","Check 12V aux battery voltage and clean the rear-seat hybrid battery cooling fan filter.","Cabin air filter"},
      {"CVT","PULL OVER","Transmission / CVT Overheat","Pull over in Park for 15–20 min to cool. Drain & refill with exact OEM CVT/ATF fluid.","CVT fluid"},
      {"ENG","SCAN SOON","Check Engine Light","Steady = scan OBD-II code soon. Flashing with shaking = ease off & stop immediately.","Spark plug"},
      {"ABS","SERVICE SOON","ABS Anti-Lock Brakes","Normal braking works but wheels may lock in rain. Inspect wheel speed sensors.","ABS sensor"},
  };

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    page("Dash Lights & OBD-II", true);

    LinearLayout search = Ui.card(this);
    search.addView(Ui.bold(this, "OBD-II Code & Warning Light Lookup", 17, Ui.col(this, R.color.mcj_text)));
    EditText input = new EditText(this);
    input.setHint("Type P0420, P0300, P0A80, P0868, oil, hybrid, brake…");
    input.setTextSize(15.5f); input.setTextColor(Ui.col(this, R.color.mcj_text));
    input.setHintTextColor(Ui.col(this, R.color.mcj_muted));
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Fires on every keystroke and rebuilds the whole list: at most 11 code cards and 8 light
      // cards.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render(s.toString()); }
      @Override public void afterTextChanged(Editable e) {}
    });
    search.addView(input, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
    search.setLayoutParams(Ui.cardLp(this)); body.addView(search);

    list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
    body.addView(list);
    // An empty filter matches every row, so the screen opens showing both full lists.
    render("");
  }

  private void render(String filter) {
    list.removeAllViews();
    // Locale.ROOT keeps lowercasing the same in every device locale. For example, " P0420 "
    // becomes "p0420".
    String f = filter.trim().toLowerCase(Locale.ROOT);
    int fg = Ui.col(this, R.color.mcj_text), mu = Ui.col(this, R.color.mcj_muted);

    list.addView(Ui.section(this, "OBD-II Fault Codes"));
    for (String[] row : CODES) {
      // The severity and the related part name are not searched. For example, "oil filter" matches
      // no row, even though "Oil filter" is the part on the OIL light.
      String hay = (row[0] + " " + row[2] + " " + row[3]).toLowerCase(Locale.ROOT);
      // Matching is by substring, so "p03" shows P0300, P0301 and P0335.
      if (!f.isEmpty() && !hay.contains(f)) continue;
      LinearLayout c = Ui.card(this);
      int sevColor = "STOP".equals(row[1]) ? Ui.col(this, R.color.mcj_red) : Ui.col(this, R.color.mcj_amber);
      c.addView(Ui.bold(this, row[0] + " · " + row[1], 14, sevColor));
      c.addView(Ui.bold(this, row[2], 16, fg));
      c.addView(Ui.text(this, row[3], 13.5f, mu));
      Button find = Ui.primary(this, "Request " + row[4]);
      // The request names the part and the code, for example "Oxygen sensor (Code P0420)". Each
      // lambda captures its own row.
      find.setOnClickListener(v -> RequestActivity.open(this, null, row[4] + " (Code " + row[0] + ")"));
      LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
      fp.topMargin = Ui.dp(this, 8);
      c.addView(find, fp);
      c.setLayoutParams(Ui.cardLp(this)); list.addView(c);
    }

    // Both headings are added even when nothing matches, so a query with no hits shows two empty
    // sections and the safety note.
    list.addView(Ui.section(this, "Dashboard Warning Lights"));
    for (String[] row : LIGHTS) {
      String hay = (row[0] + " " + row[2] + " " + row[3]).toLowerCase(Locale.ROOT);
      if (!f.isEmpty() && !hay.contains(f)) continue;
      LinearLayout c = Ui.card(this);
      // "STOP NOW", "PULL OVER" and "URGENT" show in red; "CHECK SOON", "SCAN SOON" and "SERVICE
      // SOON" show in amber.
      boolean stop = row[1].contains("STOP") || row[1].contains("PULL") || row[1].contains("URGENT");
      c.addView(Ui.bold(this, "[" + row[0] + "] " + row[1], 14,
          stop ? Ui.col(this, R.color.mcj_red) : Ui.col(this, R.color.mcj_amber)));
      c.addView(Ui.bold(this, row[2], 16, fg));
      c.addView(Ui.text(this, row[3], 13.5f, mu));
      c.setLayoutParams(Ui.cardLp(this)); list.addView(c);
    }

    // Added last on every render, whatever the filter.
    list.addView(Ui.text(this, "Safety first: for brakes, steering, overheating, airbags, or fuel leaks, always see a qualified mechanic.",
        12.5f, mu));
  }
}
