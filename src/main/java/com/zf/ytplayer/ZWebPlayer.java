/*
 * Launches ZWebPlayerActivity for a web URL and routes callbacks onto the native thread. The
 * activity passed to the constructor is stored statically. It launches the player, and cast to
 * ZActivity, its view's queueEvent runs native callbacks. runInNativeThread drops the runnable
 * when that activity or view is missing.
 */
package com.zf.ytplayer;

import android.app.Activity;
import android.content.Intent;

import com.zf.ZActivity;

public class ZWebPlayer {
	
	public static final int PLAY_VIDEO_REQUEST = 1;
	
	private static Activity context = null;
	public ZWebPlayer (Activity activity) {
		context = activity;
	}
	
	static Activity getContext() {
		return context;
	}
	
	public static void runInNativeThread(Runnable runnable) {
		ZActivity ctx = (ZActivity) ZWebPlayer.context;
		if (ctx == null || ctx.view == null) return;
		ctx.view.queueEvent(runnable);
	}
	
	public void playVideo(final String url) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(getContext(), ZWebPlayerActivity.activityClass);
				intent.putExtra("webViewUrl", url);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The result returns to the stored activity under PLAY_VIDEO_REQUEST.
				getContext().startActivityForResult(intent, PLAY_VIDEO_REQUEST);
			}
		});
	}
	
	public void stopVideo() {
		ZWebPlayerActivity.finishCurrent();
	}
}
