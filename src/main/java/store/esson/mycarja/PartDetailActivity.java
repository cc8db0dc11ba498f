/*
 * Shows one part, looked up by the slug passed to open, with its sellers and actions. onCreate
 * reads the slug, shows the page frame and starts load, which puts a loading state in body and
 * asks McjApi.part for the part. On success render clears body and rebuilds it from the JSON: a
 * header card, one card per offer from offer, up to six listed stores, the request, save and share
 * buttons, a details card from facts, then the disclaimer. The slug field is set once and is
 * reused for the share link, the shortlist check and the "android:/parts/" source tag.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// One part: its photo, every seller that lists it (each offer with its own
// price, condition and stock), plus stores that may carry it. Request from
// every shop or a specific seller; save to the shortlist; share.
public class PartDetailActivity extends BaseActivity {
    /**
     * Set only in onCreate from the "slug" extra, and read by load, render and offer afterwards.
     */
    private String slug;

    static void open(Context c, String slug) {
        c.startActivity(new Intent(c, PartDetailActivity.class).putExtra("slug", slug));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        slug = getIntent().getStringExtra("slug");
        page("Part", true);
        // With no slug there is nothing to fetch, so the screen closes instead of calling load.
        if (slug == null) { finish(); return; }
        load();
    }

    private void load() {
        state(body, "Loading part…", null);
        McjApi.part(slug, (p, err) -> {
            // The reply can arrive after the screen has gone, so it is dropped then and no view is
            // touched.
            if (gone()) return;
            // The retry action is load itself, so a retry shows the loading state again and
            // repeats the whole fetch.
            if (err != null) { state(body, err, this::load); return; }
            render(p);
        });
    }

    private void render(final JSONObject p) {
        int INK = Ui.col(this, R.color.mcj_text), MUTE = Ui.col(this, R.color.mcj_muted);
        final String partUrl = BuildConfig.SITE + "/parts/" + slug;
        final String id = Ui.str(p, "id");
        titleView.setText(Ui.str(p, "name"));

        // Clears the loading state first, so the cards below are the only content of body.
        body.removeAllViews();
        LinearLayout c = Ui.card(this);
        if (!Ui.str(p, "imageUrl").isEmpty()) {
            ImageView iv = Ui.image(this, Ui.str(p, "imageUrl"), LinearLayout.LayoutParams.MATCH_PARENT, 260);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);      // never crop a photo
            iv.setBackground(Ui.round(this, Color.WHITE, 0, 10f));
            iv.setContentDescription(Ui.str(p, "name"));          // alt text from the part name
            c.addView(iv);
            JSONObject ic = p.optJSONObject("imageCredit");
            // "imageCredit" may be an object, read by creditText, or a plain value used as is; a
            // missing key or JSON null gives an empty credit, so no literal "null" line is shown.
            String credit = ic == null ? (p.isNull("imageCredit") ? "" : p.optString("imageCredit")) : creditText(ic);
            if (!credit.isEmpty()) c.addView(Ui.text(this, credit, 11.5f, MUTE));
        }
        TextView name = Ui.bold(this, Ui.str(p, "name"), 19f, INK);
        name.setPadding(0, Ui.dp(this, 10), 0, 0);
        c.addView(name);
        // Brand, primary part number and catalog id go through Cards.join on one muted line.
        c.addView(Ui.text(this, Cards.join(Ui.str(p, "brand"),
                Cards.join(Ui.str(p, "primaryPartNumber"), Ui.str(p, "catalogId"))), 13f, MUTE));
        Ui.labels(this, c, p.optBoolean("isDemo"), false);
        TextView desc = Ui.text(this, Ui.str(p, "description"), 14.5f, INK);
        desc.setPadding(0, Ui.dp(this, 8), 0, 0);
        c.addView(desc);
        c.setLayoutParams(Ui.cardLp(this));
        body.addView(c);

        // Offers, one card per seller.
        List<JSONObject> offers = Offers.sorted(p.optJSONArray("offers"));
        // The heading reflects whether any offer exists; with none, the loop below adds nothing.
        body.addView(Ui.section(this, offers.isEmpty() ? "No seller has listed this yet" : "Choose a seller"));
        for (JSONObject o : offers) body.addView(offer(p, o, id, partUrl));

        JSONArray listed = p.optJSONArray("listedStores");
        if (listed != null && listed.length() > 0) {
            body.addView(Ui.section(this, "Stores that may carry it"));
            // At most six stores. A null entry still uses up one of the six indexes, so with a
            // null at index 2 only five cards appear.
            for (int i = 0; i < listed.length() && i < 6; i++)
                if (listed.optJSONObject(i) != null)
                    body.addView(Cards.business(this, listed.optJSONObject(i), "android:/parts/" + slug));
        }

        // Opens a request for the whole part, with null as the third argument; the label changes
        // when no seller lists it.
        Button req = Ui.primary(this, offers.isEmpty() ? "Request this part" : "Ask every shop that may have it");
        req.setTextSize(16f);
        req.setOnClickListener(v -> RequestActivity.open(this, p, null));
        body.addView(req, new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));

        // Read once while rendering. The click handler uses the value toggle returns, not a new
        // read, to update the label, colour and toast in step.
        boolean saved = SavedParts.isSaved(this, slug);
        final Button save = Ui.button(this, saved ? "Saved in Shortlist (Tap to Remove)" : "Save to Shortlist & Compare",
                Ui.col(this, saved ? R.color.mcj_brand : R.color.mcj_accent), Color.WHITE);
        save.setOnClickListener(v -> {
            boolean nowSaved = SavedParts.toggle(this, p);
            save.setText(nowSaved ? "Saved in Shortlist (Tap to Remove)" : "Save to Shortlist & Compare");
            save.setBackground(Ui.round(this, Ui.col(this, nowSaved ? R.color.mcj_brand : R.color.mcj_accent), 0, 10f));
            Car.toast(this, nowSaved ? "Added to Saved Parts shortlist" : "Removed from shortlist");
        });
        body.addView(Ui.spacer(this, 8));
        body.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));

        Button shareBtn = Ui.button(this, "Share", Color.WHITE, INK);
        // The shared text is the part name, a newline, then the site link for this slug.
        shareBtn.setOnClickListener(v -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, Ui.str(p, "name") + "\n" + partUrl), "Share part")));
        body.addView(Ui.spacer(this, 8));
        body.addView(shareBtn, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));

        // Placed after the buttons and before the disclaimer; facts adds nothing when no value is
        // filled.
        facts(p);
        TextView disc = Ui.text(this, Ui.str(p, "disclaimer"), 12.5f, MUTE);
        disc.setPadding(0, Ui.dp(this, 14), 0, 0);
        body.addView(disc);
    }

    // A photo's JSON credit → display text: the first non-empty of the known
    // keys, prefixed with "Photo:".
    private static String creditText(JSONObject ic) {
        // Keys are tried in this order, so {"text":"", "credit":"A"} gives "Photo: A".
        for (String k : new String[]{"text", "label", "credit", "name", "seller"}) {
            if (!Ui.str(ic, k).isEmpty()) return "Photo: " + Ui.str(ic, k);
        }
        // No key had text; render treats the empty string as no credit line.
        return "";
    }

    // One offer: this seller's price, stock, condition, contacts and a request button.
    private LinearLayout offer(final JSONObject part, final JSONObject o, String id, String url) {
        // An offer with no business object gets an empty one, so the lookups below read from an
        // object, not null.
        JSONObject biz = o.optJSONObject("business");
        if (biz == null) biz = new JSONObject();
        String a = Offers.availability(o);
        LinearLayout c = Ui.card(this);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.bold(this, Ui.str(biz, "name"), 16f, Ui.col(this, R.color.mcj_text)),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(Ui.bold(this, Offers.price(o, "priceCents"), 16f, Ui.col(this, R.color.mcj_accent)));
        c.addView(head);

        // "in_stock" and "low_stock" are green, "out_of_stock" is red, and any other value, such
        // as "check", is amber.
        int ac = (a.equals("in_stock") || a.equals("low_stock")) ? R.color.mcj_green
                : a.equals("out_of_stock") ? R.color.mcj_red : R.color.mcj_amber;
        // The condition gets its first letter capitalised, so "used" shows as "Used".
        c.addView(Ui.bold(this, Offers.label(a) + " · " + cap(Ui.str(o, "condition")), 13f, Ui.col(this, ac)));

        String where = Cards.join(Ui.str(biz, "addressLine"), Ui.str(biz, "parish"));
        if (!where.isEmpty()) c.addView(Ui.text(this, where, 13f, Ui.col(this, R.color.mcj_muted)));
        // The demo label shows if either the offer or its business is marked demo.
        Ui.labels(this, c, o.optBoolean("isDemo") || biz.optBoolean("isDemo"), o.optBoolean("featured"));

        // The contact row gets a prefilled message built from the part, the offer, the car label
        // and the part link, plus the part id, offer id and source tag.
        c.addView(Ui.contactRow(this, biz, Offers.message(part, o, Car.label(this), url), id,
                Ui.str(o, "id"), "android:/parts/" + slug));

        // Out-of-stock offers get no request button, and "check" offers ask about stock instead.
        if (!"out_of_stock".equals(a)) {
            Button ask = Ui.primary(this, "check".equals(a) ? "Ask if they have it" : "Request from this seller");
            ask.setOnClickListener(v -> RequestActivity.openForOffer(this, part, o));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
            lp.topMargin = Ui.dp(this, 8);
            c.addView(ask, lp);
        }
        c.setLayoutParams(Ui.cardLp(this));
        return c;
    }

    // Specs: every part number (with brand) + the part's attributes.
    private void facts(JSONObject p) {
        LinearLayout c = Ui.card(this);
        JSONArray pns = p.optJSONArray("partNumbers");
        // Entries that are not objects are skipped. The type is upper-cased with Locale.ROOT, so
        // "oem" becomes "OEM" whatever the device locale.
        if (pns != null) for (int i = 0; i < pns.length(); i++) {
            JSONObject pn = pns.optJSONObject(i);
            if (pn == null) continue;
            fact(c, Ui.str(pn, "type").toUpperCase(Locale.ROOT), Cards.join(Ui.str(pn, "value"), Ui.str(pn, "brand")));
        }
        JSONObject attrs = p.optJSONObject("attributes");
        if (attrs != null) for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
            String k = it.next(); Object v = attrs.opt(k);
            // Only strings, numbers and booleans are shown. Nested objects, arrays and JSON null
            // are skipped.
            if (!(v instanceof String) && !(v instanceof Number) && !(v instanceof Boolean)) continue;
            // A key such as "fits_model" is shown as "Fits model".
            fact(c, cap(k.replace('_', ' ')), String.valueOf(v));
        }
        // Every fact had a blank value, so the card and its "Details" heading are left out.
        if (c.getChildCount() == 0) return;
        body.addView(Ui.section(this, "Details"));
        body.addView(c);
    }

    private void fact(LinearLayout c, String k, String v) {
        // A blank value skips both the label and the value, so no label is left without its value.
        if (v.trim().isEmpty()) return;
        c.addView(Ui.text(this, k, 12f, Ui.col(this, R.color.mcj_muted)));
        TextView val = Ui.text(this, v, 14.5f, Ui.col(this, R.color.mcj_text));
        val.setPadding(0, 0, 0, Ui.dp(this, 8));
        val.setTextIsSelectable(true);        // part numbers can be copied
        c.addView(val);
    }

    /**
     * An empty string is returned as it is; only the first character is upper-cased and the rest
     * is kept.
     */
    static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
