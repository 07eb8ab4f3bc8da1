/*
 * Loads one DFP banner at a time and hands the loaded view to the native side wrapped in a
 * DfpRegularBanner. request hops to the ad thread. internalRequest builds the request with
 * location, the COPPA flag and custom targeting, creates the view there, then sets this provider
 * as its listener and loads it on the UI thread. SDK callbacks route into onRequestSucceeded or
 * onRequestFailed, which report to native code on the game thread. m_requestIsActive is the shared
 * guard: it is set at the start of a request and cleared on handoff, failure or cancel, and
 * callbacks that arrive while it is clear only reset state.
 */
package com.ixvotix.dfp.regularbanner;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpUtils;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

import java.util.Map;

@SuppressWarnings("unused")
public class DfpRegularBannerProvider extends AdListener {
	private static final String TAG = "DfpBannerPrv(Java)";
	/**
	 * Reported through nativeOnFailed for a user cancel and when the banner object cannot be
	 * constructed.
	 */
	private static final int CUSTOM_ERROR_CODE = -1;

	private final ZAdContext m_context;
	/**
	 * Volatile because it is written and read from the ad thread, UI-thread SDK callbacks and the
	 * game thread.
	 */
	private volatile boolean m_requestIsActive = false;

	private PublisherAdView m_view;

	private String m_unitID;

	private DfpRegularBannerProvider(ZAdContext context, String unitID) {
		m_context = context;
		m_unitID = unitID;
	}

	/**
	 * Creates a DFP regular banner provider that uses the tablet ad unit ID
	 * on tablets and the phone ad unit ID otherwise. Returns null if no
	 * ZAdContext is available.
	 */
	public static DfpRegularBannerProvider create(String phoneUnitID, String tabletUnitID) {
		ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
		if (context != null) {
			// For example, on a tablet the tabletUnitID is stored and phoneUnitID is ignored.
			return new DfpRegularBannerProvider(context, context.isTablet() ? tabletUnitID : phoneUnitID);
		} else {
			return null;
		}
	}

	public void request() {
		m_context.runOnAdThread(new Runnable() {
			@Override
			public void run() {
				internalRequest();
			}
		});
	}

	public void internalRequest() {
		// A request made while one is outstanding is dropped, not queued.
		if (m_requestIsActive) {
			return;
		}
		m_requestIsActive = true;

		ZLog.error(TAG, "make request");

		// Build ad request.
		final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

		// Set request location, if possible.
		if (m_context.isLocationAllowed()) {
			Location location = m_context.getCurrentGeoLocation();
			if (location != null) {
				adRequestBuilder.setLocation(location);
			}
		}

		// Add parameters specified by ZAdContext, if any.
		adRequestBuilder.tagForChildDirectedTreatment(m_context.isCoppaRestricted());
		Map<String, String> params = m_context.getTargetParametersOnGlThread();
		// Every map entry becomes one custom targeting key; an empty map adds none.
		for (Map.Entry<String, String> param : params.entrySet()) {
			adRequestBuilder.addCustomTargeting(param.getKey(), param.getValue());
		}

		m_view = new PublisherAdView(ServiceLocator.getInstance().getActivity());
		m_view.setAdSizes(getBannerSize());
		m_view.setAdUnitId(m_unitID);

		ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is set before loadAd so that this load's callbacks reach this
				// provider.
				m_view.setAdListener(DfpRegularBannerProvider.this);
				m_view.loadAd(adRequestBuilder.build());
			}
		});
	}

	public void cancel() {
		// Cancelling an active request goes through the failure path, so native code receives -1
		// and "Request cancelled by user". With no active request, any leftover view is destroyed
		// silently.
		if (m_requestIsActive) {
			onRequestFailed(CUSTOM_ERROR_CODE, "Request cancelled by user");
		} else {
			destroyAndCleanUp();
		}
	}

	/**
	 * Returns the most appropriate banner ad size to use for the given screen width.
	 */
	private AdSize getBannerSize() {
		// Example: a tablet 800 dip wide gets LEADERBOARD (728 wide), a 600 dip tablet gets
		// FULL_BANNER, and phones always get BANNER whatever their width.
		int screenWidth = m_context.getScreenWidthInDip();

		if (m_context.isTablet()) {
			if (screenWidth >= AdSize.LEADERBOARD.getWidth()) {
				return AdSize.LEADERBOARD;
			} else {
				return AdSize.FULL_BANNER;
			}
		} else {
			return AdSize.BANNER;
		}
	}

	private void onRequestSucceeded() {
		if (m_view == null) {
			return;
		}

		// Without a GameThreadRunner the success is only logged and never delivered to native
		// code.
		GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);

		if (threadManager == null) {
			ZLog.info(TAG, "Thread manager is no set.");
			return;
		}

		threadManager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				final DfpRegularBanner banner;
				if (m_view == null) return; // cancelled after the load; the cancel was reported
				try {
					// The banner takes over the view, so cleanUp only clears the field and does
					// not destroy it. If the constructor throws, m_view is still set, and the
					// failure path destroys it and reports -1.
					banner = new DfpRegularBanner(m_context, m_view);
					cleanUp();
					nativeOnSuccess(banner);
				} catch (Exception e) {
					onRequestFailed(CUSTOM_ERROR_CODE, "Cannot create ad object.");
					e.printStackTrace();
				}
			}
		});
	}

	private void onRequestFailed(final int errorCode, final String errorReason) {
		// The view is destroyed on the calling thread before the failure is queued to the game
		// thread.
		destroyAndCleanUp();

		GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);

		if (threadManager == null) {
			ZLog.info(TAG, "Thread manager is no set.");
			return;
		}

		threadManager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				nativeOnFailed(errorCode, errorReason);
			}
		});
	}

	private void destroyAndCleanUp() {
		if (m_view != null) {
			// The listener is detached first so that the destroyed view cannot call back into this
			// provider.
			m_view.setAdListener(null);
			m_view.destroy();
		}
		cleanUp();
	}

	private void cleanUp() {
		m_requestIsActive = false;
		m_view = null;
	}

	native void nativeOnSuccess(DfpRegularBanner ad);

	native void nativeOnFailed(int errorCode, String errorReason);

	@Override
	public void onAdLoaded() {
		ZLog.error(TAG,"request succeeded");
		// A load finishing after a cancel finds the flag cleared and only resets state, so nothing
		// reaches native code twice.
		if (m_requestIsActive) {
			onRequestSucceeded();
		} else {
			cleanUp();
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		ZLog.error(TAG,"Failed to receive a banner" + " [id=" + m_unitID + "]:");

		ZLog.error(TAG,"----> errorCode:    " + errorCode);
		ZLog.error(TAG,"----> errorReason:  " + DfpUtils.errorReasonText(errorCode));

		if (m_requestIsActive) {
			onRequestFailed(errorCode, DfpUtils.errorReasonText(errorCode));
		} else {
			cleanUp();
		}
	}

	@Override
	public void onAdOpened() { }

	@Override
	public void onAdClosed() { }

	@Override
	public void onAdLeftApplication() { }
}
