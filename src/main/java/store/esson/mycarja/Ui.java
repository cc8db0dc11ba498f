/*
 * Static builders that screens use to create views with the app's colours, dp sizes and rounded
 * backgrounds, plus helpers that launch dial, WhatsApp, map, Waze, browser, in-app WebView and
 * Custom Tab screens. The builders compose: text feeds bold, round feeds card, button, chip and
 * image, and button feeds primary and contactRow. Every dp size is converted through dp() at call
 * time using the context's display density. Most external launches pass through open(), which
 * turns a missing handler app into a toast instead of a crash.
 */
package store.esson.mycarja;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Small UI toolkit — the screens are built from these helpers so they stay short
 *  and the visual language stays consistent. */
public final class Ui {
  /**
   * A private constructor, so the class holds only static helpers and is never instantiated.
   */
  private Ui() {}

  public static int dp(Context c, float d) {
    // Rounds to the nearest pixel: 14dp at density 2.75 gives 38.5, which rounds to 39 px.
    return Math.round(d * c.getResources().getDisplayMetrics().density);
  }

  public static int col(Context c, int id) { return c.getColor(id); }

  /**
   * setTextSize(float) treats the value as sp, so text follows the user's font-scale setting.
   */
  public static TextView text(Context c, String s, float sp, int color) {
    TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;
  }

  public static TextView bold(Context c, String s, float sp, int color) {
    TextView t = text(c, s, sp, color); t.setTypeface(Typeface.DEFAULT_BOLD); return t;
  }

  public static GradientDrawable round(Context c, int fill, int stroke, float radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(c, radiusDp));
    // A stroke value of 0 (Color.TRANSPARENT) means no border; any other colour draws a 1dp
    // outline.
    if (stroke != 0) g.setStroke(dp(c, 1), stroke);
    return g;
  }

  /** A rounded, padded "card" container. */
  public static LinearLayout card(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
    // Cards get a 14dp corner radius, the card fill colour and a border in the line colour.
    l.setBackground(round(c, col(c, R.color.mcj_card), col(c, R.color.mcj_line), 14));
    return l;
  }

  /**
   * Full width, height that wraps the content, and a 10dp gap below. Callers set these on each
   * card before adding it to a vertical stack.
   */
  public static LinearLayout.LayoutParams cardLp(Context c) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.bottomMargin = dp(c, 10); return p;
  }

  public static Button button(Context c, String label, int fill, int textColor) {
    Button b = new Button(c);
    b.setAllCaps(false); b.setText(label); b.setTextSize(13.5f);
    // setMinWidth (from TextView) and setMinimumWidth (from View) are both cleared, so a short
    // label like "Call" is not stretched to the platform's default button width.
    b.setTextColor(textColor); b.setMinWidth(0); b.setMinimumWidth(0);
    b.setPadding(dp(c, 14), 0, dp(c, 14), 0);
    // Replacing the background drops the platform's default button drawable in favour of a
    // borderless 12dp rounded fill.
    b.setBackground(round(c, fill, 0, 12));
    // The default size is wrap width by 44dp; addGap and callers that pass their own params
    // override it when adding the button.
    b.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 44)));
    return b;
  }

  public static Button primary(Context c, String label) {
    // A primary button has a gold fill, brand-coloured text, and the bold typeface set below.
    Button b = button(c, label, col(c, R.color.mcj_gold), col(c, R.color.mcj_brand));
    b.setTypeface(Typeface.DEFAULT_BOLD);
    return b;
  }

  public static TextView section(Context c, String label) {
    TextView t = bold(c, label, 17, col(c, R.color.mcj_text));
    // 18dp above and 8dp below separate a section heading from the cards around it.
    t.setPadding(dp(c, 2), dp(c, 18), 0, dp(c, 8));
    return t;
  }

  public static TextView chip(Context c, String label, int fg, int bg) {
    TextView t = text(c, label, 11.5f, fg);
    t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
    // A 20dp radius on a small, tightly padded label gives pill-shaped ends.
    t.setBackground(round(c, bg, 0, 20));
    return t;
  }

  /** A 1px-wide spacer of the given height (dp). */
  public static View spacer(Context c, int heightDp) {
    View v = new View(c);
    // The width is 1 raw pixel, not converted from dp; only the height goes through dp().
    v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, heightDp)));
    return v;
  }

  /** A rounded ImageView with a grey background whose photo is loaded by McjApi. */
  public static ImageView image(Context c, String url, int widthDp, int heightDp) {
    ImageView iv = new ImageView(c);
    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iv.setBackgroundColor(Color.parseColor("#e9edf2"));
    iv.setLayoutParams(new LinearLayout.LayoutParams(
        widthDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(c, widthDp), dp(c, heightDp)));
    // Clipping uses the view's outline, which comes from the rounded background set next, so the
    // photo's corners are cut to 10dp.
    iv.setClipToOutline(true);
    iv.setBackground(round(c, Color.parseColor("#e9edf2"), 0, 10));
    McjApi.image(url, iv);
    return iv;
  }

  /** A horizontal row container. */
  public static LinearLayout row(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  // ---- taps that fire external intents --------------------------------------

  static String digits(String n) {
    // A null input gives "", so callers never need their own null check.
    if (n == null) return "";
    // Keeps only digits and '+': "(876) 555-1234" becomes "8765551234".
    return n.replaceAll("[^0-9+]", "");
  }

  static String waNumber(String phone) {
    // Only the text before the first '/' is used, so "876-555-1234 / 876-555-9999" dials the first
    // number. The '+' is then removed because wa.me links take bare digits.
    String d = digits(phone == null ? "" : phone.split("/")[0]).replace("+", "");
    if (d.length() == 10) d = "1" + d;
    return d;
  }

  public static void call(Context c, String phone) {
    // Applies the same first-number rule as waNumber, but keeps the '+' for the tel: URI.
    String p = phone == null ? "" : phone.split("/")[0];
    open(c, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits(p))));
  }

  public static void whatsapp(Context c, String phone, String msg) {
    String n = waNumber(phone);
    // Uri.encode percent-encodes the message text. A null message leaves out the text parameter.
    String url = "https://wa.me/" + n + (msg == null ? "" : "?text=" + Uri.encode(msg));
    open(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  public static void directions(Context c, double lat, double lng) {
    Uri uri = Uri.parse(
        "https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng + "&dir_action=navigate");
    open(c, new Intent(Intent.ACTION_VIEW, uri));
  }

  public static void waze(Context c, double lat, double lng) {
    Uri uri = Uri.parse(
        "https://waze.com/ul?ll=" + lat + "," + lng + "&navigate=yes");
    open(c, new Intent(Intent.ACTION_VIEW, uri));
  }

  public static void web(Context c, String url) {
    open(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** Opens the in-app WebView screen (WebPageActivity) on a site path. */
  public static void site(Context c, String path, String title) {
    Intent i = new Intent(c, WebPageActivity.class);
    // WebPageActivity reads these extras under exactly these keys.
    i.putExtra("path", path);
    i.putExtra("title", title);
    c.startActivity(i);
  }

  /** Opens a site path in a Custom Tab; anything that isn't a site-relative path
   *  goes to /login instead. */
  public static void authTab(Context c, String path) {
    // Only paths starting with a single '/' are kept. For example, "/orders" is kept, while null,
    // "", "account" and "//x" all become "/login".
    String p = (path != null && path.startsWith("/") && !path.startsWith("//")) ? path : "/login";
    Uri uri = Uri.parse(BuildConfig.SITE + p);
    try {
      // Any exception while building or launching the tab falls back to web(), which itself shows
      // a toast if no app can open the URL.
      androidx.browser.customtabs.CustomTabColorSchemeParams scheme =
          new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
              .setToolbarColor(col(c, R.color.mcj_brand)).build();
      new androidx.browser.customtabs.CustomTabsIntent.Builder()
          .setDefaultColorSchemeParams(scheme).setShowTitle(true).build().launchUrl(c, uri);
    } catch (Exception e) {
      // Custom Tab couldn't launch — fall back to a plain VIEW intent.
      web(c, uri.toString());
    }
  }

  static void open(Context c, Intent i) {
    // Only ActivityNotFoundException is caught; any other failure from startActivity still
    // propagates to the caller.
    try { c.startActivity(i); }
    catch (ActivityNotFoundException e) {
      Toast.makeText(c, "No app on this phone can open that.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A null object, a missing key or a JSON null all give "". Non-string values come back in
   * optString's string form, so the number 42 becomes "42".
   */
  static String str(JSONObject o, String k) { return (o == null || o.isNull(k)) ? "" : o.optString(k, ""); }

  /** A row of contact buttons (Call / WhatsApp / Maps / Waze) for a seller JSON object. */
  public static LinearLayout contactRow(Context c, JSONObject s, String message, String partId, String offerId, String sourceRoute) {
    LinearLayout r = row(c);
    r.setPadding(0, dp(c, 8), 0, 0);
    String sellerId = str(s, "id");
    String phone = str(s, "phone"), wa = str(s, "whatsapp");
    // A map is shown only when latitude is present and non-null and longitude is non-null; isNull
    // also returns true for a missing longitude key.
    boolean hasMap = s.has("latitude") && !s.isNull("latitude") && !s.isNull("longitude");
    if (!phone.isEmpty()) {
      Button b = button(c, "Call", col(c, R.color.mcj_brand), Color.WHITE);
      // Every button reports the tap through McjApi.contact before launching its intent. Call is
      // added without addGap because it can only ever be the first child.
      b.setOnClickListener(v -> { McjApi.contact(sellerId, "call", partId, offerId, sourceRoute); call(c, phone); }); r.addView(b);
    }
    if (!wa.isEmpty()) {
      Button b = button(c, "WhatsApp", col(c, R.color.mcj_whatsapp), Color.WHITE);
      b.setOnClickListener(v -> { McjApi.contact(sellerId, "whatsapp", partId, offerId, sourceRoute); whatsapp(c, wa, message); });
      // When there is no phone, WhatsApp becomes the first child, and addGap gives it no leading
      // margin.
      addGap(c, r, b);
    }
    if (hasMap) {
      double lat = s.optDouble("latitude"), lng = s.optDouble("longitude");
      Button b = button(c, "Maps", col(c, R.color.mcj_accent), Color.WHITE);
      b.setOnClickListener(v -> { McjApi.contact(sellerId, "directions", partId, offerId, sourceRoute); directions(c, lat, lng); });
      addGap(c, r, b);
      Button wz = button(c, "Waze", Color.parseColor("#33ccff"), col(c, R.color.mcj_brand));
      // Both the Maps and Waze buttons report the same "directions" action.
      wz.setOnClickListener(v -> { McjApi.contact(sellerId, "directions", partId, offerId, sourceRoute); waze(c, lat, lng); }); addGap(c, r, wz);
    }
    return r;
  }

  /** Featured / Demo chips row (only added when needed). */
  static void labels(Context c, LinearLayout parent, boolean isDemo, boolean isFeatured) {
    // Returns before creating a row when neither flag is set, so no empty row takes up space.
    if (!isDemo && !isFeatured) return;
    LinearLayout r = row(c); r.setPadding(0, dp(c, 4), 0, 0);
    if (isFeatured) r.addView(chip(c, "Featured", col(c, R.color.mcj_brand), col(c, R.color.mcj_gold)));
    if (isDemo) r.addView(chip(c, "Demo", Color.WHITE, col(c, R.color.mcj_red)));
    parent.addView(r);
  }

  static void addGap(Context c, LinearLayout row, View v) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 44));
    // The 6dp start margin is added only after the first child, so the row stays flush at its
    // start. The 44dp height replaces any params already on the view.
    if (row.getChildCount() > 0) lp.setMarginStart(dp(c, 6));
    row.addView(v, lp);
  }
}
