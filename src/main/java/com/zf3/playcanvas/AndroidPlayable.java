/*
 * Shows an HTML playable in a WebView laid over the activity and passes the page's events to
 * native code. openInWebView builds the view off screen and loads the URL. The page reports
 * through the injected bridge, whose calls arrive in onJavascriptMessage and become native
 * notifications. showFullScreen then stretches the same layout params over the parent, and a
 * dismiss or click-through removes the view. Each view change is posted to the UI thread, and
 * openInWebView sets webView and layoutParams, so it must run before the other calls use them.
 */
package com.zf3.playcanvas;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zf.ServiceLocator;

public class AndroidPlayable {
    
    private WebView webView;
    private RelativeLayout.LayoutParams layoutParams;
    
    public AndroidPlayable() {}
    
    private native void notifyInstancePrepared();
    private native void notifyOnClickThrough();
    private native void notifyOnDismiss();
    
    public static boolean isSupportedOnThisDevice() {
        return true;
    }
    
    private static boolean isSameOrigin(String first, String second) {
        Uri a = Uri.parse(first);
        Uri b = Uri.parse(second);
        String scheme = a.getScheme();
        String host = a.getHost();
        return scheme != null && scheme.equalsIgnoreCase(b.getScheme())
            && (host == null ? b.getHost() == null : host.equalsIgnoreCase(b.getHost()))
            && a.getPort() == b.getPort();
    }
    
    public void disposeWebview() {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getInstance().getService(RelativeLayout.class).removeView(webView);
            }
        });
    }
    
    public void evaluateJavascript(final String javascript) {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });
    }
    
    /**
     * Called from the bridge, so native callbacks fire on the calling thread and only the view
     * removal is posted to the UI thread; other message strings are ignored.
     */
    public void onJavascriptMessage(String message) {
        if ("dismiss".equals(message)) {
            notifyOnDismiss();

            ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getInstance().getService(RelativeLayout.class).removeView(webView);
                }
            });
        }

        // A click-through also ends the playable: native code gets both notifications,
        // click-through first.
        if ("clickThrough".equals(message)) {
            notifyOnClickThrough();
            notifyOnDismiss();

            ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getInstance().getService(RelativeLayout.class).removeView(webView);
                }
            });
        }

        if ("readyToShow".equals(message)) {
            notifyInstancePrepared();
        }
    }
    
    public void openInWebView(final String playableUrl) {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ServiceLocator.getInstance().getActivity();

                webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                webView.loadUrl(playableUrl);

                // A 300x300 size with large negative margins keeps the view off screen while the
                // page loads and reports readiness.
                layoutParams = new RelativeLayout.LayoutParams(300, 300);
                ServiceLocator.getInstance().getService(RelativeLayout.class).addView(webView, layoutParams);
                // Rules added after addView still apply, because the parent holds this same params
                // object and reads it at the next layout.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.setMargins(-2000, -2000, 0, 0);

                webView.addJavascriptInterface(new PlayableJsBridge(AndroidPlayable.this), "zfInterface");

                // Keep navigation within the playable's own origin inside the WebView instead of handing it to a browser
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true in both cases stops the WebView from navigating on its
                        // own. Same-origin URLs are reloaded here and any other URL is dropped.
                        if (url != null && isSameOrigin(playableUrl, url)) {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
            }
        });
    }
    
    public void showFullScreen() {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With zero margins and all four parent-aligned rules, the view stretches to the
                // parent's edges in place of the 300x300 size; requestLayout applies the change.
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ServiceLocator.getInstance().getService(RelativeLayout.class).requestLayout();
            }
        });
    }
}
