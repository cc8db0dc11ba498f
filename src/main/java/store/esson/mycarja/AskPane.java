package store.esson.mycarja;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** "Ask My Car": routes a plain-language query offline, then shows matching parts. */
class AskPane extends Pane {
  private final EditText box;
  private final LoopVideo film;
  private final LinearLayout out;
  /**
   * Counts calls to ask(); a search reply is used only if this still equals the value taken when
   * its query started.
   */
  private int seq;

  AskPane(MainActivity a) {
    super(a, "Ask My Car", "Say what it's doing, in plain words");
    box = searchBox("e.g. knocking when I go over a bump", this::ask);

    // The looping film of the car being checked; it plays while this pane is shown.
    FrameLayout filmWrap = new FrameLayout(a);
    filmWrap.setBackground(Ui.round(a, c(R.color.mcj_brand), 0, 16));
    // Clips the video to the rounded background's outline so its corners follow the card shape.
    filmWrap.setClipToOutline(true);
    film = new LoopVideo(a, R.raw.mcj_ask, R.drawable.mcj_ask_poster, true,
        "A car being checked: brakes, engine, cooling, suspension");
    filmWrap.addView(film, new FrameLayout.LayoutParams(-1, -1));
    body.addView(filmWrap, new LinearLayout.LayoutParams(-1, dp(132)));

    String[] labels = new String[AskMyCar.CHIPS.length];
    for (int i = 0; i < labels.length; i++) labels[i] = AskMyCar.CHIPS[i][0];
    // Each chip sends its seed query, which we fill the box with so the user sees
    // (and can edit) exactly what we searched, then route it.
    chips(body, labels, i -> ask(AskMyCar.CHIPS[i][1]));

    out = new LinearLayout(a);
    out.setOrientation(LinearLayout.VERTICAL);
    out.setPadding(0, dp(12), 0, 0);
    body.addView(out);
  }

  @Override void onShow() { film.start(); }
  @Override void onHide() { film.stop(); }

  /** Route a free-text query to its rule, then parts. Re-callable. */
  void ask(String q) {
    // Blank input returns before out is cleared, so the last answer stays on screen.
    if (q == null || q.trim().isEmpty()) return;
    // The text is set only when it differs, so typed input is left alone and the cursor is not
    // moved; a chip's seed query does land in the box.
    if (!box.getText().toString().equals(q)) box.setText(q);

    AskMyCar.Answer answer = AskMyCar.route(q);
    // Taken before the async search; any later ask() makes this reply stale.
    final int mine = ++seq;
    out.removeAllViews();

    if (answer.safety) {
      TextView warn = Ui.bold(activity,
          "Safety first: if the car feels unsafe, stop driving and have a mechanic look at it.",
          14f, c(R.color.mcj_red));
      warn.setPadding(0, 0, 0, dp(10));
      out.addView(warn);
    }

    // The answer card: title, summary, a short what to check list, and the service
    // interval when the rule carries one. Offline, straight from AskMyCar.RULES.
    LinearLayout card = Ui.card(activity);
    card.addView(Ui.bold(activity, answer.title, 17f, c(R.color.mcj_text)));
    card.addView(Ui.text(activity, answer.summary, 14.5f, c(R.color.mcj_text)));
    // Unmatched queries have no rule: no check list, interval or hand-off buttons.
    if (answer.rule != null) {
      TextView ck = Ui.bold(activity, "What to check", 14.5f, c(R.color.mcj_text));
      ck.setPadding(0, dp(10), 0, dp(2));
      card.addView(ck);
      for (String s : answer.rule.check) {
        TextView li = Ui.text(activity, "•  " + s, 14f, c(R.color.mcj_text));
        li.setPadding(0, dp(3), 0, 0);
        card.addView(li);
      }
      if (answer.rule.interval != null && !answer.rule.interval.isEmpty()) {
        TextView iv = Ui.bold(activity, "How often: " + answer.rule.interval, 13.5f, c(R.color.mcj_accent));
        iv.setPadding(0, dp(10), 0, 0);
        card.addView(iv);
      }
    }
    TextView note = Ui.text(activity, "General guidance, not a diagnosis. A mechanic who sees the car decides.", 12f, c(R.color.mcj_muted));
    note.setPadding(0, dp(10), 0, 0);
    card.addView(note);
    card.setLayoutParams(Ui.cardLp(activity));
    out.addView(card);

    // Hand off to the garage or insurer listings when the rule calls for it.
    if (answer.rule != null && answer.rule.garage) go("Find a garage", () -> activity.places(0));
    if (answer.rule != null && answer.rule.insurance) go("See insurers", () -> activity.places(3));

    // Surface matching parts from the catalogue once the search returns; stale
    // replies (from an earlier query) are ignored.
    final LinearLayout partsBox = new LinearLayout(activity);
    partsBox.setOrientation(LinearLayout.VERTICAL);
    out.addView(partsBox);
    if (answer.search != null) {
      McjApi.search(answer.search, 1, (resp, err) -> {
        // Dropped if the activity is gone, a newer query has started, or the search failed; a
        // failure shows nothing.
        if (activity.gone() || mine != seq || err != null) return;
        JSONArray items = McjApi.items(resp);
        if (items.length() == 0) return;
        partsBox.addView(Ui.section(activity, "Parts that may help"));
        // At most four cards; "See all parts" opens the full search for the same term.
        for (int i = 0; i < Math.min(4, items.length()); i++) {
          partsBox.addView(Cards.part(activity, items.optJSONObject(i)));
        }
        Button all = Ui.primary(activity, "See all parts");
        all.setOnClickListener(x -> activity.searchParts(answer.search));
        partsBox.addView(all);
      });
    }
  }

  private void go(String label, Runnable to) {
    Button b = Ui.button(activity, label, c(R.color.mcj_accent), Color.WHITE);
    b.setOnClickListener(x -> to.run());
    out.addView(b);
    out.addView(Ui.spacer(activity, 8));
  }
}
