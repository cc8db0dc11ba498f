/*
 * Collects a part request and sends it through McjApi.createRequest. open and openForOffer pass
 * the part, free text, seller and offer as Intent extras, and onCreate prefills the form from
 * those extras and from the saved car and parish. submit runs problem(), stores the chosen parish,
 * disables the button and sends payload(). On failure the error is shown and the button comes
 * back. On success done() keeps any guest access token in prefs and replaces the form with a
 * confirmation video and card.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public class RequestActivity extends BaseActivity {
    /**
     * Each value array pairs by position with its display-name array: the spinner shows the name,
     * and the selected position picks the API value, so reordering one array without the other
     * sends the wrong value.
     */
    private static final String[] METHODS = {"whatsapp", "phone", "email"};
    private static final String[] METHOD_NAMES = {"WhatsApp", "Phone call", "Email"};
    private static final String[] URGENCY = {"today", "this_week", "no_rush"};
    private static final String[] URGENCY_NAMES = {"Today", "This week", "No rush"};

    EditText what, car, name, contact;
    Spinner parish, urgency, method;
    CheckBox consent;
    Button send;
    TextView error;
    /**
     * Stays null until done() runs, which is why onPause checks it before stopping playback.
     */
    private LoopVideo sent;

    /**
     * Both extras can be set; onCreate uses the text only when no part name was passed.
     */
    static void open(Context c, JSONObject part, String text) {
        Intent i = new Intent(c, RequestActivity.class);
        if (part != null) i.putExtra("partId", Ui.str(part, "id")).putExtra("partName", Ui.str(part, "name"));
        if (text != null) i.putExtra("text", text);
        c.startActivity(i);
    }
    /**
     * A sellerId extra makes onCreate show a "Goes to … only" note and reword the consent box, and
     * makes payload add the seller and offer ids.
     */
    static void openForOffer(Context c, JSONObject part, JSONObject offer) {
        JSONObject b = offer.optJSONObject("business");
        c.startActivity(new Intent(c, RequestActivity.class)
            .putExtra("partId", Ui.str(part, "id")).putExtra("partName", Ui.str(part, "name"))
            .putExtra("sellerId", Ui.str(b, "id")).putExtra("sellerName", Ui.str(b, "name"))
            .putExtra("offerId", Ui.str(offer, "id")));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page("Request a part", true);
        // Within this activity, only openForOffer sets this extra; it switches both the heading
        // note and the consent wording to a single seller.
        String sellerName = getIntent().getStringExtra("sellerName");
        if (sellerName != null) {
            TextView note = Ui.bold(this, "Goes to " + sellerName + " only", 15, Ui.col(this, R.color.mcj_accent));
            note.setPadding(0, 0, 0, Ui.dp(this, 12));
            body.addView(note);
        }
        what = field("What part do you need?", InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 2000);
        // The part name takes precedence over free text, and the field is left blank when neither
        // extra exists.
        String t = getIntent().getStringExtra("partName"); if (t == null) t = getIntent().getStringExtra("text");
        what.setText(t != null ? t : "");
        car = field("Your car (year, make, model, chassis number if you have it)", InputType.TYPE_TEXT_FLAG_CAP_WORDS, 200);
        // payload compares the submitted text with this saved label to decide whether to send
        // structured vehicle ids or free text.
        car.setText(Car.label(this));
        parish = spin("Parish", names(), 1);
        // The stored parish index defaults to 1 and is clamped to the last parish, so an index
        // saved when the list was longer still gives a valid selection.
        parish.setSelection(Math.min(Car.prefs(this).getInt("parish", 1), Jamaica.PARISHES.length - 1));
        urgency = spin("When do you need it?", URGENCY_NAMES, 1);
        name = field("Your name (optional)", InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 120);
        method = spin("How should sellers reach you?", METHOD_NAMES, 0);
        // One field serves both phone and email; problem() validates it according to the selected
        // contact method.
        contact = field("Phone number, or email if you chose Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 120);
        consent = new CheckBox(this);
        consent.setText(sellerName != null
            ? "Share my car and this request with " + sellerName
            : "Share my car and this request with parts shops that may have it");
        consent.setTextSize(14.5f);
        consent.setTextColor(Ui.col(this, R.color.mcj_text));
        body.addView(consent);
        Button privacy = Ui.button(this, "Privacy policy", Ui.col(this, R.color.mcj_bg), Ui.col(this, R.color.mcj_accent));
        privacy.setOnClickListener(v -> Ui.site(this, "/legal/privacy", "Privacy policy"));
        body.addView(privacy);
        error = Ui.bold(this, "", 14, Ui.col(this, R.color.mcj_red));
        body.addView(error);
        send = Ui.primary(this, "Send request");
        send.setTextSize(16);
        send.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        p.topMargin = Ui.dp(this, 10);
        body.addView(send, p);
    }

    /**
     * Display names come from column 1 of each parish row, while payload sends column 0 for the
     * same index, so both rely on the same row order.
     */
    private static String[] names() {
        String[] out = new String[Jamaica.PARISHES.length];
        for (int i = 0; i < out.length; i++) out[i] = Jamaica.PARISHES[i][1];
        return out;
    }

    private EditText field(String label, int type, int max) {
        body.addView(Ui.bold(this, label, 14, Ui.col(this, R.color.mcj_text)));
        EditText e = new EditText(this);
        // The text class is always OR'd in, so callers pass only flags and variations.
        e.setInputType(type | InputType.TYPE_CLASS_TEXT);
        e.setTextSize(16);
        e.setTextColor(Ui.col(this, R.color.mcj_text));
        e.setContentDescription(label);
        // Caps typed or pasted input at max characters.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        e.setBackground(Ui.round(this, Color.WHITE, Ui.col(this, R.color.mcj_line), 12));
        e.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 4); p.bottomMargin = Ui.dp(this, 12);
        body.addView(e, p);
        return e;
    }

    private Spinner spin(String label, String[] items, int def) {
        body.addView(Ui.bold(this, label, 14, Ui.col(this, R.color.mcj_text)));
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        s.setSelection(def);
        s.setContentDescription(label);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        p.bottomMargin = Ui.dp(this, 10);
        body.addView(s, p);
        return s;
    }

    /** Returns the first problem with the form, or null when it can be sent. */
    String problem() {
        // Checks run in order and the first failure is returned; the description needs at least 3
        // characters after trimming.
        if (what.getText().toString().trim().length() < 3) return "Say which part you need.";
        if (car.getText().toString().trim().isEmpty()) return "Say which car it's for.";
        String c = contact.getText().toString().trim();
        // For phone contact, the regex needs a leading + or digit followed by 6 to 19 digits,
        // spaces, hyphens or brackets, which is 7 to 20 characters in all; "876 555 1234" passes
        // as '8' plus 11 more.
        if ("email".equals(METHODS[method.getSelectedItemPosition()])) {
            if (!Patterns.EMAIL_ADDRESS.matcher(c).matches()) return "Enter your email address.";
        } else if (!c.matches("[+\\d][\\d\\s\\-()]{6,19}")) return "Enter your phone number.";
        // Consent is checked last, so payload can send consentShare as true.
        if (!consent.isChecked()) return "Tick the box so we can send it to parts shops.";
        return null;
    }

    /** The request body for the API. */
    JSONObject payload() {
        JSONObject body = new JSONObject();
        JSONObject vehicle = new JSONObject();
        JSONObject mine = Car.get(this);
        String typed = car.getText().toString().trim();
        // Structured make, model and year are sent only when the saved car has a model id and the
        // text is still exactly its label; any edit makes the vehicle go as free text.
        if (mine != null && !Ui.str(mine, "modelId").isEmpty() && typed.equals(Ui.str(mine, "label"))) {
            McjApi.put(vehicle, "makeId", Ui.str(mine, "makeId"));
            McjApi.put(vehicle, "modelId", Ui.str(mine, "modelId"));
            McjApi.put(vehicle, "year", mine.optInt("year"));
        } else McjApi.put(vehicle, "freeText", typed);
        McjApi.put(body, "vehicle", vehicle);
        // Empty extras are treated like missing ones, so no blank ids are sent.
        if (getIntent().getStringExtra("partId") != null && !getIntent().getStringExtra("partId").isEmpty())
            McjApi.put(body, "partId", getIntent().getStringExtra("partId"));
        if (getIntent().getStringExtra("sellerId") != null && !getIntent().getStringExtra("sellerId").isEmpty())
            McjApi.put(body, "sellerBusinessId", getIntent().getStringExtra("sellerId"));
        // An offer id is sent only alongside a seller extra, which openForOffer supplies together
        // with it.
        if (getIntent().getStringExtra("sellerId") != null && getIntent().getStringExtra("offerId") != null
            && !getIntent().getStringExtra("offerId").isEmpty())
            McjApi.put(body, "offerId", getIntent().getStringExtra("offerId"));
        McjApi.put(body, "description", what.getText().toString().trim());
        // The parish position indexes Jamaica.PARISHES directly, which works because names() lists
        // the rows in the same order.
        McjApi.put(body, "parishSlug", Jamaica.PARISHES[parish.getSelectedItemPosition()][0]);
        McjApi.put(body, "urgency", URGENCY[urgency.getSelectedItemPosition()]);
        String method = METHODS[this.method.getSelectedItemPosition()];
        McjApi.put(body, "contactMethod", method);
        // The contact text goes under an email or phone key chosen by the selected method.
        McjApi.put(body, "email".equals(method) ? "contactEmail" : "contactPhone",
            contact.getText().toString().trim());
        String who = name.getText().toString().trim();
        if (!who.isEmpty()) McjApi.put(body, "contactName", who);
        // Always true because submit sends only after problem() has confirmed the box is ticked.
        McjApi.put(body, "consentShare", true);
        return body;
    }

    private void submit() {
        String problem = problem();
        // A valid form clears any earlier error text before sending.
        error.setText(problem == null ? "" : problem);
        if (problem != null) return;
        // Disabling the button stops repeat sends while the request is in flight.
        send.setEnabled(false); send.setText("Sending…");
        // The parish is saved before the result arrives, so it is kept even when sending fails.
        Car.prefs(this).edit().putInt("parish", parish.getSelectedItemPosition()).apply();
        McjApi.createRequest(payload(), (res, err) -> {
            // Returns early when gone() reports true, so the callback does not touch the views.
            if (gone()) return;
            if (err != null) {
                // On failure the button is restored so the user can retry without leaving the
                // form.
                error.setText(err); send.setEnabled(true); send.setText("Send request");
            } else done(res);
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Playback stops when the screen pauses; the video is only started once done() has run.
        if (sent != null) sent.stop();
    }

    /**
     * Reads the new request and the guest token from the response, then swaps the form for a
     * confirmation screen.
     */
    void done(JSONObject res) {
        JSONObject r = res.optJSONObject("request");
        String id = Ui.str(r, "id");
        String token = Ui.str(res, "guestAccessToken");
        // Guest requests keep their access token and reference on this phone.
        if (!token.isEmpty()) Car.prefs(this).edit().putString("guest:" + id, token)
            .putString("guestRef:" + id, Ui.str(r, "reference")).apply();
        body.removeAllViews();
        titleView.setText("Request sent");
        FrameLayout stage = new FrameLayout(this);
        stage.setBackground(Ui.round(this, Ui.col(this, R.color.mcj_brand), 0, 16));
        // Clipping to the outline makes the video follow the stage's rounded corners.
        stage.setClipToOutline(true);
        sent = new LoopVideo(this, R.raw.mcj_sent, R.drawable.mcj_sent_poster, false, "Request sent");
        stage.addView(sent, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 186));
        sp.bottomMargin = Ui.dp(this, 12);
        body.addView(stage, sp);
        // Playback starts only after the video view has been added to the stage.
        sent.start();
        LinearLayout card = Ui.card(this);
        card.addView(Ui.bold(this, "Request " + Ui.str(r, "reference") + " is in", 19, Ui.col(this, R.color.mcj_green)));
        card.addView(Ui.text(this, Ui.str(r, "nextStep"), 15, Ui.col(this, R.color.mcj_text)));
        body.addView(card);
        Button done = Ui.primary(this, "Done");
        // Closing the activity is the only action left once the form has been replaced.
        done.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        dp.topMargin = Ui.dp(this, 14);
        body.addView(done, dp);
    }
}
