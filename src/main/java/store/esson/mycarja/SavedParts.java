/*
 * Keeps the buyer's saved parts on the phone as one JSON array string in Car.prefs, newest first
 * and capped at 25 entries. Every read re-parses that string and drops unusable entries, and each
 * toggle rewrites the whole list. shareText turns the current list into a numbered message that
 * can be sent to sellers.
 */
package store.esson.mycarja;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parts a buyer saves on this phone. */
final class SavedParts {
    private static final String KEY = "saved_parts_v1";
    private static final int MAX = 25;

    static List<JSONObject> all(Context c) {
        List<JSONObject> out = new ArrayList<>();
        // A missing key reads as an empty array.
        String raw = Car.prefs(c).getString(KEY, "[]");
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject part = a.optJSONObject(i);
                // Entries that are not objects or have no slug are skipped, so callers only see
                // parts they can match by slug.
                if (part != null && !Ui.str(part, "slug").isEmpty()) out.add(part);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static boolean isSaved(Context c, String slug) {
        for (JSONObject part : all(c)) if (slug.equals(Ui.str(part, "slug"))) return true;
        return false;
    }

    /** Toggle; returns true when now saved. Stores a trimmed copy of the part, newest first. */
    static boolean toggle(Context c, JSONObject part) {
        String slug = Ui.str(part, "slug");
        // A part without a slug cannot be saved, and toggle reports it as not saved.
        if (slug.isEmpty()) return false;
        List<JSONObject> all = all(c);
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (JSONObject p : all) {
            // Every stored entry with the same slug is dropped, so duplicates are removed
            // together.
            if (slug.equals(Ui.str(p, "slug"))) { removed = true; continue; }
            next.put(p);
        }
        // When the part was already saved, the remaining list is written and false means it is now
        // unsaved.
        if (removed) { save(c, next); return false; }
        JSONObject entry = new JSONObject();
        JsonFields.put(entry, "slug", slug);
        JsonFields.put(entry, "name", Ui.str(part, "name"));
        JsonFields.put(entry, "brand", Ui.str(part, "brand"));
        JsonFields.put(entry, "primaryPartNumber", Ui.str(part, "primaryPartNumber"));
        JsonFields.put(entry, "catalogId", Ui.str(part, "catalogId"));
        // The price is copied only when present and not JSON null, so shareText can leave it out
        // for parts without one.
        if (!part.isNull("lowestPriceCents")) JsonFields.put(entry, "lowestPriceCents", part.optInt("lowestPriceCents"));
        JSONArray fresh = new JSONArray();
        fresh.put(entry);
        // The new entry goes first, followed by at most MAX - 1 older ones; with 25 already
        // stored, the oldest is dropped.
        for (int i = 0; i < next.length() && i < MAX - 1; i++) fresh.put(next.optJSONObject(i));
        save(c, fresh);
        return true;
    }

    static void clear(Context c) { save(c, new JSONArray()); }

    private static void save(Context c, JSONArray list) {
        // apply writes to disk in the background, but later reads through the same preferences
        // already see the new string.
        Car.prefs(c).edit().putString(KEY, list.toString()).apply();
    }

    /** Plain text list of the saved parts to share with sellers. */
    static String shareText(Context c) {
        List<JSONObject> all = all(c);
        String car = Car.label(c);
        StringBuilder sb = new StringBuilder();
        sb.append(car.isEmpty() ? "Hi, I need prices & stock for these parts:\n"
                                : "Hi, I need prices & stock for my " + car + ":\n");
        for (int i = 0; i < all.size(); i++) {
            JSONObject p = all.get(i);
            // Parts are numbered from 1 in stored order, so the newest saved part comes first.
            sb.append(i + 1).append(". ").append(Ui.str(p, "name"));
            String number = Cards.join(Ui.str(p, "brand"), Ui.str(p, "primaryPartNumber"));
            // Brand and part number are shown in brackets only when their joined text is not
            // empty.
            if (!number.isEmpty()) sb.append(" [").append(number).append("]");
            if (!p.isNull("lowestPriceCents")) sb.append(" (from ").append(Offers.price(p, "lowestPriceCents")).append(")");
            sb.append("\n");
        }
        sb.append("\nFound via My Car JA (https://shop.example)");
        return sb.toString();
    }

    /**
     * Swallows the checked exception from JSONObject.put, so toggle can build entries without try
     * blocks.
     */
    private static final class JsonFields {
        static void put(JSONObject o, String k, Object v) {
            try { o.put(k, v); } catch (Exception ignored) {}
        }
    }
}
