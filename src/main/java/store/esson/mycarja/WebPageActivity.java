package store.esson.mycarja;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/** A site page inside the app: Ui.site's title over a WebView on BuildConfig.SITE + path. */
public class WebPageActivity extends BaseActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        page(String.valueOf(getIntent().getStringExtra("title")), false);
        WebView web = new WebView(this);
        // The site's pages need scripts; the client keeps its own links in this view.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        body.addView(web, new LinearLayout.LayoutParams(-1, -1));
        web.loadUrl(BuildConfig.SITE + getIntent().getStringExtra("path"));
    }
}
