/*
 * Launches GoogleImaAdActivity for a player. It returns false if the static slot is occupied, the
 * player is null or no activity is registered. Otherwise it fills the slot, starts the activity
 * for result on the UI thread, and returns true before that activity has started.
 */
package com.ixvotix.ima.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.zf.ServiceLocator;

@SuppressWarnings("unused")
public class GoogleImaAdLauncher {
	public static final int PLAY_AD_REQUEST = 1;

	public static boolean playAd(final GoogleImaAdPlayer adPlayer) {

		final Activity mainActivity = ServiceLocator.getInstance().getActivity();

		if (GoogleImaAdActivity.isPlayerBusy() || adPlayer == null || mainActivity == null) {
			return false;
		}

		GoogleImaAdActivity.prepareVideoPlayer(adPlayer);
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                final Intent intent = new Intent().setClass(mainActivity, GoogleImaAdActivity.class);
                mainActivity.startActivityForResult(intent, PLAY_AD_REQUEST);
			}
		});

		return true;
	}
}
