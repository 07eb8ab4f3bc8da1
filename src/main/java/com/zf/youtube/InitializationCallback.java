/*
 * Singleton listener that hands the thumbnail view's initialization result to whichever ZYoutube
 * last called setYoutube, and only logs failures. ZYoutube's constructor registers itself before
 * it calls initialize, so the target is set before initialization starts.
 */
package com.zf.youtube;

import youtubeapi.PlayServicesStatus;
import youtubeapi.ThumbnailLoader;
import youtubeapi.ThumbnailView;
import com.zf3.core.ZLog;

class InitializationCallback implements ThumbnailView.OnInitializedListener  {
	private ZYoutube youtube;
	private static InitializationCallback instance = null;

	@Override
	public void onInitializationFailure(ThumbnailView thumbnailView, PlayServicesStatus status) {
		ZLog.debug(ZYoutube.TAG, "ERROR: " + status);
	}

	@Override
	public void onInitializationSuccess(ThumbnailView thumbnailView,
			ThumbnailLoader loader) {
		// With no ZYoutube registered, the success is dropped and the loader is never handed on.
		if (youtube == null) return;
		youtube.onInitializationSuccess(thumbnailView, loader);
	}
	
	private InitializationCallback() {}

	public static InitializationCallback getInstance() {
		if (instance == null)
			instance = new InitializationCallback();

		return instance;
	}

	public void setYoutube(ZYoutube youtube) {
		this.youtube = youtube;
	}
}
