/*
 * Builds a screen with a content stage above a five-item bottom bar, and swaps section panes in
 * the stage as items are tapped. Each pane is created on its first visit and then kept, hidden
 * with GONE, so it holds its own view state. The field current holds the visible index and is
 * saved and restored when the activity is recreated. VIEW deep links for the site host are routed
 * on creation and on each new intent, and Back returns to the first tab before it leaves.
 */
package store.esson.mycarja;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.List;

/** Five-tab shell — one pane per section, created lazily. */
public class MainActivity extends BaseActivity {

    /**
     * The order here matches TAB_ICONS and the switch in show, so index 1 is always Parts and
     * index 3 is Places, which searchParts and places rely on.
     */
    static final String[] TAB_NAMES = {"Home", "Parts", "Ask", "Places", "My Car"};
    private static final int[] TAB_ICONS = {R.drawable.ic_home, R.drawable.ic_search,
            R.drawable.ic_ask, R.drawable.ic_pin, R.drawable.ic_car};

    /**
     * One slot per tab, null until that tab is first shown.
     */
    private final Pane[] panes = new Pane[5];
    private FrameLayout stage;
    private LinearLayout nav;
    /**
     * -1 means no tab is shown yet, so the first show call never matches it and skips the hide
     * step.
     */
    private int current = -1;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.col(this, R.color.mcj_brand));

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Ui.col(this, R.color.mcj_bg));
        // A height of 0 with weight 1 lets the stage take all the height left over after the nav
        // bar.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));

        nav = new LinearLayout(this);
        nav.setId(R.id.nav);
        nav.setBackgroundColor(Ui.col(this, R.color.mcj_brand));
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final int tab = i;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setContentDescription(TAB_NAMES[i]);
            ImageView icon = new ImageView(this);
            icon.setImageResource(TAB_ICONS[i]);
            item.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
            TextView label = Ui.text(this, TAB_NAMES[i], 11.5f, Color.WHITE);
            label.setPadding(0, Ui.dp(this, 3), 0, 0);
            label.setGravity(Gravity.CENTER);
            // The icon must stay child 0 and the label child 1, because show casts the children by
            // those positions.
            item.addView(label);
            item.setOnClickListener(v -> show(tab));
            // Zero width with weight 1 gives the five items equal widths across the bar.
            nav.addView(item, new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1f));
        }
        root.addView(nav);
        setContentView(root);
        insets(root);

        // A recreated activity returns to the tab saved in onSaveInstanceState, and a fresh start
        // opens Home.
        show(state != null ? state.getInt("tab", 0) : 0);
        openLink(getIntent());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Away from Home, Back switches to Home. On Home, the callback is disabled for one
                // dispatch so the default Back handling runs, then enabled again so it still works
                // if the activity stays.
                if (current != 0) show(0);
                else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", current);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openLink(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The guard covers a resume before any pane exists; otherwise the visible pane is told
        // when the screen comes back, paired with onHide in onPause.
        if (current >= 0 && panes[current] != null) panes[current].onShow();
    }

    @Override protected void onPause() {
        super.onPause();
        if (current >= 0 && panes[current] != null) panes[current].onHide();
    }

    /** Route shared site deep links. */
    private void openLink(Intent intent) {
        Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                ? intent.getData() : null;
        // Only VIEW intents whose host matches are routed, and anything else leaves the intent
        // untouched.
        if (uri == null || !"carparts.example".equals(uri.getHost())) return;
        intent.setData(null); // consume, so the link is handled only once
        List<String> parts = uri.getPathSegments();
        // For example, the path /parts/ABC12 splits into [parts, ABC12] and opens that part, while
        // /parts alone or any other path takes the else branch with the full path.
        if (parts.size() == 2 && "parts".equals(parts.get(0))) {
            PartDetailActivity.open(this, parts.get(1));
        } else {
            Ui.site(this, uri.getPath() == null ? "/" : uri.getPath(), "My Car JA");
        }
    }

    int current() { return current; }
    Pane pane(int index) { return panes[index]; }

    void show(int tab) {
        // Tapping the active tab again does nothing, so its pane gets no extra onHide and onShow
        // pair.
        if (tab == current) return;
        if (current >= 0) {
            panes[current].onHide();
            panes[current].setVisibility(View.GONE);
        }
        // The first visit creates the pane and adds it to the stage at full size, and later visits
        // reuse it.
        if (panes[tab] == null) {
            switch (tab) {
                case 0: panes[tab] = new HomePane(this); break;
                case 1: panes[tab] = new PartsPane(this); break;
                case 2: panes[tab] = new AskPane(this); break;
                case 3: panes[tab] = new PlacesPane(this); break;
                default: panes[tab] = new MyCarPane(this);
            }
            stage.addView(panes[tab], new FrameLayout.LayoutParams(-1, -1));
        }
        current = tab;
        panes[tab].setVisibility(View.VISIBLE);
        panes[tab].onShow();
        // Active-state refresh of the nav bar.
        for (int i = 0; i < nav.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) nav.getChildAt(i);
            // The active item gets the gold tint and every other item the off color, applied to
            // both icon and label.
            int color = Ui.col(this, i == tab ? R.color.mcj_gold : R.color.mcj_navoff);
            ((ImageView) item.getChildAt(0)).setColorFilter(color);
            ((TextView) item.getChildAt(1)).setTextColor(color);
            item.setSelected(i == tab);
        }
    }

    /** Jump to Parts with the query pre-filled. */
    void searchParts(String query) {
        // show runs first so that panes[1] exists before the cast.
        show(1);
        ((PartsPane) panes[1]).search(query);
    }

    /** Jump to Places with the kind pre-selected. */
    void places(int kindIndex) {
        show(3);
        ((PlacesPane) panes[3]).kind(kindIndex);
    }
}
