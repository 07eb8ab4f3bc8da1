/*
 * Shows a video thumbnail with a play-button overlay at a given position inside a parent
 * RelativeLayout, starts video playback, and reports outcomes to native code. showThumbnail
 * records the video and episode, asks the loader for the image and builds hidden views on the UI
 * thread. The loader arrives through onInitializationSuccess, and its callback reveals the views
 * and calls nativeThumbnailLoaded once the image is ready. Tapping the thumbnail opens the video
 * and reports the episode, and hideThumbnail removes the views. View work goes through
 * runOnUiThread, while native callbacks go through ZView.queueEvent.
 */
package com.zf.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldelix.ctr2.f2p.google.R;
import com.zf.ActivityResultListener;
import com.zf.ZView;

import youtubeapi.PlayServicesStatus;
import youtubeapi.PlayServicesUtil;
import youtubeapi.ThumbnailLoader;
import youtubeapi.ThumbnailView;
import youtubeapi.YouTubeIntents;
import youtubeapi.YouTubeStandalone;
import util.Base64Util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZYoutube implements ActivityResultListener {
	protected static final String TAG = "ZYoutube";
	protected static final String DEVELOPER_KEY = "";
	protected static final int RECOVERY_DIALOG_REQUEST = 80563;
	protected static final int PLAYER_REQUEST_CODE = 1000;
	
	protected Activity activity;
	protected ZView view;
	protected ThumbnailView thumb = null;
	protected ImageView playButton = null;
	protected ThumbnailLoader loader = null;
	protected String videoID = null;
	protected int episode = -1;
	/**
	 * Flipped on the caller's thread by showThumbnail and hideThumbnail, so repeated showThumbnail
	 * calls without a hide queue only one attach; indexOfView is the UI-thread counterpart.
	 */
	protected boolean attached = false;
	/**
	 * Index of the holder layout among the parent's children, or -1 when nothing is attached; it
	 * is read and written only inside UI-thread runnables.
	 */
	protected int indexOfView = -1;
	/**
	 * Time in ms of the latest showThumbnail request, or -1 before any; the reveal delay is
	 * measured from it.
	 */
	protected long showThumbnailRequestAt = -1;
	/**
	 * Static, so all instances share one thread for the delayed reveal tasks.
	 */
	protected static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	protected RelativeLayout parent;

	/**
	 * Uses the YouTube intents API when Play Services report success, otherwise a plain
	 * ACTION_VIEW intent for the watch URL.
	 */
	public static Intent createIntent(Activity ctx, String videoID) {
		if (isYouTubeApiAvailable(ctx))
			return YouTubeIntents.createPlayVideoIntent(ctx, Base64Util.decode("QUl6YVN5QUZFQkpVUnBwdWE3ZllTY2Ezc1k4WExmazZya0R5SV9r"), videoID, 0, true, false);
		else 
			return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
	}
	
	public static boolean isYouTubeApiAvailable(Activity ctx) {
		return (PlayServicesUtil.getStatus(ctx) == PlayServicesStatus.SUCCESS);
	}
	
	public boolean canUseStandalonePlayer() {
		return YouTubeStandalone.isAvailable(activity);
	}

	public ZYoutube(final Activity context, final ZView zView, RelativeLayout parent) {
		activity = context;
		view = zView;
		this.parent = parent;
		
		InitializationCallback.getInstance().setYoutube(this);
		thumb = new ThumbnailView(context);
		// The loader only reaches this object through the shared callback; until then loader stays
		// null and showThumbnail cannot start a load.
		thumb.initialize(Base64Util.decode("QUl6YVN5QUZFQkpVUnBwdWE3ZllTY2Ezc1k4WExmazZya0R5SV9r"), InitializationCallback.getInstance());
		
		playButton = new ImageView(context);
		playButton.setImageResource(R.drawable.play_button);
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read once into a local; if no video has been shown yet, a tap does nothing.
				String video = videoID;
				if (video == null) return;
				context.startActivity(createIntent(context, video));
				// The episode is reported when the player is launched, not when playback ends, and
				// the value used is whatever episode is current when the queued event runs.
				zView.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeEpisodeWatched(episode);
					}
				});
			}
		});
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result triggers the start-then-finish callbacks; any other result for
		// this request code is consumed without notifying native code.
		if (requestCode == PLAYER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnStart();
						nativeOnFinish();
					}
				});
			}
			
			return true;
		}
		
		return false;
	}

	public void onInitializationSuccess(ThumbnailView thumbnailView,
			ThumbnailLoader loader) {
		this.loader = loader;
		loader.setOnThumbnailLoadedListener(new ThumbnailLoader.OnThumbnailLoadedListener() {
			@Override
			public void onThumbnailLoaded(
					ThumbnailView thumbnailView, String videoID) {
				// Keeps the thumbnail hidden until at least 300 ms after showThumbnail: loaded 120
				// ms after the request gives a 180 ms delay, while loaded 450 ms after gives -150,
				// clamped to 0.
				long afterMs = 300 - (System.currentTimeMillis() - showThumbnailRequestAt);
				if (afterMs < 0)
					afterMs = 0;
				
				scheduledExecutor.schedule(new Runnable() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								thumb.setVisibility(View.VISIBLE);
								playButton.setVisibility(View.VISIBLE);
							}
						});
						
						// Queued from the executor thread, so the native notice does not wait for
						// the UI runnable to run.
						view.queueEvent(new Runnable() {
							@Override
							public void run() {
								nativeThumbnailLoaded(true);
							}
						});
					}
				}, afterMs, TimeUnit.MILLISECONDS);
			}
			
			@Override
			public void onThumbnailError(
					ThumbnailView thumbnailView, ThumbnailLoader.ErrorReason reason) {
				// On error the views stay GONE and native code only learns that loading failed.
				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeThumbnailLoaded(false);
					}
				});
			}
		});
	}

	public void playVideo(String videoID) {
		final Intent intent;
		// Both branches start with PLAYER_REQUEST_CODE, so onActivityResult handles the result of
		// either player the same way.
		if (canUseStandalonePlayer())
			intent = YouTubeStandalone.createPlayerIntent(activity, videoID, true, true);
		else
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, PLAYER_REQUEST_CODE);
			}
		});
	}

	public void showThumbnail(final int x, final int y, final int width,
			final int height, final String videoID, int episode) {
		// Without Play Services, native code is told the load failed, and nothing is stored or
		// attached.
		if (!isYouTubeApiAvailable(activity)) {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeThumbnailLoaded(false);
				}
			});
			
			return;
		}
		
		this.videoID = videoID;
		this.episode = episode;
		showThumbnailRequestAt = System.currentTimeMillis();
		// If the loader has not arrived yet, no load starts here; the views still attach but stay
		// hidden.
		if (loader != null)
			loader.load(videoID);

		// Later calls only switch the video; position and size from the first call stay until
		// hideThumbnail.
		if (attached) return;
		attached = true;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips building a second holder while one is still recorded as attached.
				if (indexOfView != -1) return;
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ABOVE, -1);
				// Aligning to the parent's top-left edges and then adding the margins places the
				// holder at (x, y).
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.alignWithParent = true;
				params.leftMargin = x;
				params.topMargin = y;
				RelativeLayout viewsHolder = new RelativeLayout(activity);
				parent.addView(viewsHolder, params);
				indexOfView = parent.indexOfChild(viewsHolder);
				
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
				viewsHolder.addView(thumb, imageParams);
				
				// A fixed id lets the play button's rules refer to the thumbnail; aligning all
				// four edges makes the button cover the thumbnail's bounds.
				thumb.setId(200241);
				// Both views start GONE and become visible only in the thumbnail-loaded callback.
				thumb.setVisibility(View.GONE);
				thumb.setScaleType(ImageView.ScaleType.FIT_XY);
				thumb.setMinimumHeight(height);
				thumb.setMinimumWidth(width);
				
				RelativeLayout.LayoutParams playBtnParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				playBtnParams.addRule(RelativeLayout.ALIGN_LEFT, thumb.getId());
				playBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, thumb.getId());
				playBtnParams.addRule(RelativeLayout.ALIGN_TOP, thumb.getId());
				playBtnParams.addRule(RelativeLayout.ALIGN_BOTTOM, thumb.getId());
				viewsHolder.addView(playButton, playBtnParams);
				
				playButton.setVisibility(View.GONE);
			}
		});
	}
	
	public void hideThumbnail() {
		if (!attached) return;
		attached = false;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (indexOfView == -1) return;
				
				// The holder is found by its recorded index, so the parent's earlier children must
				// not change while it is attached.
				ViewGroup viewsHolder = (ViewGroup) parent.getChildAt(indexOfView);
				viewsHolder.removeAllViews();
				
				parent.removeViewAt(indexOfView);
				indexOfView = -1;
			}
		});
	}
	
	protected native void nativeThumbnailLoaded(boolean isOk);
	protected native void nativeOnStart();
	protected native void nativeOnFinish();
	protected native void nativeEpisodeWatched(int episode);
}
