/*
 * Builds list cards from JSON records for parts, businesses, insurers and guides, using Ui
 * helpers. Each card carries Ui.cardLp layout params and is returned for the caller to add to a
 * list. Part and guide cards open a detail screen for the record's slug when tapped, and business
 * cards end with a contact row. Optional lines and buttons appear only when their fields are
 * present. join() merges two secondary strings with a middot.
 */
package store.esson.mycarja;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Result cards shared across screens. */
final class Cards {

    /** A part row: image, name, brand/SKU, price, labels. Tapping it
     *  opens PartDetailActivity on the slug. */
    static View part(BaseActivity act, JSONObject p) {
        LinearLayout card = Ui.card(act);
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.image(act, Ui.str(p, "imageUrl"), 84, 84));

        LinearLayout details = new LinearLayout(act);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(Ui.dp(act, 12), 0, 0, 0);
        TextView name = Ui.bold(act, Ui.str(p, "name"), 15,
                Ui.col(act, R.color.mcj_text));
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(name);

        // For example, brand "Bosch" with no part number gives just "Bosch", and when both are
        // empty the line is omitted.
        String sub = Cards.join(Ui.str(p, "brand"), Ui.str(p, "primaryPartNumber"));
        if (!sub.isEmpty()) {
            details.addView(Ui.text(act, sub, 12.5f, Ui.col(act, R.color.mcj_muted)));
        }
        // optInt gives 0 when the key is absent, which hides the seller line and picks the
        // no-seller price text.
        int sellers = p.optInt("sellerCount");
        // isNull is true for both a JSON null and a missing key. Without a price the text is "Ask
        // for price" when sellers > 0, else "Request this part". With a price it is "from " plus
        // McjApi.jmd of the cents.
        String price = p.isNull("lowestPriceCents") ? (sellers > 0 ? "Ask for price" : "Request this part")
                : "from " + McjApi.jmd(p.optLong("lowestPriceCents"));
        TextView priceView = Ui.bold(act, price, 15, Ui.col(act, R.color.mcj_accent));
        priceView.setPadding(0, Ui.dp(act, 4), 0, 0);
        details.addView(priceView);
        if (sellers > 0) {
            // Singular only for exactly one: 1 gives "1 seller", 3 gives "3 sellers".
            details.addView(Ui.text(act,
                    sellers + (sellers == 1 ? " seller" : " sellers"),
                    12.5f, Ui.col(act, R.color.mcj_muted)));
        }
        Ui.labels(act, details, p.optBoolean("isDemo"), p.optBoolean("featuredSeller"));
        // Zero width with weight 1 lets the details column take the width left after the 84-wide
        // image.
        row.addView(details, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row);

        card.setOnClickListener(v -> PartDetailActivity.open(act, Ui.str(p, "slug")));
        card.setLayoutParams(Ui.cardLp(act));
        return card;
    }

    /** A business row: name, address, status, labels, contact row. */
    static View business(BaseActivity act, JSONObject b, String page) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.bold(act, Ui.str(b, "name"), 16, Ui.col(act, R.color.mcj_text)));
        String place = Ui.str(b, "addressLine");
        String town = Ui.str(b, "town");
        // A part is appended only when the text does not already contain it, so a town repeated in
        // addressLine is not shown twice. For example, "Shop 4" with town "Townville" becomes
        // "Shop 4 · Townville". An empty town is always "contained", so nothing is added.
        if (!place.contains(town)) place = Cards.join(place, town);
        String parish = Ui.str(b.optJSONObject("parish"), "name");
        if (!place.contains(parish)) place = Cards.join(place, parish);
        if (!place.isEmpty()) card.addView(Ui.text(act, place, 13.5f, Ui.col(act, R.color.mcj_muted)));
        // The status text is green only when status is exactly "partner", and muted otherwise.
        card.addView(Ui.text(act, Ui.str(b, "statusDisplay"), 12.5f,
                Ui.col(act, "partner".equals(Ui.str(b, "status")) ? R.color.mcj_green : R.color.mcj_muted)));
        Ui.labels(act, card, b.optBoolean("isDemo"), b.optBoolean("featured"));
        // The greeting is prefilled with the business name.
        card.addView(Ui.contactRow(act, b,
                "Hi " + Ui.str(b, "name") + ", I found you on My Car JA.",
                null, null, page));
        card.setLayoutParams(Ui.cardLp(act));
        return card;
    }

    /** An insurer: name, description, disclosure, labels, and Call /
     *  Website buttons when a phone or an https site is given. */
    static View insurer(BaseActivity act, JSONObject p) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.bold(act, Ui.str(p, "name"), 16, Ui.col(act, R.color.mcj_text)));
        card.addView(Ui.text(act, Ui.str(p, "description"), 13.5f, Ui.col(act, R.color.mcj_text)));
        TextView disclosure = Ui.text(act, Ui.str(p, "disclosure"), 12, Ui.col(act, R.color.mcj_muted));
        disclosure.setPadding(0, Ui.dp(act, 6), 0, 0);
        card.addView(disclosure);
        Ui.labels(act, card, p.optBoolean("isDemo"), false);

        LinearLayout actions = Ui.row(act);
        actions.setPadding(0, Ui.dp(act, 8), 0, 0);
        String phone = Ui.str(p, "phone");
        String site = Ui.str(p, "website");
        if (!phone.isEmpty()) {
            Button call = Ui.button(act, "Call", Ui.col(act, R.color.mcj_brand), Color.WHITE);
            call.setOnClickListener(v -> Ui.call(act, phone));
            Ui.addGap(act, actions, call);
        }
        if (site.startsWith("https://")) {
            Button web = Ui.button(act, "Website", Ui.col(act, R.color.mcj_accent), Color.WHITE);
            web.setOnClickListener(v -> Ui.web(act, site));
            Ui.addGap(act, actions, web);
        }
        // The actions row is added even when it holds no buttons.
        card.addView(actions);
        card.setLayoutParams(Ui.cardLp(act));
        return card;
    }

    /** A guide row: cover, title, excerpt. Opens GuideActivity on the
     *  slug. */
    static View guide(BaseActivity act, JSONObject g) {
        LinearLayout card = Ui.card(act);
        // The cover is shown only when its URL is non-empty, at full card width and a height of
        // 150.
        if (!Ui.str(g, "coverImageUrl").isEmpty()) {
            card.addView(Ui.image(act, Ui.str(g, "coverImageUrl"),
                    ViewGroup.LayoutParams.MATCH_PARENT, 150));
        }
        TextView title = Ui.bold(act, Ui.str(g, "title"), 16, Ui.col(act, R.color.mcj_text));
        title.setPadding(0, Ui.dp(act, 8), 0, 0);
        card.addView(title);
        card.addView(Ui.text(act, Ui.str(g, "excerpt"), 13.5f, Ui.col(act, R.color.mcj_muted)));
        Ui.labels(act, card, g.optBoolean("isDemo"), false);
        // The title goes along with the slug to GuideActivity.open.
        card.setOnClickListener(v ->
                GuideActivity.open(act, Ui.str(g, "slug"), Ui.str(g, "title")));
        card.setLayoutParams(Ui.cardLp(act));
        return card;
    }

    /** Join two strings with a middot, skipping an empty one. */
    static String join(String a, String b) {
        // join("", "") returns "", which callers treat as "nothing to show".
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + " \u00B7 " + b;
    }

    private Cards() {}
}
