/*
 * Lets the user type a JDM chassis code or a 17-character VIN and redraws a result area on every
 * keystroke from a built-in reference table. onCreate builds the input, the quick-select buttons
 * and an empty container `out`, then calls decode("") once. After that, decode is driven only by
 * the text watcher, including when a button or list card sets the input text. Each decode call
 * clears `out` and takes the first case that applies: a table row whose chassis code matches, then
 * a well-formed VIN, else a list of table rows filtered by the query.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

public class ChassisDecoderActivity extends BaseActivity {

    /**
     * Starts this screen from any Context with an explicit Intent.
     */
    static void open(Context c) { c.startActivity(new Intent(c, ChassisDecoderActivity.class)); }

    /**
     * Its text is the only input decode reads, whether typed or set by a button or list card.
     */
    private EditText input;
    /**
     * Holds only the output of the latest decode call, because decode empties it before adding
     * cards.
     */
    private LinearLayout out;

    // JDM reference models (chassis -> facts).
    private static final String[][] JDM = {
        // chassis, model, years, engine, oil, key routine-maintenance tip
        {"NZE161","Toyota Corolla Axio / Fielder","2012–2021","1NZ-FE 1.5L Petrol · CVT","0W-20 / 5W-30 Synthetic","Uses Toyota CVT Fluid FE/TC. Inspect front sway links & ball joints."},
        {"NRE161","Toyota Corolla Axio / Fielder","2015–2022","2NR-FKE 1.5L · CVT","0W-20 Full Synthetic","Requires EFB Start/Stop battery & 0W-20 full synthetic oil."},
        {"NKE165","Toyota Corolla Axio / Fielder Hybrid","2013–2022","1NZ-FXE 1.5L Hybrid · e-CVT","0W-20 Full Synthetic","Clean hybrid cooling fan filter under rear seat; uses Toyota WS fluid."},
        {"NHP10","Toyota Aqua (Prius C)","2011–2021","1NZ-FXE 1.5L Hybrid · e-CVT","0W-20 Full Synthetic","Keep rear-seat hybrid cooling fan intake dust-free to prevent P0A80."},
        {"NCP131","Toyota Vitz (1.5L)","2010–2020","1NZ-FE 1.5L Petrol · CVT","0W-20 / 5W-30 Synthetic","Inspect front strut mounts & stabilizer bar links on rough roads."},
        {"NCP51","Toyota Probox / Succeed","2002–2014","1NZ-FE 1.5L · 4AT/5MT","5W-30 / 10W-30","Fleet workhorse; inspect rear shocks, wheel bearings & ball joints."},
        {"NCP160","Toyota Probox / Succeed","2014–2024","1NZ-FE 1.5L · CVT","0W-20 / 5W-30","Drain & refill CVT fluid every 40,000 km for commercial duty."},
        {"ZRR80","Toyota Noah / Voxy (R80)","2014–2021","3ZR-FAE 2.0L · CVT","0W-20 Full Synthetic","Change 0W-20 every 5k–7k km to protect the Valvematic unit."},
        {"ZVW30","Toyota Prius (3rd Gen)","2009–2015","2ZR-FXE 1.8L Hybrid · e-CVT","0W-20 Full Synthetic","Clean EGR cooler/valve & inspect electric water pump around 120k km."},
        {"KDH200","Toyota HiAce Diesel","2004–2020","2KD/1KD Turbo Diesel · 4AT/5MT","5W-30 / 10W-30 Diesel","Change diesel fuel filter regularly; timing belt every 100,000 km."},
        {"GUN126","Toyota Hilux Revo 2.8L","2015–2025","1GD-FTV 2.8L Turbo Diesel · 6AT/6MT","0W-30 / 5W-30 Low-SAPS","Use DPF-compatible Low-SAPS oil; drain fuel water separator."},
        {"GK3","Honda Fit (3rd Gen 1.3L)","2013–2020","L13B 1.3L · CVT","0W-20 Full Synthetic","Use ONLY genuine Honda HCF-2 CVT fluid every 35k–40k km."},
        {"GP5","Honda Fit Hybrid (i-DCD)","2013–2020","LEB-H1 1.5L Hybrid · 7-DCT","0W-20 Full Synthetic","Bleed clutch actuator DOT-4 fluid yearly & use Honda ATF DW-1."},
        {"RU3","Honda Vezel Hybrid (i-DCD)","2013–2021","LEB-H1 1.5L Hybrid · 7-DCT","0W-20 Full Synthetic","Service DCT fluid (DW-1) and clutch actuator fluid on schedule."},
        {"RM1","Honda CR-V (4th Gen 2.0L)","2012–2016","R20A 2.0L i-VTEC · 5AT","0W-20 / 5W-30","Durable 5AT (Honda ATF DW-1); check front compliance bushings."},
        {"HE12","Nissan Note e-POWER","2016–2020","HR12DE 1.2L Series Hybrid","0W-20 Full Synthetic","Electric drive (no CVT belt). Keep 0W-20 oil & 12V battery fresh."},
        {"E12","Nissan Note (2nd Gen)","2012–2020","HR12DE 1.2L · Xtronic CVT","0W-20 / 5W-30","Service Jatco CVT every 35,000 km with Nissan NS-3 fluid + filter."},
        {"T32","Nissan X-Trail (3rd Gen)","2013–2021","MR20DD 2.0L · Xtronic CVT","0W-20 / 5W-30","Use Nissan NS-3 CVT fluid every 35k–40k km; check wheel bearings."},
        {"VY12","Nissan AD Wagon / Wingroad","2006–2021","HR15DE 1.5L · 4AT/CVT","5W-30 Synthetic","Inspect front lower control arms, radiator fan & rear shocks."},
        {"ZC72S","Suzuki Swift (3rd Gen 1.2L)","2010–2017","K12B 1.2L · CVT/5MT","0W-20 / 5W-30","Chain-driven engine; service CVT fluid every 40k km."},
        {"ZC83S","Suzuki Swift (4th Gen 1.2L)","2017–2024","K12C 1.2L DualJet · CVT","0W-20 Full Synthetic","Use Suzuki Green 2 CVT fluid; check front stabilizer links."},
        {"DJ3FS","Mazda Demio / Mazda2","2014–2023","P3-VPS 1.3L SkyActiv-G · 6AT","0W-20 Full Synthetic","Stepped 6AT (Mazda ATF FZ, not CVT). Keep i-Stop EFB battery strong."},
        {"KE2FW","Mazda CX-5 Diesel","2012–2017","SH-VPTS 2.2L SkyActiv-D · 6AT","0W-30 / 5W-30 ACEA C3","Strict 5,000 km oil changes with ACEA C3 Low-SAPS diesel oil."},
        {"CY4A","Mitsubishi Lancer / Fortis","2007–2017","4B11 2.0L MIVEC · CVT","5W-30 Synthetic","Use DiaQueen CVTF-J1/J4 every 40k km."},
        {"SJ5","Subaru Forester (4th Gen)","2012–2018","FB20 2.0L Boxer · CVT","0W-20 Full Synthetic","Keep all 4 tyres matched for AWD; inspect rear wheel bearings."},
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        page("JDM Chassis & VIN Decoder", true);

        LinearLayout ctrl = Ui.card(this);
        ctrl.addView(Ui.bold(this, "Enter JDM Chassis or 17-Char VIN", 17, Ui.col(this,R.color.mcj_text)));
        ctrl.addView(Ui.text(this, "Found on your Registration, Fitness paper, or firewall plate (e.g. NZE161-7012345, NHP10, GP5, E12).", 13, Ui.col(this,R.color.mcj_muted)));

        input = new EditText(this);
        input.setHint("e.g. NZE161, NHP10, GP5, E12, or 17-char VIN");
        input.setTextSize(16);
        input.setTextColor(Ui.col(this,R.color.mcj_text));
        input.setHintTextColor(Ui.col(this,R.color.mcj_muted));
        // decode runs on every change, including input.setText calls from the quick-select buttons
        // and list cards, so those taps redraw the results without calling decode directly.
        input.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){ decode(s.toString()); }
            public void afterTextChanged(Editable s){}
        });
        // -1 is MATCH_PARENT, so the field spans the card width at a fixed 52dp height.
        ctrl.addView(input, new LinearLayout.LayoutParams(-1, Ui.dp(this,52)));

        // Quick-select popular codes
        LinearLayout qs = Ui.row(this);
        // Each of these codes is a chassis code in JDM, so tapping one fills the input and shows
        // that row's detail card rather than the list.
        for (String code : new String[]{"NZE161","NHP10","GP5","E12"}) {
            Button qb = Ui.button(this, code, Ui.col(this,R.color.mcj_bg), Ui.col(this,R.color.mcj_accent));
            // The enhanced-for variable is a fresh effectively-final value on each pass, so each
            // button captures its own code.
            qb.setOnClickListener(v -> input.setText(code));
            Ui.addGap(this, qs, qb);
        }
        ctrl.addView(qs);
        ctrl.setLayoutParams(Ui.cardLp(this));
        body.addView(ctrl);

        out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        body.addView(out);

        // Called with an empty query, which is shorter than 3 characters, so the first screen
        // shows the unfiltered code list.
        decode("");
    }

    /**
     * Rebuilds `out` for the current input. Returns early after a chassis card or a VIN card;
     * otherwise it falls through to the filtered list.
     */
    private void decode(String raw) {
        out.removeAllViews();
        int green = Ui.col(this, R.color.mcj_green);
        int text = Ui.col(this, R.color.mcj_text);
        int muted = Ui.col(this, R.color.mcj_muted);
        // Trims, upper-cases and removes every space, so " nze 161-7012345" becomes
        // "NZE161-7012345". Locale.ROOT keeps upper-casing the same on every device locale.
        String q = raw.trim().toUpperCase(Locale.ROOT).replace(" ", "");

        // One- and two-character queries skip both exact checks and go straight to the list, where
        // "GK", for example, filters by substring.
        if (q.length() >= 3) {
            // Rows are tested in table order and the first match wins, so row order decides which
            // card appears when more than one code could match.
            for (String[] row : JDM) {
                // startsWith accepts a code followed by a serial, as in "NZE161-7012345". The
                // "-"+code test also accepts a code after a hyphenated prefix, as in "DBA-NZE161".
                if (q.startsWith(row[0]) || q.contains("-"+row[0])) {
                    LinearLayout r = Ui.card(this);
                    r.addView(Ui.bold(this, row[0] + " · " + row[1], 18, green));
                    r.addView(Ui.text(this, "Years: "+row[2]+" · "+row[3], 14, text));
                    r.addView(Ui.text(this, "Typical Oil: "+row[4], 13.5f, muted));
                    r.addView(Ui.text(this, "Jamaica Tip: "+row[5], 13.5f, text));

                    Button saveBtn = Ui.button(this, "Set as My Car", Ui.col(this,R.color.mcj_brand), Color.WHITE);
                    // Builds a profile object holding only the label, in the form "Honda Fit
                    // Hybrid (i-DCD) (GP5)", and hands it to Car.set.
                    saveBtn.setOnClickListener(v -> {
                        JSONObject profile = new JSONObject();
                        // JSONObject.put declares the checked JSONException, so the call needs a
                        // try even with a fixed string key.
                        try{ profile.put("label", row[1] + " (" + row[0] + ")"); }catch(Exception ignored){}
                        Car.set(this, profile);
                        Car.toast(this, "Saved " + row[1] + " (" + row[0] + ")");
                    });
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this,46));
                    slp.topMargin = Ui.dp(this,10);
                    r.addView(saveBtn, slp);

                    Button requestBtn = Ui.primary(this, "Request Parts for " + row[0]);
                    // The request text uses the whole normalized query q, not just row[0], so a
                    // full chassis number such as "NZE161-7012345" is passed on.
                    requestBtn.setOnClickListener(v -> RequestActivity.open(this, null, row[1] + " (" + q + ")"));
                    LinearLayout.LayoutParams rbp = new LinearLayout.LayoutParams(-1, Ui.dp(this,46));
                    rbp.topMargin = Ui.dp(this,8);
                    r.addView(requestBtn, rbp);

                    r.addView(Ui.text(this,
                        "Reference match — always confirm exact fitment with the seller using your full chassis/VIN.",
                        12, muted));
                    r.setLayoutParams(Ui.cardLp(this));
                    out.addView(r);
                    // Stops here so the VIN check and the fallback list are not added under the
                    // matched card.
                    return;
                }
            }
            // Hyphens are removed only for the VIN test; spaces were already dropped when q was
            // built.
            String vin = q.replace("-", "");
            // Exactly 17 characters from A–Z and 0–9, leaving out I, O and Q as the VIN alphabet
            // does, so a 16- or 18-character string falls through to the list.
            if (vin.matches("^[A-HJ-NPR-Z0-9]{17}$")) {
                LinearLayout r = Ui.card(this);
                r.addView(Ui.bold(this, "17-Character ISO VIN: " + vin, 16, Ui.col(this,R.color.mcj_accent)));
                // Characters 1–3 are the World Manufacturer Identifier, and index 9 (the tenth
                // character) is the model-year position of a VIN.
                r.addView(Ui.text(this, "WMI Manufacturer Prefix: "+vin.substring(0,3)+" · Year Code: "+vin.charAt(9), 14, text));
                Button breq = Ui.primary(this, "Request Parts with this VIN");
                // vin is effectively final, so the lambda captures the hyphen-free 17-character
                // string.
                breq.setOnClickListener(v -> RequestActivity.open(this, null, "VIN " + vin));
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
                lp2.topMargin = Ui.dp(this,10); r.addView(breq,lp2);
                r.setLayoutParams(Ui.cardLp(this));
                out.addView(r);
                return;
            }
        }

        // Show the matching code list when no exact chassis or VIN matches
        out.addView(Ui.section(this, "Common Jamaican JDM Chassis Codes"));
        // Reached for an empty query, a query under 3 characters, or a longer one that matched
        // neither a code nor the VIN pattern.
        for (String[] row : JDM) {
            // A non-empty query keeps a row if it appears in the chassis code or in the
            // upper-cased model name. "HONDA" keeps GK3, GP5, RU3 and RM1, and "NCP" keeps the
            // three NCP rows. If nothing matches, only the section header is shown.
            if (!q.isEmpty() && !row[0].contains(q) && !row[1].toUpperCase(Locale.ROOT).contains(q)) continue;
            LinearLayout r = Ui.card(this);
            r.addView(Ui.bold(this, row[0] + " — " + row[1], 15.5f, text));
            r.addView(Ui.text(this, row[2] + " · " + row[3], 13, muted));
            // Tapping a list card sets the input to that code, and through the watcher this
            // redraws as its detail card.
            r.setOnClickListener(v -> input.setText(row[0]));
            r.setLayoutParams(Ui.cardLp(this));
            out.addView(r);
        }
    }
}
