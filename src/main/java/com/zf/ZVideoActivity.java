/*
 * Full-screen activity that plays a video packaged as a raw resource named by the launching
 * intent, and finishes when playback completes, on any touch or on Back. onCreate reads the extras
 * moviePath, mute and saveAspect and starts playback. onPrepared then applies muting and optional
 * aspect fitting once the media player knows the video size. Playback pauses in onPause and
 * restarts in onResume.
 */
package com.zf;

import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zaldelix.ctr2.f2p.google.R;

public class ZVideoActivity extends Activity
		implements
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener,
			View.OnTouchListener {

	private VideoView videoView;
	private boolean mute;
	private boolean saveAspect;

	private Runnable pendingAction = null;

	public static native void nativePlaybackFinished();

	private void enterFullScreen() {
		ZActivities.makeFullScreen(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView;

		// Window flags and the no-title feature are set before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		enterFullScreen();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == 0) {
							if (pendingAction != null)
								pendingAction.run();
						}
					}
				});

		contentView = View.inflate(this, R.layout.video_view, null);

		videoView = contentView.findViewById(R.id.video_player);
		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
		videoView.requestFocus();
		setContentView(contentView);

		mute= getIntent().getBooleanExtra("mute", false);
		saveAspect = getIntent().getBooleanExtra("saveAspect", false);
	
		String path = getIntent().getStringExtra("moviePath");
		String pathNoExtension = path.substring(0, path.lastIndexOf('.'));
		Uri uri = Uri
				.parse("android.resource://" + getPackageName() + "/raw/" + pathNoExtension);
		videoView.setVideoURI(uri);
		videoView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (this.mute)
			mp.setVolume(0.0f, 0.0F);
		if (saveAspect) {
			// Fits the video inside the screen while keeping its ratio. On a 1920x1080 screen
			// (1.78), a 4:3 video (1.33) is the narrower one, so height stays 1080 and width
			// becomes 1.333 * 1080 = 1440.
			float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);

			int width = size.x;
			int height = size.y;
			float screenProportion = (float) width / (float) height;

			ViewGroup.LayoutParams lp = videoView.getLayoutParams();

			if (videoProportion > screenProportion) {
				lp.width = width;
				lp.height = (int) ((float) width / videoProportion);
			} else {
				lp.width = (int) (videoProportion * (float) height);
				lp.height = height;
			}
			videoView.setLayoutParams(lp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		videoView.start();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Any touch event, even the first down event, ends playback; returning true consumes it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && pendingAction != null) {
			pendingAction.run();
		}
	}

}
