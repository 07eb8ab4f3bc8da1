/*
 * Shows a GoogleImaAdPlayer in its own activity, with the player handed over through a static
 * slot. prepareVideoPlayer fills the slot only when it is empty. onCreate takes the player out of
 * the slot, makes its view the content and registers a callback that finishes the activity when
 * the ad ends or fails. Pause and resume are forwarded to the player, the back key and search are
 * swallowed, and onDestroy detaches the callback.
 */
package com.ixvotix.ima.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.zf3.core.ZLog;

@SuppressWarnings("unused")
public class GoogleImaAdActivity extends Activity {
	private static final String TAG = "GoogleImaAdActivity";

	/**
	 * This slot is non-null between prepareVideoPlayer and the next onCreate, and isPlayerBusy
	 * reports exactly that.
	 */
	private static GoogleImaAdPlayer m_globalAdPlayer;

	private GoogleImaAdPlayer m_localAdPlayer = null;

	private final GoogleImaPlayerListener m_listener = new GoogleImaPlayerListener();

	class GoogleImaPlayerListener implements VideoAdPlayer.VideoAdPlayerCallback {
		@Override
		public void onPlay() { }

		@Override
		public void onPause() { }

		@Override
		public void onResume() { }

		@Override
		public void onVolumeChanged(int percentage) { }

		@Override
		public void onEnded() {
			finish();
		}

		@Override
		public void onError() {
			finish();
		}
	}

	public static boolean isPlayerBusy() {
		return m_globalAdPlayer != null;
	}

	public static void prepareVideoPlayer(GoogleImaAdPlayer player) {
		if (!isPlayerBusy()) {
			m_globalAdPlayer = player;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_localAdPlayer = m_globalAdPlayer;
		// Emptying the slot here frees it for the next prepareVideoPlayer call.
		m_globalAdPlayer = null;

		// If the slot was empty at launch, no content view or callback is set.
		if (m_localAdPlayer != null) {
			setContentView(m_localAdPlayer.getAdView());
			m_localAdPlayer.addCallback(m_listener);
		}
	}

	@Override
	public void onPause() {
		if (m_localAdPlayer != null) {
			m_localAdPlayer.pauseAd();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (m_localAdPlayer != null) {
			m_localAdPlayer.resumeAd();
		}
	}

	@Override
	public void onDestroy() {
		ZLog.debug(TAG, "Destroying Google IMA ad activity...");
		if (m_localAdPlayer != null) {
			m_localAdPlayer.removeCallback(m_listener);
			m_localAdPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it cannot leave the ad while it plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() { }

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
