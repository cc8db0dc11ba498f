/*
 * Builds the My Car tab in one of two layouts, chosen after each account lookup. Signed out, it
 * shows the car kept on the phone, links to guest requests, a sign-in form and tool buttons.
 * Signed in, it shows sections for cars, reminders and requests, each filled by its own server
 * call. Showing the pane, signing in or out, changing or adding a car, and finishing or adding a
 * reminder all call refresh, which re-reads the account and redraws. A counter bumped on each
 * refresh drops replies from older refreshes, so only the newest lookup writes into the body.
 */
package store.esson.mycarja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My Car.
 *
 * Signed out: the car kept on this phone, requests opened as a guest, and a
 * sign-in form. Signed in: the account's cars, reminders and requests.
 */
class MyCarPane extends Pane {

  /**
   * Generation number of the latest refresh. Callbacks capture the value current when they started
   * and do nothing once it has moved on.
   */
  private int seq;

  MyCarPane(MainActivity a) {
    super(a, "My Car", "Your cars, reminders and requests");
  }

  @Override
  void onShow() {
    refresh();
  }

  private void refresh() {
    // Taken before the request, so a reply that arrives after a newer refresh fails the s != seq
    // check and is ignored.
    final int s = ++seq;
    // The loading state is shown only when the body is empty, so an already drawn view stays in
    // place during the re-check.
    if (body.getChildCount() == 0) activity.state(body, "Loading…", null);

    McjApi.me((r, err) -> {
      if (activity.gone() || s != seq) return;
      if (err != null) { activity.state(body, err, this::refresh); return; }

      JSONObject user = r.optJSONObject("user");
      // No user means signed out. An existing sign-in card, found by its tag, is left alone so
      // that showing the pane again does not wipe what was typed into it.
      if (user == null) { if (body.findViewWithTag("login") == null) login(); return; }
      // s is passed on so that each section call can be checked against later refreshes.
      account(user, s);
    });
  }

  //// Signed out ////////////////////////////////////////////////////////////

  private void login() {
    // Rebuilds the whole signed-out view in order: the phone's own car, any guest requests, the
    // sign-in card, the account links and the tool buttons.
    body.removeAllViews();
    localCar();
    guestRequests();

    LinearLayout card = Ui.card(activity);
    // refresh looks for this tag to decide whether the form is already on screen.
    card.setTag("login");
    card.addView(Ui.bold(activity, "Sign in", 18, c(R.color.mcj_text)));

    final EditText email = input(card, "Email or username", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    final EditText password = input(card, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final EditText code = input(card, "6-digit code from your authenticator app", InputType.TYPE_CLASS_NUMBER);
    // The code field stays hidden until the server asks for a second factor. Its visibility also
    // decides whether a code is sent at all.
    code.setVisibility(View.GONE);

    final TextView error = Ui.bold(activity, "", 13.5f, c(R.color.mcj_red));
    card.addView(error);

    final Button go = Ui.primary(activity, "Sign in");
    go.setOnClickListener(v -> {
      // Only the email is trimmed for this check, so a password of spaces passes. Neither value is
      // trimmed when sent.
      if (email.getText().toString().trim().isEmpty() || password.getText().length() == 0) {
        error.setText("Enter your email and password.");
        return;
      }
      // Disabled until the reply arrives, so repeated taps cannot start overlapping sign-in
      // requests.
      go.setEnabled(false);
      error.setText("");
      // The first attempt sends a null code. After a totp_required reply, the same button resends
      // email and password together with the typed code.
      McjApi.login(email.getText().toString(), password.getText().toString(),
          code.getVisibility() == View.VISIBLE ? code.getText().toString() : null,
          (r, err) -> {
            if (activity.gone()) return;
            go.setEnabled(true);
            if (err != null) { error.setText(err); return; }
            // The server wants a second factor, so the field is revealed and sign-in waits for the
            // user.
            if ("totp_required".equals(r.optString("status"))) {
              code.setVisibility(View.VISIBLE);
              code.requestFocus();
              error.setText("Enter the code from your authenticator app.");
              return;
            }
            password.setText("");
            // Clearing the body removes the tagged card. The refresh that follows shows the
            // loading state and then, once a user is found, the signed-in view.
            body.removeAllViews();
            refresh();
          });
    });
    card.addView(go, new LayoutParams(-1, dp(50)));

    // Google sign-in opens in the browser's auth session.
    Button googleTab = Ui.button(activity, "Continue with Google (Secure Browser)",
        c(R.color.mcj_accent), Color.WHITE);
    // Opens the site's /login path. Nothing here waits for its result, so the pane only changes on
    // its next refresh.
    googleTab.setOnClickListener(v -> Ui.authTab(activity, "/login"));
    LayoutParams gp = new LayoutParams(-1, dp(46));
    gp.topMargin = dp(8);
    card.addView(googleTab, gp);

    card.setLayoutParams(Ui.cardLp(activity));
    body.addView(card);

    link("Create a free account", "/signup", "Create account");
    link("Forgot password", "/auth/forgot-password", "Reset password");
    addNativeTools();
  }

  /**
   * Appends six full-width 48dp buttons, each with an 8dp top gap and each opening its own screen.
   * Both layouts end with this same block.
   */
  private void addNativeTools() {
    Button dvi = Ui.button(activity, "12-Point Fitness Pre-Check (DVI)", c(R.color.mcj_brand), Color.WHITE);
    dvi.setOnClickListener(v -> DviChecklistActivity.open(activity));
    LayoutParams rdvi = new LayoutParams(-1, dp(48));
    rdvi.topMargin = dp(8);
    body.addView(dvi, rdvi);

    Button estimator = Ui.button(activity, "Jamaican Repair Cost Estimator (JMD)", c(R.color.mcj_brand2), Color.WHITE);
    estimator.setOnClickListener(v -> RepairEstimatorActivity.open(activity));
    LayoutParams rest = new LayoutParams(-1, dp(48));
    rest.topMargin = dp(8);
    body.addView(estimator, rest);

    Button fnol = Ui.button(activity, "8-Step Accident & FNOL Assist", c(R.color.mcj_red), Color.WHITE);
    fnol.setOnClickListener(v -> FnolAssistActivity.open(activity));
    LayoutParams rfnol = new LayoutParams(-1, dp(48));
    rfnol.topMargin = dp(8);
    body.addView(fnol, rfnol);

    Button chassis = Ui.button(activity, "Jamaica JDM Chassis & VIN Decoder", c(R.color.mcj_accent), Color.WHITE);
    chassis.setOnClickListener(v -> ChassisDecoderActivity.open(activity));
    LayoutParams rchassis = new LayoutParams(-1, dp(48));
    rchassis.topMargin = dp(8);
    body.addView(chassis, rchassis);

    Button warning = Ui.button(activity, "Dash Warning Lights & OBD-II Codes", c(R.color.mcj_brand), Color.WHITE);
    warning.setOnClickListener(v -> WarningLightsActivity.open(activity));
    LayoutParams rwarning = new LayoutParams(-1, dp(48));
    rwarning.topMargin = dp(8);
    body.addView(warning, rwarning);

    Button saved = Ui.button(activity, "Saved Parts Shortlist & Share", c(R.color.mcj_green), Color.WHITE);
    saved.setOnClickListener(v -> SavedPartsActivity.open(activity));
    LayoutParams rsaved = new LayoutParams(-1, dp(48));
    rsaved.topMargin = dp(8);
    body.addView(saved, rsaved);
  }

  /** Request and quote threads a guest opened on this phone. */
  private void guestRequests() {
    // The header is added only before the first matching key, so no header appears when the phone
    // holds no guest requests.
    boolean head = true;
    // Each key "guest:<ref>" marks one request, and its value becomes the link's t fragment. A
    // companion "guestRef:<ref>" key holds the number shown on the card, which is blank if that
    // key is missing.
    for (Map.Entry<String, ?> e : Car.prefs(activity).getAll().entrySet()) {
      if (!e.getKey().startsWith("guest:")) continue;
      if (head) { body.addView(Ui.section(activity, "My requests")); head = false; }
      // For a key "guest:AB12" the ref is "AB12", and the card opens "/requests/AB12#t=" followed
      // by the stored value, both URL-encoded.
      final String ref = e.getKey().substring("guest:".length());
      String requestId = Car.prefs(activity).getString("guestRef:" + ref, "");

      LinearLayout row = Ui.card(activity);
      row.addView(Ui.bold(activity, "Request " + requestId, 15.5f, c(R.color.mcj_text)));
      row.addView(Ui.text(activity, "See replies and quotes", 13, c(R.color.mcj_accent)));
      row.setOnClickListener(v -> Ui.site(activity,
          "/requests/" + Uri.encode(ref) + "#t=" + Uri.encode(String.valueOf(e.getValue())),
          "Request " + requestId));
      row.setLayoutParams(Ui.cardLp(activity));
      body.addView(row);
    }
  }

  private void localCar() {
    LinearLayout card = Ui.card(activity);
    String label = Car.label(activity);
    // An empty label means no car has been chosen yet, which also switches the button text below.
    card.addView(Ui.bold(activity, label.isEmpty() ? "No car set" : label, 17, c(R.color.mcj_text)));
    card.addView(Ui.text(activity, "Kept on this phone. No account needed.",
        13, c(R.color.mcj_muted)));

    Button change = Ui.primary(activity, label.isEmpty() ? "Set my car" : "Change car");
    // After a car is picked, the body is cleared and rebuilt through refresh so the card shows the
    // new label.
    change.setOnClickListener(v -> Car.pick(activity, car -> {
      body.removeAllViews();
      refresh();
    }));
    card.addView(change);
    card.setLayoutParams(Ui.cardLp(activity));
    body.addView(card);
  }

  //// Signed in /////////////////////////////////////////////////////////////

  private void account(JSONObject user, int s) {
    // Draws a greeting (display name, or email when that is empty), three placeholder sections,
    // then links, tools and sign-out. The three lists load in parallel, and each fills only its
    // own box.
    body.removeAllViews();
    String name = Ui.str(user, "displayName");
    body.addView(Ui.bold(activity, "Hi " + (name.isEmpty() ? Ui.str(user, "email") : name),
        18, c(R.color.mcj_text)));

    // The boxes join the body now, in this order. Late replies then land in their own places above
    // the buttons appended at the end, whichever reply comes first.
    LinearLayout cars = section("My cars");
    LinearLayout reminders = section("Reminders");
    LinearLayout requests = section("My requests");

    // Adds the picked make, model and year to the account's cars.
    Button addCar = Ui.primary(activity, "Add a car");
    // Built once here and appended only after the car list is drawn, so it always sits below the
    // cars.
    addCar.setOnClickListener(v -> Car.pick(activity, picked -> {
      JSONObject next = new JSONObject();
      // Only make, model and year are copied from the picked car into the new vehicle.
      for (String k : new String[] { "makeId", "modelId", "year" }) McjApi.put(next, k, picked.opt(k));
      McjApi.addVehicle(next, (r, err) -> {
        if (activity.gone()) return;
        if (err != null) Car.toast(activity, err);
        // Refreshes even after an error toast, which redraws the whole account view.
        refresh();
      });
    }, null));

    McjApi.vehicles((r, err) -> {
      // Returns early if this refresh is outdated or the call failed. Otherwise the box's loading
      // text is already cleared and the rows below fill it.
      if (stale(s, cars, err)) return;
      JSONArray items = McjApi.items(r);
      for (int i = 0; i < items.length(); i++) {
        final JSONObject v = items.optJSONObject(i);
        LinearLayout row = Ui.card(activity);
        String nick = Ui.str(v, "nickname");
        // With a nickname the heading reads "nickname: label". Without one it is the label alone.
        row.addView(Ui.bold(activity, nick.isEmpty() ? Ui.str(v, "label") : nick + ": " + Ui.str(v, "label"),
            16, c(R.color.mcj_text)));
        // A null or missing mileage adds no line. Otherwise the value is grouped in US format, so
        // 123456 reads "123,456 km".
        if (!v.isNull("mileageKm"))
          row.addView(Ui.text(activity, String.format(Locale.US, "%,d km", v.optInt("mileageKm")),
              13, c(R.color.mcj_muted)));
        LinearLayout actions = Ui.row(activity);
        actions.setPadding(0, dp(8), 0, 0);
        Button use = Ui.button(activity, "Shop for this car", c(R.color.mcj_accent), Color.WHITE);
        use.setOnClickListener(x -> {
          // Sets this account car as the phone's car for shopping. No refresh follows, so this
          // pane is not redrawn.
          Car.set(activity, v);
          Car.toast(activity, "Shopping for " + Ui.str(v, "label"));
        });
        Ui.addGap(activity, actions, use);
        Button hist = Ui.button(activity, "History", c(R.color.mcj_brand), Color.WHITE);
        hist.setOnClickListener(x -> Ui.site(activity, "/my-car/" + Ui.str(v, "id"), "Service history"));
        Ui.addGap(activity, actions, hist);
        row.addView(actions);
        row.setLayoutParams(Ui.cardLp(activity));
        cars.addView(row);
      }
      cars.addView(addCar);
    });

    McjApi.reminders((r, err) -> {
      if (stale(s, reminders, err)) return;
      JSONArray items = McjApi.items(r);
      // The empty-list hint is shown, but the add button is still appended after it.
      if (items.length() == 0)
        reminders.addView(Ui.text(activity, "None yet. Add insurance, registration and fitness dates.",
            14, c(R.color.mcj_muted)));
      for (int i = 0; i < items.length(); i++) {
        final JSONObject d = items.optJSONObject(i);
        LinearLayout row = Ui.card(activity);
        row.addView(Ui.bold(activity, Ui.str(d, "title"), 15.5f, c(R.color.mcj_text)));
        if (!d.isNull("dueDate"))
          row.addView(Ui.text(activity, "Due " + Ui.str(d, "dueDate"), 13.5f, c(R.color.mcj_muted)));
        Button done = Ui.button(activity, "Done", c(R.color.mcj_green), Color.WHITE);
        // Marks the reminder done on the server by id, then redraws everything. An error only
        // shows as a toast.
        done.setOnClickListener(x -> McjApi.doneReminder(Ui.str(d, "id"), (q, e2) -> {
          if (activity.gone()) return;
          if (e2 != null) Car.toast(activity, e2);
          refresh();
        }));
        row.addView(done);
        row.setLayoutParams(Ui.cardLp(activity));
        reminders.addView(row);
      }
      Button add = Ui.primary(activity, "Add a reminder");
      add.setOnClickListener(x -> addReminder());
      reminders.addView(add);
    });

    McjApi.myRequests((r, err) -> {
      if (stale(s, requests, err)) return;
      JSONArray items = McjApi.items(r);
      if (items.length() == 0)
        requests.addView(Ui.text(activity, "No requests yet.", 14, c(R.color.mcj_muted)));
      for (int i = 0; i < items.length(); i++) {
        final JSONObject q = items.optJSONObject(i);
        LinearLayout row = Ui.card(activity);
        row.addView(Ui.bold(activity, Ui.str(q, "description"), 15.5f, c(R.color.mcj_text)));
        int quotes = q.optInt("quoteCount");
        // Joins the reference, the status with underscores turned into spaces, and a count with
        // its noun: 1 gives "1 quote", while 0 or 2 give "0 quotes" or "2 quotes".
        row.addView(Ui.text(activity, Ui.str(q, "reference") + " · "
                + Ui.str(q, "status").replace('_', ' ') + " · " + quotes
                + (quotes == 1 ? " quote" : " quotes"),
            13, c(R.color.mcj_muted)));
        Ui.labels(activity, row, q.optBoolean("isDemo"), false);
        row.setOnClickListener(x -> Ui.site(activity, "/requests/" + Ui.str(q, "id"),
            "Request " + Ui.str(q, "reference")));
        row.setLayoutParams(Ui.cardLp(activity));
        requests.addView(row);
      }
    });

    // Everything from here is appended after the three section boxes, so it stays below them
    // however long the lists grow.
    link("Account settings", "/account", "Account");
    addNativeTools();
    Button out = Ui.button(activity, "Sign out", c(R.color.mcj_red), Color.WHITE);
    // A failed sign-out keeps the current view and shows a toast. A successful one rebuilds back
    // to the sign-in form.
    out.setOnClickListener(x -> McjApi.logout((r, err) -> {
      if (activity.gone()) return;
      if (err != null) { Car.toast(activity, err); return; }
      body.removeAllViews();
      refresh();
    }));
    body.addView(Ui.spacer(activity, 8));
    body.addView(out);
  }

  private void addReminder() {
    // types and labels are parallel: the dialog shows labels, and the tapped index picks the type
    // sent. Both arrays must keep the same order and length.
    final String[] types = { "insurance", "registration", "fitness", "service", "oil_change", "tyres" };
    final String[] labels = { "Insurance", "Registration", "Fitness", "Service", "Oil change", "Tyres" };
    new AlertDialog.Builder(activity).setTitle("Remind me about")
        .setItems(labels, (d, which) -> {
          Calendar c = Calendar.getInstance();
          // The picker opens on today's date. Its month is zero-based, hence m + 1 below.
          new DatePickerDialog(activity, (dp, y, m, day) -> {
            // This local body is the request payload, and it hides the pane's body field inside
            // this lambda.
            JSONObject body = new JSONObject();
            McjApi.put(body, "type", types[which]);
            // The title is the label plus " due", for example "Oil change due".
            McjApi.put(body, "title", labels[which] + " due");
            // Zero-padded, so a month index of 0 and day 7 become "-01-07" after the four-digit
            // year.
            McjApi.put(body, "dueDate", String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day));
            McjApi.addReminder(body, (r, err) -> {
              if (activity.gone()) return;
              if (err != null) Car.toast(activity, err);
              refresh();
            });
          }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        }).show();
  }

  /**
   * Returns true and leaves the box untouched if the activity is gone or a newer refresh has
   * started. Otherwise it clears the loading text and shows any error in its place. It returns
   * true only on error, so callers draw their list only on success.
   */
  private boolean stale(int s, LinearLayout section, String error) {
    if (activity.gone() || s != seq) return true;
    section.removeAllViews();
    if (error != null) section.addView(Ui.text(activity, error, 14, c(R.color.mcj_muted)));
    return error != null;
  }

  /**
   * Adds a heading and a vertical box showing "Loading…" to the body, and returns the box for a
   * callback to fill later.
   */
  private LinearLayout section(String title) {
    body.addView(Ui.section(activity, title));
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.addView(Ui.text(activity, "Loading…", 14, c(R.color.mcj_muted)));
    body.addView(box);
    return box;
  }

  private EditText input(LinearLayout to, String hint, int type) {
    EditText e = new EditText(activity);
    e.setHint(hint);
    // A number class is used as given. Any other value is treated as a text variation and combined
    // with the text class, so the password variation gives a masked text field.
    e.setInputType(type == InputType.TYPE_CLASS_NUMBER ? type
        : type | InputType.TYPE_CLASS_TEXT);
    e.setTextSize(16);
    e.setTextColor(c(R.color.mcj_text));
    e.setHintTextColor(c(R.color.mcj_muted));
    to.addView(e, new LayoutParams(-1, dp(52)));
    return e;
  }

  private void link(String label, String path, String title) {
    Button b = Ui.button(activity, label, Color.WHITE, c(R.color.mcj_accent));
    b.setOnClickListener(v -> Ui.site(activity, path, title));
    LayoutParams lp = new LayoutParams(-1, dp(48));
    lp.topMargin = dp(8);
    body.addView(b, lp);
  }
}
