/*
 * Lists businesses by type and parish, or insurers, in one list. The four chips map by index to
 * TYPES; index 3 is insurers and uses its own API call and card. kind starts at -1, so onShow
 * loads the first tab only the first time the pane is shown. Picking a parish or another chip
 * reloads. Each load takes a new token, and replies that no longer match seq are dropped.
 */
package store.esson.mycarja;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// Places: garages, parts stores, dealers (filterable by parish) and insurers.
class PlacesPane extends Pane {
    /**
     * Lines up with the chip labels by index. The null at index 3 is never sent, because load
     * routes kind 3 to the insurers call.
     */
    private static final String[] TYPES = {"garage", "parts_store", "dealer", null};
    private final Button[] kinds;
    private final Button parish;
    private final LinearLayout list;
    private int kind = -1, seq;
    private String parishSlug = "";

    PlacesPane(MainActivity a) {
        super(a, "Places", "Garages, stores, dealers and insurers");
        kinds = chips(head, new String[]{"Garages", "Parts stores", "Dealers", "Insurance"}, this::kind);
        parish = Ui.button(a, "All parishes", Color.WHITE, c(R.color.mcj_text));
        parish.setOnClickListener(v -> {
            // Index 0 is "All parishes". Index i of the list maps back to PARISHES row i-1, whose
            // column 1 is shown and column 0 is the slug.
            String[] names = new String[Jamaica.PARISHES.length + 1];
            names[0] = "All parishes";
            for (int i = 1; i < names.length; i++) names[i] = Jamaica.PARISHES[i - 1][1];
            new AlertDialog.Builder(a).setTitle("Parish")
                    .setItems(names, (d, i) -> {
                        parishSlug = i == 0 ? "" : Jamaica.PARISHES[i - 1][0];
                        parish.setText(names[i]);
                        load();
                    }).show();
        });
        body.addView(parish);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(10), 0, 0);
        body.addView(list);
    }

    /**
     * Loads only before any chip has been picked; after that, showing the pane again keeps the
     * current list.
     */
    @Override void onShow() { if (kind < 0) kind(0); }

    void kind(int i) {
        // Tapping the chip that is already selected does not reload.
        if (i == kind) return;
        kind = i;
        mark(kinds, i);
        parish.setVisibility(i == 3 ? View.GONE : View.VISIBLE);  // no parish filter for insurers
        load();
    }

    private void load() {
        // k keeps the kind at request time, so the reply is drawn with the right card type even if
        // the field changes.
        final int token = ++seq, k = kind;
        activity.state(list, "Loading…", null);
        McjApi.Cb<JSONObject> cb = (o, err) -> {
            if (activity.gone() || token != seq) return;
            if (err != null) { activity.state(list, err, this::load); return; }
            list.removeAllViews();
            JSONArray found = McjApi.items(o);
            if (found.length() == 0) { activity.state(list, "Nothing listed here yet.", null); return; }
            for (int i = 0; i < found.length(); i++)
                list.addView(k == 3 ? Cards.insurer(activity, found.optJSONObject(i))
                        : Cards.business(activity, found.optJSONObject(i), "android:/places"));
            // The note follows business lists only, not insurers.
            if (k != 3) list.addView(Ui.text(activity, "“Listed” businesses are public facts only. Contact them to confirm services, stock and prices.", 12.5f, c(R.color.mcj_muted)));
        };
        // The parish filter is left out for insurers, but the chosen parish stays set and is used
        // again when a business chip is picked.
        if (k == 3) McjApi.insurers(cb);
        else McjApi.businesses(TYPES[k], parishSlug, null, cb);
    }
}
