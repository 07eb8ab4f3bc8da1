/*
 * Adapts the shared Supersonic video wrapper to DFP's custom-event interstitial interface, so a
 * video ad loads and shows through the same callbacks as an interstitial. A load request stores
 * the DFP listener, checks the ad context and the interstitial-format debug switch, sets that
 * format's loading flag, and posts the wrapper request to the ad thread. The load result comes
 * back through the request listener, and display events come back through the show listener. Both
 * are relayed to DFP on the UI thread, but only while a listener is stored.
 */
package com.ixvotix.dfp.interstitial;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.debug.AdNetworkDebugSettings;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.ixvotix.supersonic.debug.SupersonicDebugSettings;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

public class DfpSupersonicCustomEventVideo implements CustomEventInterstitial
{
    private static final String logTag = "SupersonicVideoWrapper";

    /**
     * The enable switch and loading flag used here are those of the interstitial format, so the
     * debug settings treat video and interstitial loads alike.
     */
    private final SupersonicDebugSettings m_debugSettings = SupersonicDebugSettings.instance();

    /**
     * Obtained once from getInstance, so every request and show made by this adapter goes through
     * this one wrapper object.
     */
    private final SupersonicVideoWrapper m_supersonicVideoInstance;

    private final VideoRequestListener m_requestListener;

    private final VideoShowListener m_showListener;

    /**
     * Set on each request and cleared in onDestroy. Each runnable posted to the UI thread checks
     * it for null before calling DFP.
     */
    private CustomEventInterstitialListener m_dfpListener;

    public DfpSupersonicCustomEventVideo()
    {
        m_supersonicVideoInstance = SupersonicVideoWrapper.getInstance();

        m_requestListener = new VideoRequestListener();
        m_showListener = new VideoShowListener();

        m_dfpListener = null;
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameters, MediationAdRequest mediationAdRequest, Bundle customEventExtras)
    {
        final ZAdContext zAdContext = ServiceLocator.getInstance().get(ZAdContext.class);

        // Stored before the checks below, so that the early failure reports can reach DFP.
        m_dfpListener = listener;

        if (zAdContext == null)
        {
            ZLog.error(logTag, "ZAdContext is null.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // When the debug option disables the format, the load fails at once with an internal
        // error, and no wrapper request is made.
        if (!m_debugSettings.isFormatEnabled(AdNetworkDebugSettings.AdFormat.InterstitialAd))
        {
            ZLog.debug(logTag, "Supersonic is disabled by debug option.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // Set before posting. Either report method clears it again when the outcome arrives.
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, true);

        // The wrapper request runs on the ad thread, and its outcome arrives through
        // m_requestListener.
        zAdContext.runOnAdThread(new Runnable()
        {
            @Override
            public void run()
            {
                internalRequest();
            }
        });
    }

    /**
     * Runs on the ad thread. An exception while starting the request becomes a failed load with an
     * internal error.
     */
    private void internalRequest()
    {
        try
        {
            ZLog.debug(logTag, "Requesting new interstitial.");
            m_supersonicVideoInstance.requestInterstitial(m_requestListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ZLog.error(logTag, "Can't request interstitial.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    public void showInterstitial()
    {
        // Display events come back through m_showListener and are forwarded to DFP on the UI
        // thread.
        m_supersonicVideoInstance.showInterstitial(m_showListener);
    }

    /**
     * Clears the loading flag immediately, then posts onAdFailedToLoad to the UI thread. The
     * listener is read only when the runnable runs, so an onDestroy in between drops the report.
     */
    private void reportFailedRequest(final int errorType)
    {
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, false);

        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (m_dfpListener != null)
                {
                    m_dfpListener.onAdFailedToLoad(errorType);
                }
            }
        });
    }

    /**
     * Same flow as reportFailedRequest, but it ends in onAdLoaded.
     */
    private void reportSuccessfulRequest()
    {
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, false);

        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (m_dfpListener != null)
                {
                    m_dfpListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        ZLog.debug(logTag, "DFP adapter has been destroyed.");
        // The only cleanup: requests in flight still finish and clear the loading flag, but their
        // DFP reports are skipped.
        m_dfpListener = null;
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    /**
     * Maps the wrapper's load result to a DFP report. For example, a failure with code 520 reaches
     * DFP as ERROR_CODE_NETWORK_ERROR.
     */
    private class VideoRequestListener implements SupersonicRequestListener
    {
        @Override public void onInterstitialRequestSucceeded()
        {
            ZLog.debug(logTag, "Video has been fetched successfully.");
            reportSuccessfulRequest();
        }

        @Override public void onInterstitialRequestFailed(com.ironsource.mediationsdk.logger.IronSourceError error)
        {
            ZLog.debug(logTag, "Failed to receive a video : [" + error + "].");
            reportFailedRequest(DfpSupersonicUtils.convertErrorCode(error));
        }
    }

    private class VideoShowListener implements SupersonicShowListener
    {
        @Override public void onInterstitialStarted()
        {
            ZLog.debug(logTag, "Video has been displayed.");

            ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    if (m_dfpListener != null)
                    {
                        m_dfpListener.onAdOpened();
                    }
                }
            });
        }

        @Override public void onInterstitialEnded()
        {
            ZLog.debug(logTag, "Video was closed.");

            ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    if (m_dfpListener != null)
                    {
                        m_dfpListener.onAdClosed();
                    }
                }
            });
        }

        // A failed show is reported to DFP as a closed ad.
        @Override public void onInterstitialError(com.ironsource.mediationsdk.logger.IronSourceError error)
        {
            ZLog.debug(logTag, "Failed to show a video : [" + error + "].");
            onInterstitialEnded();
        }

        /**
         * Clicks on a video are not forwarded to DFP.
         */
        @Override public void onInterstitialClicked()
        {
        }
    }
}
