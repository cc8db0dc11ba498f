package store.esson.mycarja;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Backs OkHttp's cookies with the app's shared {@link CookieManager} store, so
 * native API calls and WebViews see the same session cookies.
 */
final class WebCookies implements CookieJar {

  @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    try {
      CookieManager cm = CookieManager.getInstance();
      // Each cookie is stored under the response URL in its Set-Cookie string form, then flushed
      // to persistent storage.
      for (Cookie c : cookies) cm.setCookie(url.toString(), c.toString());
      cm.flush();
    } catch (RuntimeException ignored) {}
  }

  @Override public List<Cookie> loadForRequest(HttpUrl url) {
    List<Cookie> out = new ArrayList<>();
    try {
      // The store returns only "name=value" pairs joined by ';', so each parsed cookie takes its
      // domain and path from the request URL. Pairs that fail to parse are dropped.
      String raw = CookieManager.getInstance().getCookie(url.toString());
      if (raw == null) return out;
      for (String pair : raw.split(";")) {
        Cookie c = Cookie.parse(url, pair.trim());
        if (c != null) out.add(c);
      }
    } catch (RuntimeException ignored) {}
    return out;
  }
}
