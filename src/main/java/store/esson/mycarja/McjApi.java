/*
 * Wraps a JSON web API in static methods whose results arrive on the main thread. Each endpoint
 * method builds a path and passes it to get or send, which add the base URL and headers and hand
 * the request to call. call runs it on a four-thread pool, turns the reply into a JSONObject or an
 * error message, and posts the callback through the main-thread Handler. Images take a separate
 * path that shares the same client and pool, with downsampling and a byte-limited memory cache.
 */
package store.esson.mycarja;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared OkHttp client with persistent cookies. */
public final class McjApi {
    private McjApi() {}

    /**
     * Not final, so it can be reassigned, and each request reads it when the request is built.
     */
    static String base = "https://carparts.example/api/v1";
    static final int PAGE = 24;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single client serves every call, including image downloads and latestApp, so all of them
     * share its cookie jar, timeouts and the User-Agent header added by the interceptor.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
            .cookieJar(new WebCookies())
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("User-Agent", "MyCarJA-Android/" + BuildConfig.VERSION_NAME).build()))
            .build();
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The limit counts bytes because sizeOf returns each bitmap's byte count: a 480×360 bitmap at
     * the default four bytes per pixel takes 691,200 bytes, so about 18 of them fit in 12 MiB
     * before the least recently used are evicted.
     */
    private static final LruCache<String, Bitmap> IMAGES =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
            };

    /**
     * For requests made through call, exactly one argument is non-null: the parsed object on
     * success, or a message on failure.
     */
    public interface Cb<T> { void done(T value, String error); }

    // ── Catalog ───────────────────────────────────────────────────────────────

    public static void search(String q, int page, Cb<JSONObject> cb) {
        // For example, q " brake pads " with page 2 gives
        // /catalog/search?pageSize=24&page=2&q=brake%20pads, and a blank q leaves the q parameter
        // out.
        StringBuilder path = new StringBuilder("/catalog/search?pageSize=").append(PAGE)
                .append("&page=").append(page);
        if (q != null && !q.trim().isEmpty()) path.append("&q=").append(Uri.encode(q.trim()));
        get(path.toString(), cb);
    }

    public static void part(String sku, Cb<JSONObject> cb) {
        get("/catalog/parts/" + Uri.encode(sku), cb);
    }

    public static void categories(Cb<JSONObject> cb) { get("/catalog/categories", cb); }

    public static void businesses(String type, String parish, String q, Cb<JSONObject> cb) {
        StringBuilder path = new StringBuilder("/businesses?pageSize=40");
        // type and parish are sent as given, while only q is trimmed and dropped when blank.
        if (type != null && !type.isEmpty()) path.append("&type=").append(Uri.encode(type));
        if (parish != null && !parish.isEmpty()) path.append("&parishSlug=").append(Uri.encode(parish));
        if (q != null && !q.trim().isEmpty()) path.append("&q=").append(Uri.encode(q.trim()));
        get(path.toString(), cb);
    }

    public static void insurers(Cb<JSONObject> cb) { get("/insurance/providers", cb); }
    public static void guides(Cb<JSONObject> cb) { get("/guides?pageSize=12", cb); }

    /** Absolute URL — bypasses {@link #base}. */
    public static void latestApp(Cb<JSONObject> cb) {
        call(new Request.Builder().url("https://carparts.example/downloads/my-car-ja.json").get().build(), cb);
    }

    public static void makes(Cb<JSONObject> cb) { get("/vehicles/makes", cb); }

    public static void createRequest(JSONObject body, Cb<JSONObject> cb) {
        send("POST", "/requests", body, cb);
    }

    // ── Accounts & customer endpoints ─────────────────────────────────────────

    public static void me(Cb<JSONObject> cb) { get("/auth/me", cb); }

    /** totpCode is sent only when non-empty. */
    public static void login(String email, String password, String totpCode, Cb<JSONObject> cb) {
        JSONObject body = new JSONObject();
        // Locale.ROOT keeps lowercasing free of locale-specific rules, so the same address always
        // gives the same string.
        put(body, "email", email.trim().toLowerCase(Locale.ROOT));
        put(body, "password", password);
        if (totpCode != null && !totpCode.trim().isEmpty()) put(body, "totpCode", totpCode.trim());
        send("POST", "/auth/login", body, cb);
    }

    public static void logout(Cb<JSONObject> cb) { send("POST", "/auth/logout", new JSONObject(), cb); }

    public static void vehicles(Cb<JSONObject> cb) { get("/me/vehicles", cb); }
    public static void addVehicle(JSONObject body, Cb<JSONObject> cb) { send("POST", "/me/vehicles", body, cb); }
    public static void reminders(Cb<JSONObject> cb) { get("/me/reminders?status=active", cb); }
    public static void addReminder(JSONObject body, Cb<JSONObject> cb) { send("POST", "/me/reminders", body, cb); }

    public static void doneReminder(String id, Cb<JSONObject> cb) {
        JSONObject body = new JSONObject();
        put(body, "status", "done");
        send("PATCH", "/me/reminders/" + Uri.encode(id), body, cb);
    }

    public static void myRequests(Cb<JSONObject> cb) { get("/requests/mine?pageSize=20", cb); }
    public static void guide(String slug, Cb<JSONObject> cb) { get("/guides/" + Uri.encode(slug), cb); }
    public static void models(String makeId, Cb<JSONObject> cb) {
        get("/vehicles/models?makeId=" + Uri.encode(makeId), cb);
    }
    public static void years(String modelId, Cb<JSONObject> cb) {
        get("/vehicles/years?modelId=" + Uri.encode(modelId), cb);
    }

    /** Contact-event ping; fire-and-forget, the result is ignored. */
    public static void contact(String businessId, String type, String partId, String offerId, String sourceRoute) {
        // Without a business id there is no URL to post to, so the ping is skipped.
        if (businessId == null || businessId.isEmpty()) return;
        JSONObject body = new JSONObject();
        put(body, "type", type);
        if (partId != null) put(body, "partId", partId);
        if (offerId != null) put(body, "offerId", offerId);
        // org.json drops a key whose value is null, so a null sourceRoute leaves it out.
        put(body, "sourceRoute", sourceRoute);
        // The empty callback still gets posted to the main thread but does nothing.
        send("POST", "/businesses/" + Uri.encode(businessId) + "/contact-events", body, (r, e) -> {});
    }

    static void put(JSONObject json, String key, Object value) {
        // JSONObject.put throws JSONException for a null key or a NaN or infinite number, and this
        // helper drops that entry rather than failing the request.
        try { json.put(key, value); } catch (JSONException ignored) {}
    }

    private static void send(String method, String path, JSONObject body, Cb<JSONObject> cb) {
        // Unlike get, write requests also carry the X-Requested-With header and a UTF-8 JSON body.
        call(new Request.Builder().url(base + path)
                .header("X-Requested-With", "mcj").header("Accept", "application/json")
                .method(method, RequestBody.create(body.toString(), JSON)).build(), cb);
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────

    private static void get(String path, Cb<JSONObject> cb) {
        call(new Request.Builder().url(base + path).header("Accept", "application/json").get().build(), cb);
    }

    private static void call(Request request, Cb<JSONObject> cb) {
        IO.execute(() -> {
            // try-with-resources closes the response on every path, including the early error
            // return.
            try (Response response = HTTP.newCall(request).execute()) {
                // The body is read before the status check so that an error reply's message can be
                // parsed by errorOf.
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    post(cb, null, errorOf(response.code(), text));
                    return;
                }
                // An empty successful body, such as one from a 204, becomes an empty object; a
                // body that is not a JSON object throws JSONException and is reported through
                // friendly.
                post(cb, text.isEmpty() ? new JSONObject() : new JSONObject(text), null);
            } catch (Exception e) {
                post(cb, null, friendly(e));
            }
        });
    }

    /** Loads an image into the view; downsampled and memory-cached. */
    public static void image(String url, ImageView target) {
        // A view rebound to an item with no photo drops the old photo and any late download.
        if (url == null || url.isEmpty()) { target.setTag(null); target.setImageDrawable(null); return; }
        // The tag records which URL the view wants now, so a download that finishes after the view
        // is rebound elsewhere is discarded in the main-thread check below.
        target.setTag(url);
        Bitmap cached = IMAGES.get(url);
        if (cached != null) { target.setImageBitmap(cached); return; }
        IO.execute(() -> {
            try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                byte[] bytes = response.body().bytes();
                // Halve the sample size while the result stays at least 480 px wide.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                int sample = 1;
                while (bounds.outWidth / (sample * 2) >= 480) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                // LruCache is synchronized, so it can be filled here on the pool thread.
                IMAGES.put(url, bitmap);
                MAIN.post(() -> { if (url.equals(target.getTag())) target.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    static String errorOf(int status, String body) {
        try {
            // A message is taken only from a body shaped like {"error":{"message":...}}; anything
            // else, including HTML or an empty body, gives for example "Server error (503)".
            JSONObject error = new JSONObject(body).optJSONObject("error");
            if (error != null && !error.optString("message").isEmpty()) return error.optString("message");
        } catch (Exception ignored) {}
        return "Server error (" + status + ")";
    }

    static String friendly(Exception e) {
        if (e instanceof UnknownHostException) return "No internet connection.";
        if (e instanceof SocketTimeoutException) return "My Car JA took too long to answer. Try again.";
        if (e instanceof JSONException) return "Unexpected answer from the server.";
        // The final fallback means the result is never null, which keeps the value-or-error rule
        // of Cb.
        return e.getMessage() != null ? e.getMessage() : "Network error";
    }

    /** Whole-dollar display from JMD cents. */
    public static String jmd(long cents) {
        // For example, 123456 cents is 1234.56, which rounds to 1235 and prints as J$1,235;
        // Locale.US fixes the comma grouping.
        return "J$" + String.format(Locale.US, "%,d", Math.round(cents / 100.0));
    }

    static JSONArray items(JSONObject data) {
        JSONArray list = data != null ? data.optJSONArray("items") : null;
        // Never returns null, so callers can loop over the result without checking.
        return list != null ? list : new JSONArray();
    }

    private static <T> void post(Cb<T> cb, T value, String error) {
        // Every callback is delivered on the main thread, in the order the responses finish.
        MAIN.post(() -> cb.done(value, error));
    }
}
