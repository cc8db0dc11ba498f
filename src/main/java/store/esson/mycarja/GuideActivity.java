/*
 * Shows one guide fetched by slug. open() packs the slug and title into the intent, and onCreate
 * titles the page and calls load(). load() shows a loading state, then either an error state whose
 * retry calls load() again, or the cover image, title, an optional AI note and the rendered
 * Markdown body.
 */
package store.esson.mycarja;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class GuideActivity extends BaseActivity {

    static void open(Context c, String slug, String title) {
        c.startActivity(new Intent(c, GuideActivity.class)
                .putExtra("slug", slug).putExtra("title", title));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page(String.valueOf(getIntent().getStringExtra("title")), true);
        load();
    }

    private void load() {
        state(body, "Loading…", null);
        McjApi.guide(String.valueOf(getIntent().getStringExtra("slug")), (o, err) -> {
            // Returns early when gone() is true, since the reply can arrive after the screen has
            // been closed.
            if (gone()) return;
            if (err != null) {
                state(body, err, this::load);
                return;
            }
            // Clears the loading state before the content is added.
            body.removeAllViews();
            if (!Ui.str(o, "coverImageUrl").isEmpty())
                body.addView(Ui.image(this, Ui.str(o, "coverImageUrl"), -1, 190));
            TextView title = Ui.bold(this, Ui.str(o, "title"), 22, Ui.col(this, R.color.mcj_text));
            title.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
            body.addView(title);
            if (o.optBoolean("aiAssisted"))
                body.addView(Ui.text(this, "Written with AI help.", 12, Ui.col(this, R.color.mcj_muted)));
            TextView md = Ui.text(this, "", 16, Ui.col(this, R.color.mcj_text));
            md.setText(Md.render(Ui.str(o, "bodyMarkdown")));
            md.setLinkTextColor(Ui.col(this, R.color.mcj_accent));
            md.setLineSpacing(0, 1.25f);
            md.setPadding(0, Ui.dp(this, 10), 0, 0);
            md.setTextIsSelectable(true);
            // Needed so that links in the rendered Markdown respond to taps.
            md.setMovementMethod(LinkMovementMethod.getInstance());
            body.addView(md);
        });
    }
}
