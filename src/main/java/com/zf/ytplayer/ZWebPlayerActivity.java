/*
 * Full-screen activity that loads the webViewUrl extra into a JavaScript-enabled WebView and
 * exposes a ZWebPlayerInterface to page scripts as "Android". A static instance keeps one player
 * current: creating a new one finishes the previous one, and finishCurrent lets ZWebPlayer and the
 * interface close it from outside. Load errors notify native code and close the player, and the
 * back key reports a close before finishing.
 */
package com.zf.ytplayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldelix.ctr2.f2p.google.R;
import com.zf.ZActivities;

import com.zf3.core.ZLog;

public class ZWebPlayerActivity extends Activity {
	public final static Class activityClass = ZWebPlayerActivity.class;
	/**
	 * The current player, cleared by finishCurrent or by its own onDestroy.
	 */
	private static ZWebPlayerActivity instance;
	
	private WebView webView = null;
	private Runnable focusRunnable = null;
	private ZWebPlayerInterface jsInterface = null;
	
	
	private void setFullScreen() {
		ZActivities.makeFullScreen(this);
	}
	
	public static void finishCurrent() {
		if (instance != null)
			instance.finish();
		
		instance = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Finishes any older player before this one becomes current.
		if (instance != this) finishCurrent();
		instance = this;
		super.onCreate(savedInstanceState);
		
		// filling the layout
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, which runs later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFullScreen();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (visibility == 0 && focusRunnable != null) {
					focusRunnable.run();
				}
			}
		});
		
		jsInterface = new ZWebPlayerInterface();
		
		View view = View.inflate(this, R.layout.web_view, null);
		webView = view.findViewById(R.id.web_player);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
					WebResourceError error) {
				ZLog.debug("ZWebPLayerActivity", "error code2:" + error.getDescription());
				super.onReceivedError(view, request, error);
				// The newer onReceivedError fires for any failed resource, not only the main page,
				// so any such failure notifies native code and closes the player.
				ZWebPlayer.runInNativeThread(ZWebPlayerInterface::onConnectionError);
				ZWebPlayerActivity.finishCurrent();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		setContentView(view);
	
		String webViewUrl = this.getIntent().getStringExtra("webViewUrl");
		webView.addJavascriptInterface(jsInterface, "Android");
		webView.loadUrl(webViewUrl);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			// Blanking the page before destroy stops its scripts and media from running on.
			webView.loadUrl("about:blank");
			webView.destroy();
		}
		
		// Cleared only if still current, so a newer player registered in its onCreate is not lost.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Reports a close with the ended state, which already calls finishCurrent, before this
			// activity finishes itself.
			this.jsInterface.onBackPressed();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarding pause and resume lets the WebView suspend and restart its processing with the
		// activity.
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && focusRunnable != null) {
			focusRunnable.run();
		}
	}
	
}
