/*
 * Bridge that page scripts call through the "Android" object. Closing the player, or reaching the
 * ended state, finishes the player activity, and each event is passed to native code on the native
 * thread.
 */
package com.zf.ytplayer;

import android.webkit.JavascriptInterface;

public class ZWebPlayerInterface {
	private static final int WEB_PLAYER_STATE_ENDED = 0;
	
	/**
	 * The back key reports the same close event as the page, with the ended state.
	 */
	public void onBackPressed() {
		onPlayerClose(WEB_PLAYER_STATE_ENDED);
	}

	@JavascriptInterface
	public void onPlayerClose(int state) {
		ZWebPlayerActivity.finishCurrent();
		ZWebPlayer.runInNativeThread(new Runnable() {
			@Override
			public void run() {
				onClosed();
			}
		});
	}

	@JavascriptInterface
	public void onPlayerStateChange(final int state) {
		// State 0 finishes the player and is still forwarded to onStateChanged.
		if (state == WEB_PLAYER_STATE_ENDED) {
			ZWebPlayerActivity.finishCurrent();
		}
		ZWebPlayer.runInNativeThread(new Runnable() {
			@Override
			public void run() {
				onStateChanged(state);
			}
		});
	}

	public static native void onClosed();
	public static native void onStateChanged(int state);
	public static native void onOpenYoutube();
	public static native void onConnectionError();
}
