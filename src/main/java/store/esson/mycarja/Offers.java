/*
 * Turns a shop's part offer into an availability state, a label and price text, orders a list of
 * offers for display, and writes the message a buyer sends to the shop. availability feeds both
 * label and the sort. The sort moves out-of-stock offers last and featured ones first, then
 * follows the state rank, then price.
 */
package store.esson.mycarja;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Availability, ordering and shop-message rules for part offers. */
final class Offers {

  /**
   * States in sort order, best first. Membership in this list also decides which reported statuses
   * are accepted.
   */
  private static final List<String> RANK = Arrays.asList(
      "in_stock", "low_stock", "on_order", "check", "out_of_stock");

  static String availability(JSONObject offer) {
    String stock = offer.optString("stockStatus", "unknown");
    if ("out_of_stock".equals(stock)) return "out_of_stock";
    // Any other status, a stale offer, or a missing status becomes "check". So
    // {"stockStatus":"in_stock","stale":true} shows as "Check availability", while out_of_stock is
    // kept even when stale.
    return !"unknown".equals(stock) && !offer.optBoolean("stale") && RANK.contains(stock)
        ? stock : "check";
  }

  static String label(String availability) {
    switch (availability) {
      case "in_stock": return "In stock";
      case "low_stock": return "Low stock";
      case "on_order": return "On order";
      case "out_of_stock": return "Out of stock";
      default: return "Check availability";
    }
  }

  static String price(JSONObject offer, String key) {
    // isNull is true for a missing key as well as a null one, so both show the ask-for-price text.
    return offer.isNull(key) ? "Ask for price" : McjApi.jmd(offer.optLong(key));
  }

  static List<JSONObject> sorted(JSONArray offers) {
    List<JSONObject> copy = new ArrayList<>();
    // Entries that are not objects are skipped, and a null array gives an empty list. The sort
    // works on this copy.
    if (offers != null) for (int i = 0; i < offers.length(); i++) if (offers.optJSONObject(i) != null) copy.add(offers.optJSONObject(i));
    Collections.sort(copy, (a, b) -> {
      String sa = availability(a);
      String sb = availability(b);
      int oa = Boolean.compare("out_of_stock".equals(sa), "out_of_stock".equals(sb));
      if (oa != 0) return oa;
      int fa = Boolean.compare(b.optBoolean("featured"), a.optBoolean("featured"));
      if (fa != 0) return fa;
      int ra = RANK.indexOf(sa) - RANK.indexOf(sb);
      if (ra != 0) return ra;
      boolean na = a.isNull("priceCents"), nb = b.isNull("priceCents");
      // Priced offers come before unpriced ones, and two unpriced offers tie. Otherwise the
      // cheaper offer comes first.
      if (na || nb) return Boolean.compare(na, nb);
      return Long.compare(a.optLong("priceCents"), b.optLong("priceCents"));
    });
    return copy;
  }

  static String message(JSONObject product, JSONObject offer, String car, String handoff) {
    StringBuilder message = new StringBuilder("Hi ")
        .append(Ui.str(offer.optJSONObject("business"), "name"))
        .append(", I found this part on My Car JA:\n")
        .append(Ui.str(product, "name"));
    if (!Ui.str(product, "brand").isEmpty()) message.append(" (").append(Ui.str(product, "brand")).append(')');
    line(message, "Part number: ", Ui.str(product, "primaryPartNumber"));
    line(message, "Your SKU: ", Ui.str(offer, "storeSku"));
    line(message, "My Car JA ID: ", Ui.str(product, "catalogId"));
    line(message, "For my car: ", car);
    message.append('\n').append(offer.isNull("priceCents")
        ? "What is your price, and is it in stock?"
        : "Listed price: " + McjApi.jmd(offer.optLong("priceCents")) + ". Is it still in stock at that price?");
    return message.append('\n').append(handoff).toString();
  }

  private static void line(StringBuilder out, String label, String value) {
    // Null or empty values add no line.
    if (value != null && !value.isEmpty()) out.append('\n').append(label).append(value);
  }

  private Offers() {}
}
