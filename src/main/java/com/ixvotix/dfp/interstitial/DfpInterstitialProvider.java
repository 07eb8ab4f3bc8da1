/*
 * Loads one DFP interstitial at a time for a unit id chosen by device type. request moves work to
 * the ad thread, where internalRequest refuses overlapping requests, creates a
 * PublisherInterstitialAd with its own listener, builds a request with location, child-directed
 * tag and custom targeting, and posts loadAd to the UI thread. On success the listener wraps the
 * ad in a DfpInterstitial, clears state and posts the native success callback to the game thread.
 * On failure it detaches the listener, clears state and posts the native failure callback.
 * m_requestIsActive and m_dfpInterstitialAd are touched from the ad, UI and listener threads, and
 * the UI task rechecks the ad field so a request cleared in the meantime never loads.
 */
package com.ixvotix.dfp.interstitial;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpUtils;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

import java.util.Map;

/**
 * Provider of interstitials for Dfp.
 */
public class DfpInterstitialProvider {

    /**
     * Inner class for the ad loader listener.
     */
    private class DfpInterstitialListenerImpl extends AdListener {

        @Override
        public void onAdLoaded() {
            ZLog.error(TAG, "Interstitial has been fetched successfully [id=" + m_unitId + "]:");
            onInterstitialRequestSucceeded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            ZLog.error(TAG, "Failed to receive an interstitial [id=" + m_unitId + "]:");
            ZLog.error(TAG, "----> errorCode:   " + errorCode);
            ZLog.error(TAG, "----> errorReason: " + DfpUtils.errorReasonText(errorCode));
            onInterstitialRequestFailed();
        }

        @Override
        public void onAdOpened() {}

        @Override
        public void onAdClosed() {}

        @Override
        public void onAdLeftApplication() {}
    }

    /**
     * Log tag shared by the provider and its listener.
     */
    protected static final String TAG = "DfpInterstitialPrv";

    /**
     * Fixed at construction by create's phone or tablet choice.
     */
    protected final String m_unitId;
    protected final ZAdContext m_context;

    /**
     * The ad being loaded; null whenever no request is in flight, because cleanUp resets it.
     */
    protected PublisherInterstitialAd m_dfpInterstitialAd = null;

    /**
     * Volatile flag, true from internalRequest until cleanUp. While it is true a second request is
     * refused and a success callback is accepted.
     */
    protected volatile boolean m_requestIsActive = false;

    protected DfpInterstitialProvider(ZAdContext context, String unitId) {
        // Save vars
        m_unitId = unitId;
        m_context = context;
    }

    /**
     * On a tablet the second argument becomes the unit id, otherwise the first. The method returns
     * null when no ZAdContext is registered.
     */
    public static DfpInterstitialProvider create(String adUnitIdForPhone, String adUnitIdForTablet) {
        ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
        return (context != null) ? new DfpInterstitialProvider(context, (context.isTablet())
                                                                        ? adUnitIdForTablet
                                                                        : adUnitIdForPhone) : null;
    }


    public void request() {
        // All request setup runs on the ad thread, which is why internalRequest itself needs no
        // locking.
        m_context.runOnAdThread(new Runnable() {
            public void run() {
                internalRequest();
            }
        });
    }

    /**
     * Non-thread-safe internal request method.
     * For internal use only.
     */
    private void internalRequest() {

        // Are we already waiting for the request response?
        if (m_requestIsActive) {
            // A duplicate request is ignored, and the request already in flight carries on
            // unchanged.
            ZLog.warning(TAG, "Tried to request new interstitial [id=" + m_unitId + "], but it already being requested.");
            return;
        }

        // Mark the request
        m_requestIsActive = true;

        // Instantiate an interstitial
        m_dfpInterstitialAd = new PublisherInterstitialAd(ServiceLocator.getInstance().getActivity());
        m_dfpInterstitialAd.setAdUnitId(m_unitId);
        // Each request gets a fresh listener bound to this provider, and destroyAndCleanUp
        // detaches it later.
        m_dfpInterstitialAd.setAdListener(new DfpInterstitialListenerImpl());

        // Request new interstitial
        try {
            // Any exception from here on, including one from reading targeting parameters, falls
            // into the catch and becomes a failed request.
            final Map<String, String> targetingParams = m_context.getTargetParametersOnGlThread();
            ZLog.error(TAG, "Requesting new interstitial [id=" + m_unitId + "]:\n" +
                        "----> target params: " + targetingParams.toString());
            final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

            // Set geo-location
            if (m_context.isLocationAllowed()) {
                // Location is added only when it is allowed and the context can actually supply
                // one.
                Location location = m_context.getCurrentGeoLocation();
                if (location != null) {
                    adRequestBuilder.setLocation(location);
                }
            }

            // Tags
            adRequestBuilder.tagForChildDirectedTreatment(m_context.isCoppaRestricted());

            // Custom targeting
            for (Map.Entry<String, String> entry : targetingParams.entrySet()) {
                // Every targeting entry is passed to DFP unchanged as a custom targeting key and
                // value.
                adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
            }

            // Execute request
            GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
            if (threadManager == null) {
                ZLog.info(TAG, "Thread manager is not set.");
                // A missing runner is treated as a failure, which clears the flag so a later
                // request can run.
                onInterstitialRequestFailed();
                return;
            }
            threadManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Start if not being cancelled
                    if (m_dfpInterstitialAd != null) {
                        // The field is read at run time, so a cancel or failure that cleared it
                        // before this task runs skips loadAd; the request is built on the UI
                        // thread.
                        m_dfpInterstitialAd.loadAd(adRequestBuilder.build());
                    }
                }
            });
        }
        catch (Exception e) {
            // In case of an error emulate failed request to cleanup and rearm
            e.printStackTrace();
            // Routes through the normal failure path so the state is cleared and native code hears
            // of the failure.
            onInterstitialRequestFailed();
        }
    }

    public void cancel() {
        if (m_requestIsActive) {
            // While a request is active, cancel looks like a failure and notifies native code;
            // when idle it only clears state, and nothing is reported.
            onInterstitialRequestFailed();
        } else {
            destroyAndCleanUp();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Callback when request has failed.
     */
    protected void onInterstitialRequestFailed() {
        // Cleanup
        destroyAndCleanUp();

        // Handle internally
        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        // State has already been cleared here, so with no runner the request ends with no failure
        // notification.
        if (threadManager == null) {
            ZLog.info(TAG, "Thread manager is not set.");
            return;
        }
        // Native code is notified on the game thread, not on the thread that saw the failure.
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                DfpInterstitialProvider.this.notifyInterstitialRequestFailed();
            }
        });
    }

    /**
     * Callback when request has succeeded.
     */
    protected void onInterstitialRequestSucceeded() {
        // Local copy, because other threads may null the field between the check and its use.
        PublisherInterstitialAd interstitialAd = m_dfpInterstitialAd;
        // A success that arrives after a cancel or failure has cleared the flag or the ad is
        // logged and dropped.
        if (m_requestIsActive && interstitialAd != null) {

            // The DfpInterstitial constructor replaces the ad's listener, which is why plain
            // cleanUp follows: destroyAndCleanUp would null the listener the new wrapper now
            // relies on.
            final DfpInterstitial newInterstitial = new DfpInterstitial(m_context, interstitialAd);

            // Cleanup without destroying interstitials and their listeners
            cleanUp();

            // Handle internally
            GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
            if (threadManager == null) {
                ZLog.info(TAG, "Thread manager is not set.");
                // With no runner the wrapped interstitial is dropped and native code is not told.
                return;
            }
            threadManager.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DfpInterstitialProvider.this.notifyInterstitialRequestSucceeded(newInterstitial);
                    } catch (Exception e) {
                        // Explicitly catch an exception to prevent crash
                        e.printStackTrace();

                        // Handle internally
                        DfpInterstitialProvider.this.notifyInterstitialRequestFailed();
                    }
                }
            });
        } else {
            // Logged at error level only; no callback fires for an unexpected success.
            ZLog.error(TAG, "Received successful response from DFP, but wasn't waiting for it.");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Cleanup methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Detaches the listener from the current interstitial
     * and cleans up the request fields.
     * Non-thread-safe.
     */
    protected void destroyAndCleanUp() {
        PublisherInterstitialAd interstitialAd = m_dfpInterstitialAd;
        if (interstitialAd != null) {
            // Detaching keeps late events from an abandoned ad from reaching this provider's
            // callbacks.
            interstitialAd.setAdListener(null);
        }
        cleanUp();
    }

    /**
     * Cleans up request data, but doesn't
     * invalidate and destroy the interstitials.
     * Additionally, it doesn't unset the listeners.
     * Non-thread-safe.
     */
    protected void cleanUp() {
        // The flag is cleared before the ad field; neither method touches the ad's listener.
        m_requestIsActive = false;
        m_dfpInterstitialAd = null;
    }

    /**
     * Native callbacks, always invoked on the game thread by the methods above.
     */
    protected native void notifyInterstitialRequestSucceeded(DfpInterstitial interstitial);
    protected native void notifyInterstitialRequestFailed();
}
