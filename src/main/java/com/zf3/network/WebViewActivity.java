/*
 * Activity whose whole content is a single WebView, created in onCreate and destroyed in
 * onDestroy. The page address and the script both come from the extras of the intent that started
 * it.
 */
package com.zf3.network;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web screen, started by AndroidNetworkManager.openInWebView: shows the page at the
 * "url" extra and, each time a page has loaded, runs the "embedJs" extra in it.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String embedJs = getIntent().getStringExtra("embedJs");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A null or empty script skips evaluation. Otherwise the script runs on every page
                // that finishes loading in this view, not only the first one.
                if (embedJs != null && !embedJs.isEmpty()) {
                    view.evaluateJavascript(embedJs, null);
                }
            }
        });
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Frees the view's resources before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
