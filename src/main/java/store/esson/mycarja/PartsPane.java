/*
 * Runs a paged part search and lists the results as part cards. search trims the query, writes it
 * back to the box, scrolls to the top and starts page 1 with a new token. load compares that token
 * with seq in the reply, so replies from older searches are dropped. Page 1 replaces the list and
 * shows a count; later pages are added below. The constructor starts an empty search right away.
 */
package store.esson.mycarja;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// Parts: search by part name / number / brand, paged. Each result is a part
// card; the end of the list routes to a request.
class PartsPane extends Pane {
    private final EditText box;
    private final LinearLayout list;
    private String q = "";
    /**
     * Goes up on each new search; a reply whose token no longer matches belongs to an older query.
     */
    private int seq;

    PartsPane(MainActivity a) {
        super(a, "Parts", "Search by name, brand or part number");
        box = searchBox("e.g. brake pads, 90915-YZZE1", this::search);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        search("");
    }

    void search(String s) {
        q = s == null ? "" : s.trim();
        // The box is rewritten only when its trimmed text differs from the query, so "  pads " is
        // stored and shown as "pads".
        if (!box.getText().toString().trim().equals(q)) box.setText(q);
        scroll.scrollTo(0, 0);
        load(1, ++seq);
    }

    private void load(int pg, int token) {
        if (pg == 1) activity.state(list, q.isEmpty() ? "Loading parts…" : "Searching for “" + q + "”…", null);
        McjApi.search(q, pg, (o, err) -> {
            if (activity.gone() || token != seq) return;
            if (err != null) {
                // The retry keeps the same token, so if a newer search has started, the retried
                // reply is dropped too.
                if (pg == 1) activity.state(list, err, () -> load(1, token));
                else Car.toast(activity, err);
                return;
            }
            if (pg == 1) list.removeAllViews();
            JSONArray found = McjApi.items(o);
            JSONObject meta = o.optJSONObject("meta");
            // Without "meta" the total is this page's own count, so with 24 or fewer results the
            // list ends here.
            int total = meta != null ? meta.optInt("total") : found.length();
            if (pg == 1) {
                list.addView(Ui.text(activity, total + (total == 1 ? " part" : " parts"), 13f, c(R.color.mcj_muted)));
            }
            for (int i = 0; i < found.length(); i++) list.addView(Cards.part(activity, found.optJSONObject(i)));
            // A page holds McjApi.PAGE (24) results. For total 50: pages 1 and 2 (24, 48 < 50) show
            // "Show more", and page 3 ends the list. An empty page also ends it.
            if (found.length() > 0 && pg * McjApi.PAGE < total) {
                Button more = Ui.primary(activity, "Show more");
                // The button is removed before the next page loads, so only one "Show more" is on
                // screen and new cards go below the earlier ones.
                more.setOnClickListener(v -> { list.removeView(more); load(pg + 1, token); });
                list.addView(more);
            } else {
                list.addView(Ui.text(activity, "Not listed? Ask the parts shops.", 14f, c(R.color.mcj_muted)));
                Button ask = Ui.primary(activity, "Request a part");
                ask.setOnClickListener(v -> RequestActivity.open(activity, null, q));
                list.addView(ask);
            }
        });
    }
}
