/*
 * Implements the IMA VideoAdPlayer interface with a VideoView inside a full-size RelativeLayout,
 * which GoogleImaAdActivity uses as its content. The SDK drives loading, playing, pausing,
 * resuming and stopping. Completion and error events from the media player are passed to every
 * registered callback, which is how the activity learns to finish. pauseAd saves the playback
 * position and resumeAd seeks back to it before restarting.
 */
package com.ixvotix.ima.interstitial;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GoogleImaAdPlayer implements VideoAdPlayer {
	private static final String TAG = "GoogleImaAdPlayer";

	private final ZAdContext m_context;
	private final VideoView m_player;
	private final RelativeLayout m_containerView;
	private final List<GoogleImaAdPlayer.VideoAdPlayerCallback> m_listeners = new ArrayList<GoogleImaAdPlayer.VideoAdPlayerCallback>();

	/**
	 * Playback position in milliseconds saved by pauseAd. It starts at 0, so a resume without an
	 * earlier pause seeks to the beginning.
	 */
	private int m_savedPlayerPosition = 0;

	public GoogleImaAdPlayer(ZAdContext context) {
		m_context = context;

		Activity activity = ServiceLocator.getInstance().getActivity();

		m_player = new VideoView(activity);
		m_player.setLayoutParams(playerViewLayoutParams());

		m_containerView = new RelativeLayout(activity);
		m_containerView.setLayoutParams(adViewLayoutParams());
		m_containerView.addView(m_player);

		m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The media player is reset and re-attached to the view's surface holder. The
				// container is then detached from its parent before the callbacks run, leaving it
				// free to be set as content again.
				mp.reset();
				mp.setDisplay(m_player.getHolder());

				if (m_containerView != null && m_containerView.getParent() != null && m_containerView.getParent() instanceof ViewGroup) {
					((ViewGroup) m_containerView.getParent()).removeView(m_containerView);}

				for (GoogleImaAdPlayer.VideoAdPlayerCallback callback : m_listeners) {
					callback.onEnded();
				}
			}
		});

		m_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				for (GoogleImaAdPlayer.VideoAdPlayerCallback callback : m_listeners) {
					callback.onError();
				}
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and no completion callback follows.
				return true;
			}
		});
	}

	protected RelativeLayout.LayoutParams adViewLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	protected RelativeLayout.LayoutParams playerViewLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	public ViewGroup getAdView() {
		return m_containerView;
	}

	@Override
	public void playAd() {
		m_player.start();
	}

	@Override
	public void loadAd(String url) {
		ZLog.error(TAG, "Loading ad (url: '" + url + "')...");
		m_player.setVideoPath(url);
	}

	@Override
	public void stopAd() {
		m_player.stopPlayback();
	}

	@Override
	public void pauseAd() {
		m_savedPlayerPosition = m_player.getCurrentPosition();
		m_player.pause();
	}

	@Override
	public void resumeAd() {
		m_player.seekTo(m_savedPlayerPosition);
		m_player.start();
	}

	@Override
	public void addCallback(GoogleImaAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
		// Duplicates are allowed: a callback added twice is called twice per event, and each
		// removeCallback removes one occurrence.
		m_listeners.add(videoAdPlayerCallback);
	}

	@Override
	public void removeCallback(GoogleImaAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
		m_listeners.remove(videoAdPlayerCallback);
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		// VideoView reports a duration of zero or below until the media is prepared. Example: 5000
		// ms into a 30000 ms ad, this returns a progress update of (5000, 30000).
		if (m_player.getDuration() <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(
			m_player.getCurrentPosition(),
			m_player.getDuration()
		);
	}
}
