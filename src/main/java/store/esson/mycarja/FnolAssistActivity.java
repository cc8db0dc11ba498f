/*
 * Shows an accident checklist whose ticks persist between visits, plus emergency and insurer call
 * buttons. onCreate first calls load() to fill the done flags from preferences, then builds the
 * fixed cards, and render() draws one tappable row per step. Tapping a row or the reset button
 * changes done, after which save() writes it back and render() rebuilds the rows and the count.
 * done, list and summary are therefore shared state, and list and summary must exist before render
 * runs.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FnolAssistActivity extends BaseActivity {

    /**
     * Preference key that holds the checklist as one '0'/'1' character per step, in STEPS order,
     * so reordering or inserting steps shifts which saved flag lands on which step.
     */
    static final String PREF_KEY = "mcj_fnol_steps";

    /**
     * Each entry is {title, detail}; the array length sets both the size of done and the
     * denominator of the summary count.
     */
    static final String[][] STEPS = {
            {"1. Check Injuries & Hazards", "Switch on hazard lights. Move to safety off the roadway if safe to do so."},
            {"2. Call Police (119) / Ambulance (110)", "Report injuries, blocked roads, or third-party damage immediately."},
            {"3. Photograph Scene Wide & Close", "Capture road markings, vehicle positions, intersections, and all angles."},
            {"4. Capture Plates, Licence & Insurance", "Photo driver's licence, fitness disc, registration & insurance cover note."},
            {"5. Record Witness Details", "Names and phone numbers of any independent witnesses at the scene."},
            {"6. Note Exact Location & Time", "Parish, road name, nearby landmark, weather & direction of travel."},
            {"7. Call Your Insurer's 24/7 Hotline", "Open your FNOL claim number before authorizing any tow or repair."},
            {"8. Request Written Collision Part Quotes", "Get JMD quotes from Verified Sellers for your adjuster & body shop."}
    };

    /**
     * Each entry is {name, digits passed to Ui.call, label shown on the card and button}, so the
     * number dialled and the text displayed are kept separately.
     */
    static final String[][] HOTLINES = {
            {"Advantage General (AGIC) 24/7", "18882255244", "1-888-CALL-AGIC"},
            {"JAA Roadside Assistance", "18882255522", "1-888-CALL-JAA"},
            {"ICWI Road Angel 24/7", "18882255429", "1-888-CALL-ICWI"},
            {"JN General Insurance (JNGI)", "18882255636", "888-225-5636"},
            {"GK General Roadside Assist", "18882277478", "1-888-2-ASSIST"}
    };

    /**
     * Index i mirrors STEPS[i]; it starts all false and is filled from storage only by load().
     */
    private final boolean[] done = new boolean[STEPS.length];
    private LinearLayout list;
    private TextView summary;

    private int col(int id) { return Ui.col(this, id); }
    private int dp(float v) { return Ui.dp(this, v); }

    public static void open(Context c) { c.startActivity(new Intent(c, FnolAssistActivity.class)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page("Accident & FNOL Assist", true);
        // Must run before render() so that the first rows and count drawn reflect saved progress.
        load();

        LinearLayout card = Ui.card(this);
        card.setBackground(Ui.round(this, Color.parseColor("#fef2f2"), col(R.color.mcj_red), 14f));
        card.addView(Ui.bold(this, "Roadside Emergency in Jamaica", 16.5f, col(R.color.mcj_red)));
        card.addView(Ui.text(this, "Ensure everyone is safe first before taking photos or moving vehicles.", 13f, col(R.color.mcj_text)));

        LinearLayout actions = Ui.row(this);
        actions.setPadding(0, dp(10), 0, 0);
        Button police = Ui.button(this, "Call Police 119", col(R.color.mcj_red), Color.WHITE);
        police.setOnClickListener(v -> Ui.call(this, "119"));
        Button ambulance = Ui.button(this, "Ambulance / Fire 110", col(R.color.mcj_brand), Color.WHITE);
        ambulance.setOnClickListener(v -> Ui.call(this, "110"));
        // A width of 0 with weight 1 on both buttons splits the row evenly, and the second
        // button's start margin makes the gap.
        actions.addView(police, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams amLp = new LinearLayout.LayoutParams(0, dp(44), 1);
        amLp.setMarginStart(dp(8));
        actions.addView(ambulance, amLp);
        card.addView(actions);
        card.setLayoutParams(Ui.cardLp(this));
        body.addView(card);

        LinearLayout info = Ui.card(this);
        // Left empty here because render() sets its text, so this assignment has to come before
        // the render() call below.
        summary = Ui.bold(this, "", 16.5f, col(R.color.mcj_text));
        info.addView(summary);
        info.addView(Ui.text(this, "Tap each step as you complete it at the scene (saved offline on your phone).", 13f, col(R.color.mcj_muted)));
        info.setLayoutParams(Ui.cardLp(this));
        body.addView(info);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        render();

        Button req = Ui.primary(this, "Request Collision Parts Quotes");
        // Opens the request screen with null as the first argument and a preset comma-separated
        // list of collision parts.
        req.setOnClickListener(v -> RequestActivity.open(this, null, "bumper, headlight, fender, grille"));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, dp(48));
        rp.topMargin = dp(6);
        body.addView(req, rp);

        Button reset = Ui.button(this, "Reset checklist", Color.WHITE, col(R.color.mcj_muted));
        reset.setBackground(Ui.round(this, Color.WHITE, col(R.color.mcj_line), 12f));
        // Clears every flag, saves the all-'0' string and redraws, so the summary returns to 0
        // completed.
        reset.setOnClickListener(v -> {
            for (int i = 0; i < done.length; i++) done[i] = false;
            save();
            render();
        });
        LinearLayout.LayoutParams resetP = new LinearLayout.LayoutParams(-1, dp(44));
        resetP.topMargin = dp(8);
        body.addView(reset, resetP);

        body.addView(Ui.section(this, "24/7 Jamaican Insurer Hotlines"));
        // h is final so that each button's listener dials the number from its own card.
        for (final String[] h : HOTLINES) {
            LinearLayout hcard = Ui.card(this);
            hcard.addView(Ui.bold(this, h[0], 15f, col(R.color.mcj_text)));
            hcard.addView(Ui.text(this, h[2], 13.5f, col(R.color.mcj_muted)));
            Button call = Ui.button(this, "Call " + h[2], col(R.color.mcj_accent), Color.WHITE);
            call.setOnClickListener(v -> Ui.call(this, h[1]));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(42));
            cp.topMargin = dp(8);
            hcard.addView(call, cp);
            hcard.setLayoutParams(Ui.cardLp(this));
            body.addView(hcard);
        }
    }

    /**
     * Rebuilds the whole step list from done on every call instead of updating a single row.
     * Example: with the flags for steps 1, 2 and 5 set, doneCount is 3 and the summary reads "3 /
     * 8 scene steps completed".
     */
    private void render() {
        int doneCount = 0;
        for (boolean d : done) if (d) doneCount++;
        summary.setText(doneCount + " / " + STEPS.length + " scene steps completed");

        // Removing the old rows first keeps repeated calls from stacking duplicates.
        list.removeAllViews();
        for (int i = 0; i < STEPS.length; i++) {
            // Copied to a final local so that each row's listener toggles its own index.
            final int idx = i;
            boolean isDone = done[idx];
            LinearLayout row = Ui.card(this);
            LinearLayout r = Ui.row(this);
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(Ui.bold(this, STEPS[idx][0], 15f, col(R.color.mcj_text)));
            text.addView(Ui.text(this, STEPS[idx][1], 13f, col(R.color.mcj_muted)));
            r.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            r.addView(Ui.chip(this, isDone ? "DONE" : "TODO", Color.WHITE,
                    col(isDone ? R.color.mcj_green : R.color.mcj_muted)));
            row.addView(r);
            row.setOnClickListener(v -> {
                done[idx] = !done[idx];
                save();
                render();
            });
            row.setLayoutParams(Ui.cardLp(this));
            list.addView(row);
        }
    }

    /**
     * Reads only as many characters as both the string and done allow. A missing key gives "" and
     * leaves every step false, a shorter string leaves the later steps false, and extra characters
     * are ignored. Example: "101" marks steps 1 and 3 done, and any character other than '1'
     * counts as not done.
     */
    private void load() {
        String raw = Car.prefs(this).getString(PREF_KEY, "");
        for (int i = 0; i < done.length && i < raw.length(); i++) done[i] = raw.charAt(i) == '1';
    }

    /**
     * Writes exactly one character per step, so eight flags with only the first set become
     * "10000000"; apply() stores the value asynchronously.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (boolean d : done) sb.append(d ? '1' : '0');
        Car.prefs(this).edit().putString(PREF_KEY, sb.toString()).apply();
    }
}
