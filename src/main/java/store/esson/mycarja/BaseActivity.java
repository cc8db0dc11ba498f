/*
 * Builds the shared screen frame: page() creates a brand-coloured vertical root holding a header
 * row (a back button that finishes the activity and a one-line title) above a body LinearLayout,
 * optionally wrapped in a ScrollView. page() assigns root, body and titleView and calls
 * setContentView, so a subclass must call it before touching those fields. insets() pads the root
 * so content clears the system bars, keyboard and cutouts. gone() and state() serve asynchronous
 * callbacks: check gone() first, then let state() swap a container's contents for a message and an
 * optional retry button.
 */
package store.esson.mycarja;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Shared chrome for the native screens: a brand-coloured header with a
 * back button and title over a light page body.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The page body — standard screens add their content here. */
    protected LinearLayout body;

    /**
     * Outermost view. Its brand background also fills the padding that insets() adds, so the
     * system-bar area matches the header.
     */
    protected LinearLayout root;
    protected TextView titleView;

    protected void page(String title, boolean scrolled) {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.col(this, R.color.mcj_brand));

        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 14), 0);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 52)));
        titleView = Ui.bold(this, title, 17, Color.WHITE);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title only the space left beside the back button, so
        // a long title is cut with an ellipsis instead of overflowing the bar.
        bar.addView(titleView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(Ui.col(this, R.color.mcj_bg));
        // The root takes focus ahead of its children.
        root.setFocusableInTouchMode(true);
        // With the root focusable in touch mode and taking focus first, an input field in the body
        // is not focused automatically when the page opens.
        root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Only the scrolled layout pads the body (14 dp, with 32 dp at the bottom). An unscrolled
        // body gets no padding, and in both cases it fills all height below the header.
        if (scrolled) {
            int p = Ui.dp(this, 14);
            body.setPadding(p, p, p, Ui.dp(this, 32));
            ScrollView scroll = new ScrollView(this);
            // Stretches a short body to the viewport height so the page colour reaches the bottom.
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Ui.col(this, R.color.mcj_bg));
            scroll.addView(body);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            root.addView(body, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(root);
        insets(root);
    }

    /** Keep content out from under the status/nav bars. */
    static void insets(View view) {
        // Replaces the view's padding with the combined insets. Returning CONSUMED stops the
        // insets from reaching child views, so they must not pad for them again.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, in) -> {
            Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** True once the activity can no longer show UI. */
    protected boolean gone() {
        return isFinishing() || isDestroyed();
    }

    /** Clear {@code parent} and show one message (optionally retryable). */
    protected void state(LinearLayout parent, String message, Runnable retry) {
        // Everything already in the container is discarded. With a null retry only the message is
        // shown.
        parent.removeAllViews();
        TextView text = Ui.text(this, message, 14.5f, Ui.col(this, R.color.mcj_muted));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Ui.dp(this, 32), 0, Ui.dp(this, 14));
        parent.addView(text);
        if (retry != null) {
            Button again = Ui.primary(this, "Try again");
            again.setOnClickListener(v -> retry.run());
            parent.addView(again);
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

}
