/*
 * Wraps an already loaded PublisherInterstitialAd as an AndroidInterstitial. The constructor
 * attaches its own AdListener and caches the ad unit id for log messages. show checks the internet
 * connection and validity, then posts the actual ad.show to the UI thread through
 * GameThreadRunner. Listener events become the base class's onInterstitialPressed and
 * onInterstitialClosed calls, and the notify hooks are native.
 */
package com.ixvotix.dfp.interstitial;

import android.opengl.GLSurfaceView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

/**
 * Interstitial implementation for Dfp.
 */
public class DfpInterstitial extends AndroidInterstitial {

    /**
     * Inner class for the ad manager listener.
     */
    private class DfpInterstitialListenerImpl extends AdListener {

        /**
         * Load events are ignored because the ad has already loaded by the time it is wrapped
         * here.
         */
        @Override
        public void onAdLoaded() {}

        @Override
        public void onAdFailedToLoad(int errorCode) {}

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is what counts as a press; the click is logged at error
            // level.
            ZLog.error(TAG, "Interstitial [id=" + m_unitID + "] has been clicked.");
            onInterstitialPressed();
        }

        @Override
        public void onAdOpened() {
            ZLog.error(TAG, "Interstitial showed [id=" + m_unitID + "].");
        }

        @Override
        public void onAdClosed() {
            ZLog.error(TAG, "Interstitial was closed [id=" + m_unitID + "].");
            // Every close is reported with completed set to true.
            onInterstitialClosed(true);
        }
    }

    protected static final String TAG = "DfpInterstitial";

    protected final ZAdContext m_zadContext;

    protected String m_unitID;
    protected DfpInterstitialListenerImpl m_dfpInterstitialAdsListener;
    protected PublisherInterstitialAd m_dpfInterstitialAd;

    /**
     * Starts true, and only invalidate sets it to false; no method sets it back.
     */
    protected boolean m_isValid = true;

    public DfpInterstitial(ZAdContext zadContext, PublisherInterstitialAd interstitialAd) {
        // The base class receives the GLSurfaceView registered in ServiceLocator.
        super(ServiceLocator.getInstance().get(GLSurfaceView.class));

        m_dpfInterstitialAd = interstitialAd;
        m_dfpInterstitialAdsListener = new DfpInterstitialListenerImpl();
        // Replaces any listener already on the ad, so from here on its events reach this wrapper
        // and not whoever loaded it.
        m_dpfInterstitialAd.setAdListener(m_dfpInterstitialAdsListener);
        m_unitID = m_dpfInterstitialAd.getAdUnitId();
        m_zadContext = zadContext;
    }


    public void invalidate() {
        m_isValid = false;
    }

    public boolean isValid() {
        // Also false when the wrapped ad is null, even if invalidate was never called.
        return m_isValid && m_dpfInterstitialAd != null;
    }

    @Override
    protected boolean show() {

        // Check for internet connection
        if (!m_zadContext.hasInternetConnection()) {
            ZLog.warning(TAG, "Tried to show interstitial [id=" + m_unitID + "], but there is no internet connection.");
            // Returns false without scheduling anything; the validity check below is skipped.
            return false;
        }

        // Check if this interstitial is valid
        if (!isValid()) {
            ZLog.warning(TAG, "Tried to show interstitial [id=" + m_unitID + "], but it is no longer valid.");
            return false;
        }

        // Request to show the interstitial on the UI thread
        ZLog.error(TAG, "Showing interstitial [id=" + m_unitID + "]...");
        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null) {
            ZLog.info(TAG, "Thread manager is unspecified.");
            // Without a runner the show is refused, after the showing message has already been
            // logged.
            return false;
        }
        threadManager.runOnUIThread(new Runnable() {
            public void run() {
                try {
                    m_dpfInterstitialAd.show();
                    // Runs only if ad.show did not throw; an exception goes to
                    // onInterstitialShowError instead.
                    onInterstitialWillShow();
                }
                catch (Exception e) {
                    onInterstitialShowError();
                    e.printStackTrace();
                }
            }
        });

        // True means only that the show was scheduled on the UI thread, not that the ad appeared.
        return true;
    }

    /**
     * Native callback, implemented outside Java.
     */
    @Override
    protected native void notifyInterstitialWillBeShown();

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWasClosed(boolean completed);

    @Override
    protected native void notifyInterstitialError();
}
