/*
 * Keeps a twelve-point road-fitness checklist in which each item cycles through pass, watch and
 * needs-fix, and turns the flagged items into a parts request. onCreate first loads each item's
 * state from private SharedPreferences, then builds the header, one card per item and the action
 * buttons, and finally calls render. Every state change updates the in-memory state array, writes
 * the value to preferences and calls render. render recomputes all counts and badges from that
 * array, and flaggedSummary reads the same array for the request text. Preference keys are "item_"
 * plus the item's index in ITEMS, so reordering ITEMS attaches saved states to different items.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A fitness-for-road (ITA) vehicle checklist whose flagged items turn into a
 *  parts request to local shops. */
public class DviChecklistActivity extends BaseActivity {

    /**
     * Starts this screen from any Context with an explicit Intent.
     */
    static void open(Context c) { c.startActivity(new Intent(c, DviChecklistActivity.class)); }

    /**
     * The load, tap and reset code all use this preference file name; changing it leaves earlier
     * saved states unread.
     */
    private static final String PREFS = "mcj_dvi_v1";

    // {label, key spec shown, suggested part to request if flagged}
    static final String[][] ITEMS = {
        {"Headlights, Brake & Signal Bulbs", "High/low beam, tail, reverse, indicators & horn", "headlight bulb"},
        {"Front & Rear Brake Pads", "Thickness >= 3 mm, no squealing or rotor shudder", "brake pads"},
        {"Front-End Ball Joints & Tie Rods", "Zero play at 12/6 and 3/9 o'clock — #1 ITA check", "ball joint"},
        {"Shocks, Struts & Bushings", "No oil leaks down dampers, no knocking over bumps", "shock absorber"},
        {"Tyre Tread & Sidewalls", "Legal tread across full width, no pothole bulges", "tyre"},
        {"Battery & Hold-Down Clamp", "12.6V rest, clean terminals & tight hold-down bracket", "car battery"},
        {"Windscreen & Wiper Blades", "Clear glass in driver's sweep, crisp rubber blades", "wiper blade"},
        {"Engine Oil & Filter", "Clean level on dipstick, serviced within 5,000-7,500 km", "oil filter"},
        {"Coolant, Radiator & Hoses", "Premixed coolant, healthy cap seal, fan switches on", "radiator"},
        {"Transmission / CVT Fluid", "Smooth engagement, no shudder on hill climbs", "cvt fluid"},
        {"Underbody & Fluid Leaks", "No active oil, brake fluid, fuel or power-steering leaks", "gasket"},
        {"Emergency Kit & Documents", "Warning triangle, spare tyre, Insurance, Fitness & Reg", "warning triangle"},
    };
    // 0 = pass, 1 = watch, 2 = needs fix
    private final int[] state = new int[ITEMS.length];
    /**
     * Parallel to ITEMS and filled by the card loop in onCreate. render reads every entry, so it
     * must run only after that loop.
     */
    private final TextView[] badge = new TextView[ITEMS.length];
    private TextView scoreText;
    private ProgressBar progress;
    private LinearLayout flaggedBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Items never saved before read as 0 and start as PASS.
        for (int i = 0; i < ITEMS.length; i++) state[i] = p.getInt("item_" + i, 0);

        page("12-Point Fitness Pre-Check", true);

        // Score header
        LinearLayout head = Ui.card(this);
        // An empty label falls back to the generic title; otherwise the car label is prefixed to
        // the heading.
        String car = Car.label(this);
        head.addView(Ui.bold(this, car.isEmpty() ? "ITA Fitness & Safety Readiness" : car + " · Fitness Pre-Check",
            17, Ui.col(this, R.color.mcj_text)));
        scoreText = Ui.text(this, "", 14, Ui.col(this, R.color.mcj_muted));
        scoreText.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8));
        head.addView(scoreText);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum equals the item count, so the bar is full only when every item is PASS.
        progress.setMax(ITEMS.length);
        head.addView(progress, new LinearLayout.LayoutParams(-1, Ui.dp(this, 10)));
        TextView hint = Ui.text(this, "Tap any checkpoint below to cycle: Pass → Watch → Needs work.", 12.5f, Ui.col(this, R.color.mcj_muted));
        hint.setPadding(0, Ui.dp(this, 8), 0, 0);
        head.addView(hint);
        head.setLayoutParams(Ui.cardLp(this));
        body.addView(head);

        for (int i = 0; i < ITEMS.length; i++) {
            // A final copy of i for the click lambda, since the loop variable itself changes.
            final int idx = i;
            LinearLayout row = Ui.card(this);
            LinearLayout inner = Ui.row(this);
            LinearLayout txt = new LinearLayout(this);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.addView(Ui.bold(this, (i + 1) + ". " + ITEMS[i][0], 15, Ui.col(this, R.color.mcj_text)));
            txt.addView(Ui.text(this, ITEMS[i][1], 12.5f, Ui.col(this, R.color.mcj_muted)));
            // Zero width with weight 1 lets the text column take the space left over after the
            // badge.
            inner.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

            TextView bg = Ui.bold(this, "", 12, Color.WHITE);
            bg.setGravity(Gravity.CENTER);
            bg.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
            blp.setMarginStart(Ui.dp(this, 8));
            inner.addView(bg, blp);
            badge[idx] = bg;
            row.addView(inner);
            row.setOnClickListener(v -> {
                // Cycles 0 → 1 → 2 → 0, so tapping an item marked FIX returns it to PASS.
                state[idx] = (state[idx] + 1) % 3;
                // The array is updated before the asynchronous apply, so render shows the new
                // state at once.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("item_" + idx, state[idx]).apply();
                render();
            });
            row.setLayoutParams(Ui.cardLp(this));
            body.addView(row);
        }

        flaggedBox = new LinearLayout(this);
        flaggedBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(flaggedBox);

        // Action buttons: request parts for flagged items, or open the repair estimator
        LinearLayout cta = Ui.row(this);
        cta.setPadding(0, Ui.dp(this, 8), 0, 0);
        Button req = Ui.primary(this, "Request parts");
        // flaggedSummary returns null when no item is flagged, and that null is passed through to
        // RequestActivity.open unchanged.
        req.setOnClickListener(v -> RequestActivity.open(this, null, flaggedSummary()));
        cta.addView(req, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        Button garage = Ui.button(this, "Repair Estimator ↗", Ui.col(this, R.color.mcj_brand), Color.WHITE);
        garage.setOnClickListener(v -> Ui.site(this, "/services", "Garages & Repair Estimator"));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        glp.setMarginStart(Ui.dp(this, 8));
        cta.addView(garage, glp);
        body.addView(cta);

        Button reset = Ui.button(this, "Reset all to Pass", Color.WHITE, Ui.col(this, R.color.mcj_muted));
        reset.setBackground(Ui.round(this, Color.WHITE, Ui.col(this, R.color.mcj_line), 12));
        reset.setOnClickListener(v -> {
            SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            // Clears the memory and the preferences together and commits them with a single apply.
            for (int i = 0; i < ITEMS.length; i++) { state[i] = 0; e.putInt("item_" + i, 0); }
            e.apply();
            render();
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        rlp.topMargin = Ui.dp(this, 8);
        body.addView(reset, rlp);

        // The first paint runs after the badges, progress bar, score text and flaggedBox all
        // exist.
        render();
    }

    /** Builds a plain "part, part" string from every flagged (watch/fix) item, or null if none. */
    private String flaggedSummary() {
        // Parts follow ITEMS order, not tap order; with items 2 and 6 flagged the result is "brake
        // pads, car battery".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ITEMS.length; i++) {
            // Both WATCH (1) and FIX (2) count as flagged, because the test is state > 0.
            if (state[i] > 0) { if (sb.length() > 0) sb.append(", "); sb.append(ITEMS[i][2]); }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Repaints every badge, the progress bar, the score line and the flagged notice from state
     * alone, so it can be called after any change. Any value other than 0 or 1 is drawn as FIX.
     */
    private void render() {
        int pass = 0, watch = 0, fix = 0;
        for (int i = 0; i < ITEMS.length; i++) {
            if (state[i] == 0) {
                pass++; badge[i].setText("PASS");
                badge[i].setTextColor(Color.WHITE);
                badge[i].setBackground(Ui.round(this, Ui.col(this, R.color.mcj_green), 0, 99));
            } else if (state[i] == 1) {
                watch++; badge[i].setText("WATCH");
                badge[i].setTextColor(Ui.col(this, R.color.mcj_brand));
                badge[i].setBackground(Ui.round(this, Ui.col(this, R.color.mcj_gold), 0, 99));
            } else {
                fix++; badge[i].setText("FIX");
                badge[i].setTextColor(Color.WHITE);
                badge[i].setBackground(Ui.round(this, Ui.col(this, R.color.mcj_red), 0, 99));
            }
        }
        // Only PASS items fill the bar; WATCH items do not count toward it.
        progress.setProgress(pass);
        // With 9 pass, 2 watch and 1 fix this shows "9 / 12 passing · 2 watch · 1 needs work".
        // With 10 pass and 2 watch it shows "10 / 12 passing · 2 watch — ready for ITA
        // inspection", since only FIX items suppress the ready note.
        scoreText.setText(pass + " / " + ITEMS.length + " passing"
            + (watch > 0 ? " · " + watch + " watch" : "")
            + (fix > 0 ? " · " + fix + " needs work" : " — ready for ITA inspection"));
        // Cleared on each render, so at most one flagged notice is ever shown.
        flaggedBox.removeAllViews();
        if (watch + fix > 0) {
            TextView f = Ui.bold(this, "Flagged items (" + (watch + fix) + "): tap Request parts below to get quotes from local Jamaican parts shops.",
                13.5f, Ui.col(this, R.color.mcj_accent));
            f.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
            flaggedBox.addView(f);
        }
    }
}
