package store.esson.mycarja;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved car, kept as JSON in SharedPreferences. Either a resolved
 * catalog vehicle {@code {label, makeId, modelId, year}} or a free-text
 * {@code {label}}.
 */
final class Car {

    /** The saved car, or null when none. */
    static JSONObject get(Context ctx) {
        try {
            String raw = prefs(ctx).getString("car", "");
            // An empty stored value means no car.
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception e) {
            // Unparseable stored JSON is treated as no saved car rather than raising.
            return null;
        }
    }

    /** Persist (or clear, with null) the saved car. */
    static void set(Context ctx, JSONObject car) {
        // Removing the key makes `get` return null afterwards.
        if (car == null) {
            prefs(ctx).edit().remove("car").apply();
        } else {
            prefs(ctx).edit().putString("car", car.toString()).apply();
        }
    }

    /** The saved car's label. */
    static String label(Context ctx) {
        return Ui.str(get(ctx), "label");
    }

    /** The app's preferences store. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("mcj",
                Context.MODE_PRIVATE);
    }

    /** Cascading make -> model -> year picker; saves the chosen car and
     *  hands it to {@code onSaved}. */
    static void pick(BaseActivity act, Consumer<JSONObject> onSaved) {
        // A typed-in car goes to the same callback as a catalog pick.
        pick(act, onSaved, onSaved);
    }

    /** {@link #pick} with a separate callback for a typed-in car. */
    static void pick(BaseActivity act, Consumer<JSONObject> onSaved,
            Consumer<JSONObject> onFreeText) {
        // Make and model steps offer free text; the year step never does, so a typed car is saved
        // only from those two steps.
        McjApi.makes((listed, listedErr) -> choose(act,
                "Which make?", listed, listedErr, "name", make ->
                McjApi.models(Ui.str(make, "id"),
                        (models, modelErr) -> choose(act,
                                Ui.str(make, "name") + ": which model?",
                                models, modelErr, "name", model ->
                                McjApi.years(Ui.str(model, "id"),
                                        (listedYears, yearErr) -> {
            // Each step stops here once the activity can no longer show UI, so no dialog or toast
            // is raised on it.
            if (act.gone()) return;
            JSONArray years = McjApi.items(listedYears);
            if (yearErr != null || years.length() == 0) {
                toast(act, yearErr != null ? yearErr
                                : "No years listed for that model.");
                return;
            }
            String[] labels = new String[years.length()];
            for (int i = 0; i < labels.length; i++) {
                // `optInt` yields 0 for a non-numeric year entry.
                labels[i] = String.valueOf(years.optInt(i));
            }
            new AlertDialog.Builder(act)
                    .setTitle("Which year?")
                    .setItems(labels, (d, which) -> {
                        JSONObject bundle = new JSONObject();
                        McjApi.put(bundle, "makeId", Ui.str(make, "id"));
                        McjApi.put(bundle, "modelId", Ui.str(model, "id"));
                        // `which` indexes `years` directly, because the year list has no extra
                        // free-text item.
                        McjApi.put(bundle, "year", years.optInt(which));
                        // For year 2012, make "BMW" and model "320i" the label reads "2012 BMW
                        // 320i".
                        McjApi.put(bundle, "label", labels[which] + " "
                                + Ui.str(make, "name") + " "
                                + Ui.str(model, "name"));
                        set(act, bundle);
                        onSaved.accept(bundle);
                    })
                    .show();
        }), onFreeText)), onFreeText));
    }

    /** One picker step as an item dialog over {@code listed}, offering
     *  "Not listed? Type it in" as the final item when free text is
     *  allowed. A delivered error is shown as a toast. */
    private static void choose(BaseActivity act, String title,
            JSONObject listed, String error, String labelKey,
            Consumer<JSONObject> onPicked, Consumer<JSONObject> onFreeText) {
        if (act.gone()) return;
        JSONArray arr = McjApi.items(listed);
        if (error != null || arr.length() == 0) {
            toast(act, error != null ? error : "Nothing listed yet.");
            return;
        }
        // One slot longer when free text is allowed; that last slot sits at index `arr.length()`.
        String[] labels = new String[arr.length()
                + (onFreeText != null ? 1 : 0)];
        for (int i = 0; i < arr.length(); i++) {
            labels[i] = Ui.str(arr.optJSONObject(i), labelKey);
        }
        if (onFreeText != null) {
            labels[arr.length()] = "Not listed? Type it in";
        }
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setItems(labels, (d, which) -> {
                    // Indexes past the listed items can only be the free-text entry, which exists
                    // only when `onFreeText` is non-null.
                    if (which < arr.length()) {
                        onPicked.accept(arr.optJSONObject(which));
                    } else {
                        typeIn(act, onFreeText);
                    }
                })
                .show();
    }

    /** The last-resort box: save a typed car, then run the caller's
     *  follow-up. */
    private static void typeIn(BaseActivity act,
            Consumer<JSONObject> onSaved) {
        EditText field = new EditText(act);
        field.setHint("e.g. 2012 BMW 320i");
        field.setSingleLine(true);
        new AlertDialog.Builder(act)
                .setTitle("Your car")
                .setView(field)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
            String text = field.getText().toString().trim();
            // Blank input closes the dialog without saving or calling back.
            if (text.isEmpty()) return;
            JSONObject bundle = new JSONObject();
            // A typed car carries only `label`, with no make, model or year ids.
            McjApi.put(bundle, "label", text);
            set(act, bundle);
            onSaved.accept(bundle);
        }).show();
    }

    /** Shows a long toast. */
    static void toast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    private Car() {}
}
