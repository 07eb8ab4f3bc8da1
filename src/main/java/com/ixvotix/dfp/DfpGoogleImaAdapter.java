/*
 * A Google Mobile Ads custom-event interstitial that gets its video through IMA, using the server
 * parameter as the ad tag. requestInterstitialAd saves the listener, checks the prerequisites,
 * marks the interstitial format as loading and starts an inner video provider. The provider's
 * callbacks store the loaded video and report success, or report no fill. showInterstitial then
 * plays the stored video, and the video's callbacks forward opened, clicked and closed events.
 * Every listener callback is posted to the ServiceLocator activity's UI thread, and
 * showInterstitial expects an earlier successful request, because only that request sets m_video.
 */
package com.ixvotix.dfp;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.debug.AdNetworkDebugSettings;
import com.ixvotix.ima.debug.GoogleImaDebugSettings;
import com.ixvotix.ima.interstitial.GoogleImaAdPlayer;
import com.ixvotix.ima.interstitial.GoogleImaVideo;
import com.ixvotix.ima.interstitial.GoogleImaVideoProvider;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

@SuppressWarnings("unused")
public class DfpGoogleImaAdapter implements CustomEventInterstitial {

    /**
     * Log tag that reportRequestFailed passes to ZLog.error.
     */
    private static final String TAG = "DfpGoogleImaAdapter";

    /**
     * Shared GoogleImaDebugSettings instance. It gates the interstitial format and holds its
     * loading flag, which is set to true when a video request starts and back to false on success
     * or failure.
     */
    private final GoogleImaDebugSettings m_debugSettings;

    /**
     * Looked up once in the constructor and possibly null; while it is null, every request fails
     * at once with an internal error.
     */
    private final ZAdContext m_adContext;

    /**
     * Created anew for each request that passes the checks, and cleared again in onVideoClosed.
     */
    private DfpGoogleImaVideoProvider m_videoProvider;
    /**
     * Assigned only by the provider's success callback and read by showInterstitial.
     */
    private GoogleImaVideo m_video;

    /**
     * Replaced on every request; each callback path checks it for null before posting work to the
     * UI thread.
     */
    private CustomEventInterstitialListener m_listener;


    ///////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////

    public DfpGoogleImaAdapter() {
        // Both collaborators are fetched from singletons here, so a missing ZAdContext shows up
        // only at request time.
        m_debugSettings = GoogleImaDebugSettings.instance();
        m_adContext = ServiceLocator.getInstance().get(ZAdContext.class);
    }


    ///////////////////////////////////////////////////////////////////////////
    // CustomEventInterstitial implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Not used
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // Save the listener
        m_listener = listener;

        // Check ad context (error code 0: internal error)
        if (m_adContext == null) {
            // Fails before the loading flag has been set; reportRequestFailed still sets it to
            // false, which is harmless.
            reportRequestFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Ad context is not initialized.");
            return;
        }

        // Check for ad format
        if (!m_debugSettings.isFormatEnabled(AdNetworkDebugSettings.AdFormat.InterstitialAd)) {
            // When the debug option has turned the interstitial format off, the request is refused
            // without touching the network.
            reportRequestFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR, "IMA provider is turned off by debug option.");
            return;
        }

        // Check the ad tag
        if (serverParameter == null || serverParameter.isEmpty()) {
            // A null or empty tag fails here, so the provider never receives an unusable ad tag.
            reportRequestFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Ad tag is incorrect.");
            return;
        }

        // Request the video
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, true);
        // The server parameter becomes the IMA ad tag; the inner subclass routes the provider's
        // results back to this adapter.
        m_videoProvider = new DfpGoogleImaVideoProvider(m_adContext, serverParameter);
        // Returns before the ad loads; the outcome arrives later through
        // notifyInterstitialRequestSucceeded or notifyInterstitialRequestFailed.
        m_videoProvider.request();
    }

    @Override
    public void showInterstitial() {
        // Show the video
        if (!m_video.show()) {
            // If the video refuses to show, closed is reported so the mediation layer sees the ad
            // end, and the stored references are dropped.
            onVideoClosed();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    ///////////////////////////////////////////////////////////////////////////

    private void reportRequestFailed(int errorCode) {
        // Overload used for no fill, which logs nothing and only notifies the listener.
        reportRequestFailed(errorCode, null);
    }

    /**
     * Clears the loading flag first, then logs the optional message, then posts onAdFailedToLoad
     * with the given code to the UI thread.
     */
    private void reportRequestFailed(int errorCode, String logMessage) {
        // Mark debug setting
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, false);

        // Log the error, if any
        if (logMessage != null) {
            ZLog.error(TAG, logMessage);
        }

        if (m_listener != null) {
            // The Runnable captures errorCode, so the posted call reports the code passed in even
            // though it runs later.
            ServiceLocator.getInstance().getActivity()
                .runOnUiThread(new Runnable() {
                    public void run() {
                        m_listener.onAdFailedToLoad(errorCode);
                    }
                });
        }
    }

    /**
     * Mirrors the failure path: it clears the loading flag and then posts onAdLoaded to the UI
     * thread.
     */
    private void reportRequestSucceeded() {
        // Mark debug setting
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, false);

        if (m_listener != null) {
            ServiceLocator.getInstance().getActivity()
                .runOnUiThread(new Runnable() {
                    public void run() {
                        m_listener.onAdLoaded();
                    }
                });
        }
    }

    /**
     * Common end path for a normal close, a playback error and a failed show. It posts onAdClosed
     * and then nulls the provider and video, so the next request starts from empty state; the
     * posted Runnable reads only m_listener.
     */
    private void onVideoClosed() {
        if (m_listener != null) {
            ServiceLocator.getInstance().getActivity()
                .runOnUiThread(new Runnable() {
                    public void run() {
                        m_listener.onAdClosed();
                    }
                });
        }
        m_videoProvider = null;
        m_video = null;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Collaboration
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The video provider.
     */
    private class DfpGoogleImaVideoProvider extends GoogleImaVideoProvider {

        ////
        // Construction
        ////

        DfpGoogleImaVideoProvider(ZAdContext adContext, String adTag) {
            super(adContext, adTag);
        }


        ////
        // GoogleImaVideoProvider implementation
        ////

        @Override
        protected GoogleImaVideo constructGoogleImaVideo() {
            // m_adPlayer and m_adsManager come from the GoogleImaVideoProvider superclass; the new
            // video shares the adapter's ad context.
            return new DfpGoogleImaVideo(DfpGoogleImaAdapter.this.m_adContext, m_adPlayer, m_adsManager);
        }

        @Override
        protected void notifyInterstitialRequestSucceeded(GoogleImaVideo video) {
            // The video is stored before success is reported, so a showInterstitial call triggered
            // by onAdLoaded finds it set.
            DfpGoogleImaAdapter.this.m_video = video;
            DfpGoogleImaAdapter.this.reportRequestSucceeded();
        }

        @Override
        protected void notifyInterstitialRequestFailed() {
            // Error code 3: no fill
            DfpGoogleImaAdapter.this.reportRequestFailed(AdRequest.ERROR_CODE_NO_FILL);
        }
    }


    /**
     * The video.
     */
    private class DfpGoogleImaVideo extends GoogleImaVideo {

        ////
        // Construction
        ////

        DfpGoogleImaVideo(ZAdContext adContext, GoogleImaAdPlayer adPlayer, AdsManager adsManager) {
            super(adContext, adPlayer, adsManager);
        }


        ////
        // GoogleImaVideo implementation
        ////

        @Override
        protected void notifyInterstitialWillBeShown() {
            // Posts onAdOpened only; the adapter keeps no state for the opened event.
            if (DfpGoogleImaAdapter.this.m_listener != null) {
                ServiceLocator.getInstance().getActivity()
                    .runOnUiThread(new Runnable() {
                        public void run() {
                            DfpGoogleImaAdapter.this.m_listener.onAdOpened();
                        }
                    });
            }
        }

        @Override
        protected void notifyInterstitialWasPressed() {
            if (DfpGoogleImaAdapter.this.m_listener != null) {
                ServiceLocator.getInstance().getActivity()
                    .runOnUiThread(new Runnable() {
                        public void run() {
                            // A single press reports two events, clicked and then left
                            // application, inside one UI-thread task.
                            DfpGoogleImaAdapter.this.m_listener.onAdClicked();
                            DfpGoogleImaAdapter.this.m_listener.onAdLeftApplication();
                        }
                    });
            }
        }

        @Override
        protected void notifyInterstitialWasClosed(boolean completed) {
            // The completed flag is ignored, so a video that finishes and one that is closed early
            // both end through onVideoClosed.
            DfpGoogleImaAdapter.this.onVideoClosed();
        }

        @Override
        protected void notifyInterstitialError() {
            // A playback error is reported to the listener as a close, not as a failed load.
            DfpGoogleImaAdapter.this.onVideoClosed();
        }
    }

}
