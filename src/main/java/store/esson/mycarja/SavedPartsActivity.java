/*
 * Shows the parts stored by SavedParts as a shortlist: an empty-state card when there are none,
 * otherwise a summary card, then one card per part, then a clear button. The summary card can send
 * every saved name in a single quote request or share the list as plain text. Each part card has a
 * seller button and a remove button. render() rebuilds the whole body from SavedParts each time it
 * runs: on create, on every resume, and after each remove or clear, so the screen always reflects
 * the stored list.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONObject;

/** The saved-parts shortlist — parts pinned on part cards, with a one-tap "request a
 *  quote for all of them" (RequestActivity) and sharing of the list. */
public class SavedPartsActivity extends BaseActivity {

  static void open(Context c) { c.startActivity(new Intent(c, SavedPartsActivity.class)); }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    page("Saved Parts & Compare", true);
    render();
  }

  /**
   * Re-rendering on resume picks up changes to the saved list made while this screen was in the
   * background. The null check skips rendering when body has not been set.
   */
  @Override protected void onResume() { super.onResume(); if (body != null) render(); }

  private void render() {
    // Clears the previous render first; without this, each call would append a second copy of
    // every card below the old ones.
    body.removeAllViews();
    int fg = Ui.col(this, R.color.mcj_text), mu = Ui.col(this, R.color.mcj_muted);
    List<JSONObject> items = SavedParts.all(this);
    if (items.isEmpty()) {
      LinearLayout c = Ui.card(this);
      c.addView(Ui.bold(this, "No saved parts yet", 17, fg));
      c.addView(Ui.text(this, "Tap 'Save to Shortlist' on any part to build your service shopping list and share it with Verified Sellers.", 14, mu));
      c.setLayoutParams(Ui.cardLp(this)); body.addView(c); return;
    }

    // Bulk request card — one quote request with every name, not N separate ones.
    LinearLayout top = Ui.card(this);
    // Pluralises by count: 1 item gives "1 Saved Part", 3 items give "3 Saved Parts".
    top.addView(Ui.bold(this, items.size() + " Saved Part" + (items.size() == 1 ? "" : "s"), 17, fg));
    String car = Car.label(this);
    // The vehicle line is left out entirely when Car.label returns an empty string.
    if (!car.isEmpty()) top.addView(Ui.text(this, "Vehicle: " + car, 13, mu));
    StringBuilder names = new StringBuilder();
    // Joins the names with ", ", for example "Oil filter, Spark plug". A part with no name yields
    // "" from Ui.str, which leaves an empty slot between two commas.
    for (int i = 0; i < items.size(); i++) { if (i > 0) names.append(", "); names.append(Ui.str(items.get(i), "name")); }
    Button request = Ui.primary(this, "Request Quotes for All");
    // names is built once per render, so the request carries the list as it stood at that moment;
    // remove and clear call render again, which rebuilds it.
    request.setOnClickListener(v -> RequestActivity.open(this, null, names.toString()));
    LinearLayout.LayoutParams rq = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)); rq.topMargin = Ui.dp(this, 10);
    top.addView(request, rq);
    Button share = Ui.button(this, "Share List via WhatsApp / Text", Ui.col(this, R.color.mcj_green), Color.WHITE);
    // The share text is produced by SavedParts.shareText when the button is tapped, not when the
    // screen renders, and the chooser lists every app that accepts plain text.
    share.setOnClickListener(v -> startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SavedParts.shareText(this)), "Share saved parts list")));
    LinearLayout.LayoutParams sh = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)); sh.topMargin = Ui.dp(this, 8);
    top.addView(share, sh);
    top.setLayoutParams(Ui.cardLp(this)); body.addView(top);

    for (JSONObject p : items) {
      LinearLayout card = Ui.card(this);
      card.addView(Ui.bold(this, Ui.str(p, "name"), 16, fg));
      // The sub-line combines brand, primary part number and catalog id through nested Cards.join
      // calls, and is skipped when the result is empty.
      String sub = Cards.join(Ui.str(p, "brand"), Cards.join(Ui.str(p, "primaryPartNumber"), Ui.str(p, "catalogId")));
      if (!sub.isEmpty()) card.addView(Ui.text(this, sub, 13, mu));
      // org.json's isNull is true for both a missing key and a JSON null, so either case shows
      // "Ask for price".
      card.addView(Ui.bold(this, p.isNull("lowestPriceCents") ? "Ask for price" : "from " + Offers.price(p, "lowestPriceCents"), 15, Ui.col(this, R.color.mcj_accent)));

      LinearLayout acts = Ui.row(this); acts.setPadding(0, Ui.dp(this, 8), 0, 0);
      Button sellers = Ui.button(this, "View Sellers", Ui.col(this, R.color.mcj_brand), Color.WHITE);
      sellers.setOnClickListener(v -> PartDetailActivity.open(this, Ui.str(p, "slug")));
      Ui.addGap(this, acts, sellers);
      Button remove = Ui.button(this, "Remove", Color.WHITE, Ui.col(this, R.color.mcj_red));
      // After SavedParts.toggle receives this stored item, render() rebuilds the screen from the
      // updated stored list.
      remove.setOnClickListener(v -> { SavedParts.toggle(this, p); render(); });
      Ui.addGap(this, acts, remove);
      card.addView(acts);
      card.setLayoutParams(Ui.cardLp(this)); body.addView(card);
    }

    Button clear = Ui.button(this, "Clear Shortlist", Color.WHITE, Ui.col(this, R.color.mcj_red));
    // If the list is now empty, render shows the empty-state card and returns before any of these
    // buttons are built.
    clear.setOnClickListener(v -> { SavedParts.clear(this); render(); });
    body.addView(clear, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
  }
}
