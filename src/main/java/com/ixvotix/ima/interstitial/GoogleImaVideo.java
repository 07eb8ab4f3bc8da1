/*
 * Presents an IMA video ad as an interstitial using an AdsManager and a GoogleImaAdPlayer. show
 * checks connectivity, validity and that the ad is not already on screen, then on the UI thread
 * launches the player activity, subscribes to the manager's events and starts it. SDK events drive
 * the base interstitial lifecycle: content pause means the ad will show, COMPLETED records
 * completion, content resume means it closed, a click is reported as pressed, and errors become
 * show errors. Closing or failing destroys the manager and drops the player, so isValid turns
 * false and the instance can be shown only once. The native methods report each step to native
 * code.
 */
package com.ixvotix.ima.interstitial;

import android.opengl.GLSurfaceView;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

@SuppressWarnings("unused")
public class GoogleImaVideo extends AndroidInterstitial implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {
	private static final String TAG = "GoogleImaVideo";

	private GoogleImaAdPlayer m_adPlayer = null;
	private AdsManager m_adsManager = null;

	private final ZAdContext m_context;
	/**
	 * Cleared by invalidate and by a show error. isValid also needs both the manager and the
	 * player to be present.
	 */
	private boolean m_isValid = true;
	/**
	 * Set only when the SDK requests a content pause, and cleared on close or error.
	 */
	private boolean m_beingDisplayed = false;
	/**
	 * Set by the COMPLETED event and passed on when the ad closes.
	 */
	private boolean m_completed = false;

	public GoogleImaVideo(ZAdContext context, GoogleImaAdPlayer adPlayer, AdsManager adsManager) {
		super(ServiceLocator.getInstance().get(GLSurfaceView.class));

		m_context = context;
		m_adPlayer = adPlayer;
		m_adsManager = adsManager;
	}

	public void invalidate() {
		m_isValid = false;
	}

	public boolean isValid() {
		// Example: after a close the manager is null, so this returns false even though m_isValid
		// is still true.
		return m_isValid && m_adsManager != null && m_adPlayer != null;
	}

	public boolean show() {
		// Make sure that we have an internet connection.
		if (!m_context.hasInternetConnection()) {
			ZLog.warning(TAG, "Tried to show video, but there is no internet connection.");
			return false;
		}

		if (!isValid()) {
			ZLog.warning(TAG, "Tried to show video, but it is no longer valid.");
			return false;
		}

		if (m_beingDisplayed) {
			ZLog.warning(TAG, "Tried to show video, but it is being displayed right now.");
			return false;
		}

		ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the launcher refuses because its slot is busy or no activity is
					// registered, the show-error path invalidates and destroys this ad.
					if (!GoogleImaAdLauncher.playAd(m_adPlayer)) {
						ZLog.warning(TAG, "Player is not ready to show video.");
						onInterstitialShowError();
					} else {
						ZLog.error(TAG, "Showing video...");
						// Listeners are added before start so that the events start produces reach
						// this object.
						m_adsManager.addAdErrorListener(GoogleImaVideo.this);
						m_adsManager.addAdEventListener(GoogleImaVideo.this);
						m_adsManager.start();
					}
				} catch (Exception e) {
					onInterstitialShowError();
					e.printStackTrace();
				}
			}
		});
		// True only means the show was queued; later failures arrive through
		// onInterstitialShowError.
		return true;
	}

	@Override
	protected void onInterstitialWillShow() {
		m_beingDisplayed = true;
		super.onInterstitialWillShow();
	}

	@Override
	protected void onInterstitialClosed(boolean completed) {
		m_beingDisplayed = false;
		// The manager is released before the base class is told the ad closed.
		destroyInterstitial();
		super.onInterstitialClosed(completed);
	}

	@Override
	protected void onInterstitialShowError() {
		m_isValid = false;
		m_beingDisplayed = false;
		destroyInterstitial();
		super.onInterstitialShowError();
	}

	private void destroyInterstitial() {
		if (m_adsManager != null) {
			m_adsManager.destroy();
			m_adsManager = null;
		}

		m_adPlayer = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Destroys the manager if the object is collected without ever being closed.
		destroyInterstitial();
		super.finalize();
	}

	// AdErrorListener

	@Override
	public void onAdError(AdErrorEvent adErrorEvent) {
		ZLog.error(TAG, "Got ad error: " + adErrorEvent.getError().toString() + ".");
		onInterstitialShowError();
	}

	// AdEventListener

    @Override
    public void onAdEvent(AdEvent adEvent) {
		ZLog.error(TAG, "Got ad event: " + adEvent.getType().toString() + ".");
        switch (adEvent.getType()) {
            case CONTENT_PAUSE_REQUESTED: // Fired by the SDK prior to the ad playing
				ZLog.error(TAG, "Video ad should be shown shortly...");
				onInterstitialWillShow();
                break;

			case CONTENT_RESUME_REQUESTED: // Fired by the SDK after the last ad has completed or was skipped
				ZLog.error(TAG, "Video ad was finished.");
				onInterstitialClosed(m_completed);
				break;

			// This only records completion. For example, COMPLETED followed by
			// CONTENT_RESUME_REQUESTED closes with true, while CONTENT_RESUME_REQUESTED alone
			// closes with false.
			case COMPLETED:
				m_completed = true;
				break;

			case CLICKED:
				onInterstitialPressed();
				break;

			default:
                break;
        }
	}

	@Override
	protected native void notifyInterstitialError();

	@Override
	protected native void notifyInterstitialWasClosed(boolean completed);

	@Override
	protected native void notifyInterstitialWasPressed();

	@Override
	protected native void notifyInterstitialWillBeShown();
}
