/*
 * Builds the home screen once, in the constructor. It adds a header with logo and part search, a
 * looping hero video, an empty slot for an update banner, a tappable car card, rows of shortcut
 * buttons, symptom chips that hand a question to the ask pane, and an empty guide list. onShow and
 * onHide drive hero playback. onShow also refreshes the car label every time, but starts the guide
 * and app-version requests only while loaded is false.
 */
package store.esson.mycarja;

import android.graphics.Color;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** The front door: find tools, set your car, ask the assistant, read guides. */
class HomePane extends Pane {
    /**
     * Set before the network calls so that repeat shows don't fetch again, and reset to false when
     * the guide request fails so that the next show retries.
     */
    private boolean loaded;
    private final TextView car;
    private final LinearLayout guides, update;
    private final LoopVideo hero;

    HomePane(MainActivity host) {
        super(host, null, null);

        head.setPadding(dp(16), dp(10), dp(16), dp(12));
        LinearLayout top = Ui.row(host);
        ImageView mark = new ImageView(host);
        mark.setImageResource(R.drawable.mcj_mark);
        top.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView wordmark = Ui.bold(host, "My Car JA", 19, Color.WHITE);
        wordmark.setPadding(dp(10), 0, 0, 0);
        top.addView(wordmark);
        head.addView(top);
        searchBox("Part name or part number", host::searchParts);

        // ── hero film ───────────────────────────────────────────
        FrameLayout hb = new FrameLayout(host);
        hb.setBackground(Ui.round(host, c(R.color.mcj_brand), 0, 16));
        // Clips the video to the background's outline so that it follows the rounded shape.
        hb.setClipToOutline(true);
        hero = new LoopVideo(host, R.raw.mcj_hero, R.drawable.mcj_hero_poster, true,
                "My Car JA. Your car. Your parts. Your people. All in one place.");
        hb.addView(hero, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, dp(206));
        hlp.bottomMargin = dp(10);
        body.addView(hb, hlp);

        // ── update banner ───────────────────────────────────────
        update = new LinearLayout(host);
        update.setOrientation(LinearLayout.VERTICAL);
        body.addView(update);

        // ── your car ────────────────────────────────────────────
        LinearLayout c = Ui.card(host);
        car = Ui.bold(host, "", 15.5f, c(R.color.mcj_text));
        c.addView(car);
        c.addView(Ui.text(host, "We add your car to every request and seller message.", 13, c(R.color.mcj_muted)));
        // After the picker finishes, the label is refreshed whether or not ok reports a change.
        c.setOnClickListener(v -> Car.pick(host, ok -> carLabel()));
        c.setLayoutParams(Ui.cardLp(host));
        body.addView(c);

        // ── tiles ───────────────────────────────────────────────
        tiles(new String[]{"Request a part", "Find parts"},
                new Runnable[]{() -> RequestActivity.open(host, null, null), () -> host.show(1)}, true);
        tiles(new String[]{"Garages", "Parts stores"},
                new Runnable[]{() -> host.places(0), () -> host.places(1)}, false);
        tiles(new String[]{"Car dealers", "Insurance"},
                new Runnable[]{() -> host.places(2), () -> host.places(3)}, false);
        tiles(new String[]{"12-Pt Fitness Check", "Repair Estimator"},
                new Runnable[]{() -> DviChecklistActivity.open(host), () -> RepairEstimatorActivity.open(host)}, false);
        tiles(new String[]{"Chassis / VIN Decoder", "Dash Lights & OBD"},
                new Runnable[]{() -> ChassisDecoderActivity.open(host), () -> WarningLightsActivity.open(host)}, false);
        tiles(new String[]{"Saved Parts List", "Accident FNOL"},
                new Runnable[]{() -> SavedPartsActivity.open(host), () -> FnolAssistActivity.open(host)}, false);

        // ── intents ─────────────────────────────────────────────
        body.addView(Ui.section(host, "What's your car doing?"));
        String[] labels = new String[AskMyCar.CHIPS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = AskMyCar.CHIPS[i][0];
        // Chip i shows CHIPS[i][0]. Tapping it switches to pane 2 and sends CHIPS[i][1] as the
        // question, which relies on pane 2 being an AskPane.
        chips(body, labels, i -> {
            host.show(2);
            ((AskPane) host.pane(2)).ask(AskMyCar.CHIPS[i][1]);
        });

        // ── guides ──────────────────────────────────────────────
        body.addView(Ui.section(host, "Guides for Jamaican drivers"));
        guides = new LinearLayout(host);
        guides.setOrientation(LinearLayout.VERTICAL);
        body.addView(guides);
    }

    /**
     * labels and fns must be the same length, or fns[i] throws. Each button gets zero width and
     * weight 1 so that a row of two splits evenly, and every button but the first gets an 8dp
     * start margin.
     */
    private void tiles(String[] labels, Runnable[] fns, boolean first) {
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < labels.length; i++) {
            Button b = first && i == 0 ? Ui.primary(activity, labels[i])
                    : Ui.button(activity, labels[i], Color.WHITE, c(R.color.mcj_text));
            b.setTextSize(15);
            // The primary button keeps its own background, while every other button gets a white
            // rounded one with a line-coloured border.
            if (!first || i != 0) b.setBackground(Ui.round(activity, Color.WHITE, c(R.color.mcj_line), 12));
            // Copied on each iteration so that each listener runs its own action.
            final Runnable fn = fns[i];
            b.setOnClickListener(v -> fn.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(54), 1);
            if (i > 0) lp.setMarginStart(dp(8));
            row.addView(b, lp);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        body.addView(row, lp);
    }

    private void carLabel() {
        String lbl = Car.label(activity);
        // An empty label from Car.label prompts the user to set a car.
        car.setText(lbl.isEmpty() ? "Set your car" : "Shopping for: " + lbl);
    }

    @Override void onShow() {
        // Runs on every show, before the loaded check, so the video and car label refresh even
        // when the data is already loaded.
        hero.start();
        carLabel();
        if (loaded) return;
        loaded = true;
        McjApi.guides((j, err) -> {
            if (activity.gone()) return;
            // Cleared before either the error text or the list is shown, so a retry doesn't leave
            // old entries.
            guides.removeAllViews();
            JSONArray found = McjApi.items(j);
            if (err != null) {
                loaded = false;
                guides.addView(Ui.text(activity, err, 14, c(R.color.mcj_muted)));
                return;
            }
            // Shows at most the first six guides, or fewer if the list is shorter.
            for (int i = 0; i < Math.min(6, found.length()); i++)
                guides.addView(Cards.guide(activity, found.optJSONObject(i)));
        });
        McjApi.latestApp((rel, err) -> {
            if (activity.gone() || rel == null) return;
            // The banner appears only when the reported versionCode is above this build's. A
            // missing field reads as 0, so no banner.
            if (rel.optInt("versionCode") <= BuildConfig.VERSION_CODE) return;
            Button b = Ui.primary(activity, "Update available: " + Ui.str(rel, "versionName"));
            b.setOnClickListener(v -> Ui.web(activity, "https://updates.example/app"));
            // Replacing the banner's contents keeps a retried check from adding a second button.
            update.removeAllViews();
            update.addView(b, new LinearLayout.LayoutParams(-1, dp(48)));
            update.addView(Ui.spacer(activity, 8));
        });
    }

    /**
     * Stops playback while the pane is hidden; onShow starts it again.
     */
    @Override void onHide() {
        hero.stop();
    }
}
