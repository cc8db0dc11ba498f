/*
 * Shows typical Jamaican garage repair cost ranges for a fixed list of jobs, scaled by a chosen
 * vehicle class. onCreate builds a header card and two empty containers, then calls render to fill
 * them. Tapping a class button calls render again, which rebuilds both the class buttons and the
 * job cards from selectedClass. Each job's base JMD figures are multiplied by that class's labour
 * and parts multipliers and rounded to the nearest 500. Each card's button opens RequestActivity
 * with the job's part request text.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

public class RepairEstimatorActivity extends BaseActivity {
    /**
     * CLASSES, LABOUR_MULT and PARTS_MULT are parallel arrays indexed by selectedClass, so they
     * must keep the same length and order; render builds one button per CLASSES entry and reads
     * both multipliers at the tapped index.
     */
    static final String[] CLASSES = {"Compact / Sedan", "SUV / Crossover", "Pickup / 4x4", "European / Luxury"};
    static final double[] LABOUR_MULT = {1.0, 1.2, 1.35, 1.65};
    static final double[] PARTS_MULT = {1.0, 1.25, 1.4, 1.9};

    // name, flat-rate hours, labour low, labour high, parts low, parts high, part request text
    static final Object[][] JOBS = {
        {"Front Brake Pads & Rotor Skim", 1.5, 6500, 11000, 8500, 18500, "front brake pads"},
        {"Full Synthetic Oil & Filter Service", 0.8, 4000, 7000, 9500, 16500, "engine oil and oil filter"},
        {"Front Shocks / Struts (Pair)", 2.5, 12000, 20000, 28000, 56000, "front shock absorber pair"},
        {"Ball Joints & Tie Rod Ends + Alignment", 2.2, 11000, 18500, 14000, 29000, "ball joint and tie rod end"},
        {"A/C Regas, Compressor Oil & Leak Test", 1.2, 7500, 13000, 4500, 9500, "ac compressor or condenser"},
        {"12V Battery & Terminal Service", 0.5, 2500, 4500, 21000, 38000, "car battery"},
        {"Alternator Replacement & Belt Check", 2.0, 10000, 17000, 32000, 68000, "alternator"},
        {"Radiator Flush, Coolant & Thermostat", 1.4, 6500, 11500, 6500, 14500, "radiator coolant thermostat"}
    };

    /**
     * Index into the three parallel arrays; it starts at the first class, whose multipliers are
     * both 1.0, so the screen first shows the JOBS base figures rounded to 500.
     */
    private int selectedClass = 0;
    private LinearLayout classRow;
    private LinearLayout jobList;

    private int col(int id) { return Ui.col(this, id); }
    private int dp(float dp) { return Ui.dp(this, dp); }

    public static void open(Context c) {
        c.startActivity(new Intent(c, RepairEstimatorActivity.class));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page("Jamaican Repair Estimator", true);

        LinearLayout header = Ui.card(this);
        header.addView(Ui.bold(this, "Typical JMD garage budgets", 17.5f, col(R.color.mcj_text)));
        header.addView(Ui.text(this, "Indicative Jamaican independent workshop labour + parts ranges. Always confirm a written estimate with your mechanic.", 13.5f, col(R.color.mcj_muted)));
        header.setLayoutParams(Ui.cardLp(this));
        body.addView(header);

        body.addView(Ui.section(this, "1. Choose vehicle class"));
        classRow = new LinearLayout(this);
        classRow.setOrientation(LinearLayout.VERTICAL);
        body.addView(classRow);

        body.addView(Ui.section(this, "2. Estimated JMD jobs"));
        jobList = new LinearLayout(this);
        jobList.setOrientation(LinearLayout.VERTICAL);
        body.addView(jobList);

        // render writes into classRow and jobList, so it can only run after both have been created
        // above.
        render();
    }

    /**
     * Rebuilds everything from scratch on each call; the removeAllViews calls stop repeated taps
     * from stacking duplicate buttons and cards.
     */
    private void render() {
        classRow.removeAllViews();
        // Lays the class buttons out two per row, and Math.min leaves a single button in the last
        // row when the count is odd; with four classes the rows hold indexes 0–1 and 2–3.
        for (int i = 0; i < CLASSES.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            for (int j = i; j < Math.min(i + 2, CLASSES.length); j++) {
                // The click lambda needs an effectively final copy, because j keeps changing after
                // the listener is created.
                int idx = j;
                boolean active = (idx == selectedClass);
                Button b = Ui.button(this, CLASSES[idx],
                        active ? col(R.color.mcj_accent) : Color.WHITE,
                        active ? Color.WHITE : col(R.color.mcj_text));
                // Only inactive buttons are given the outlined white background, so the selected
                // class is the one left with the accent colour.
                if (!active) b.setBackground(Ui.round(this, Color.WHITE, col(R.color.mcj_line), 12));
                // Resetting the index and rebuilding the whole screen updates the highlight and
                // every price together.
                b.setOnClickListener(v -> { selectedClass = idx; render(); });
                // Width 0 with weight 1 splits each row evenly between its buttons, and the margin
                // is added only before the second button.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1);
                if (j > i) lp.setMarginStart(dp(8));
                row.addView(b, lp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.bottomMargin = dp(8);
            classRow.addView(row, rp);
        }

        jobList.removeAllViews();
        double lm = LABOUR_MULT[selectedClass];
        double pm = PARTS_MULT[selectedClass];
        for (Object[] j : JOBS) {
            String name = (String) j[0];
            double hr = (double) j[1];
            // Rounds to the nearest J$500: for front brake pads on SUV / Crossover, 6500 × 1.2 =
            // 7800, and 7800 / 500 = 15.6 rounds to 16, giving 8000. The int casts work because
            // the integer literals in JOBS are boxed as Integer.
            long labLow = Math.round(((int) j[2] * lm) / 500.0) * 500L;
            long labHigh = Math.round(((int) j[3] * lm) / 500.0) * 500L;
            long partLow = Math.round(((int) j[4] * pm) / 500.0) * 500L;
            long partHigh = Math.round(((int) j[5] * pm) / 500.0) * 500L;
            String kw = (String) j[6];

            LinearLayout c = Ui.card(this);
            c.addView(Ui.bold(this, name, 15.5f, col(R.color.mcj_text)));
            // Totals are sums of already rounded values, so they are also multiples of 500.
            long totLow = labLow + partLow, totHigh = labHigh + partHigh;
            // Locale.US keeps comma thousands separators and a dot in the hours figure whatever
            // the device locale is.
            c.addView(Ui.text(this, String.format(Locale.US, "Total estimate: J$%,d – J$%,d  (%.1f hrs flat-rate)", totLow, totHigh, hr), 14.5f, col(R.color.mcj_accent)));
            c.addView(Ui.text(this, String.format(Locale.US, "Labour: J$%,d–J$%,d  ·  Parts: J$%,d–J$%,d", labLow, labHigh, partLow, partHigh), 13, col(R.color.mcj_muted)));

            Button btn = Ui.button(this, "Get part quotes for this job", col(R.color.mcj_gold), col(R.color.mcj_brand));
            // No part object is passed, only the job's request text, so the request form opens
            // with that text as its description.
            btn.setOnClickListener(v -> RequestActivity.open(this, null, kw));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(42));
            bp.topMargin = dp(10);
            c.addView(btn, bp);

            c.setLayoutParams(Ui.cardLp(this));
            jobList.addView(c);
        }
    }
}
