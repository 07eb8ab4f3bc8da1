/*
 * Adapts the shared Supersonic interstitial wrapper to DFP's custom-event interstitial interface.
 * A load request stores the DFP listener, checks for an ad context and the debug enable switch,
 * marks the format as loading, and posts the actual request to the ad thread. The request listener
 * then clears the loading flag and reports either success or a mapped error code. Showing goes
 * through the same wrapper, with a show listener that forwards opened, closed and clicked events.
 * Each DFP callback is posted to the UI thread and is skipped once onDestroy has cleared the
 * stored listener.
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
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.debug.SupersonicDebugSettings;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

public class DfpSupersonicCustomEventInterstitial implements CustomEventInterstitial
{
    private static final String logTag = "SupersonicInterstitial";

    /**
     * Shared debug switches: they decide whether the interstitial format may load at all, and they
     * record whether a load is in progress.
     */
    private final SupersonicDebugSettings m_debugSettings = SupersonicDebugSettings.instance();

    /**
     * Obtained once from getInstance, so every request and show made by this adapter goes through
     * this one wrapper object.
     */
    private final SupersonicInterstitialWrapper m_supersonicInterstitialInstance;

    /**
     * Both listeners are created once and reused for every request and show, so all wrapper
     * callbacks end in this object's reporting methods.
     */
    private final InterstitialRequestListener m_requestListener;

    private final InterstitialShowListener m_showListener;

    /**
     * Set on each request and cleared in onDestroy. Every runnable posted to the UI thread checks
     * it for null before calling DFP.
     */
    private CustomEventInterstitialListener m_dfpListener;

    public DfpSupersonicCustomEventInterstitial()
    {
        m_supersonicInterstitialInstance = SupersonicInterstitialWrapper.getInstance();

        m_requestListener = new InterstitialRequestListener();
        m_showListener = new InterstitialShowListener();

        m_dfpListener = null;
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameters, MediationAdRequest mediationAdRequest, Bundle customEventExtras)
    {
        final ZAdContext zAdContext = ServiceLocator.getInstance().get(ZAdContext.class);

        // Stored before the checks below, so that the early failure reports have a listener to
        // reach.
        m_dfpListener = listener;

        if (zAdContext == null)
        {
            ZLog.error(logTag, "ZAdContext is null.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // When the debug option disables interstitials, the load fails at once with an internal
        // error, and the loading flag stays cleared.
        if (!m_debugSettings.isFormatEnabled(AdNetworkDebugSettings.AdFormat.InterstitialAd))
        {
            ZLog.debug(logTag, "Supersonic is disabled by debug option.");
            reportFailedRequest(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // Set before the request is posted. reportFailedRequest or reportSuccessfulRequest clears
        // it once the outcome is known.
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, true);

        // The wrapper call runs on the ad thread, not on the caller's thread. Its result arrives
        // later through m_requestListener.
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
     * Runs on the ad thread. Any exception thrown while starting the request becomes a failed load
     * with an internal error, so DFP still gets an answer.
     */
    private void internalRequest()
    {
        try
        {
            ZLog.debug(logTag, "Requesting new interstitial.");
            m_supersonicInterstitialInstance.requestInterstitial(m_requestListener);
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
        // The display outcome arrives through m_showListener's callbacks, which are relayed to DFP
        // on the UI thread.
        m_supersonicInterstitialInstance.showInterstitial(m_showListener);
    }

    /**
     * Clears the loading flag on the calling thread, then delivers onAdFailedToLoad on the UI
     * thread through the activity from ServiceLocator. errorType is either
     * ERROR_CODE_INTERNAL_ERROR or the result of DfpSupersonicUtils.convertErrorCode.
     */
    private void reportFailedRequest(final int errorType)
    {
        m_debugSettings.setFormatLoading(AdNetworkDebugSettings.AdFormat.InterstitialAd, false);

        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // The listener is read when the runnable runs, not when it is posted, so an
                // onDestroy in between suppresses the report.
                if (m_dfpListener != null)
                {
                    m_dfpListener.onAdFailedToLoad(errorType);
                }
            }
        });
    }

    /**
     * Follows the same path as reportFailedRequest but ends in onAdLoaded.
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
        // Dropping the listener is the only cleanup. A request still in flight still clears the
        // loading flag, but its DFP report is skipped.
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
     * Turns the wrapper's load result into a DFP load report. For example, a failure with error
     * code 509 reaches DFP as ERROR_CODE_NO_FILL.
     */
    private class InterstitialRequestListener implements SupersonicRequestListener
    {
        @Override public void onInterstitialRequestSucceeded()
        {
            ZLog.debug(logTag, "Interstitial has been fetched successfully.");
            reportSuccessfulRequest();
        }

        @Override public void onInterstitialRequestFailed(com.ironsource.mediationsdk.logger.IronSourceError error)
        {
            ZLog.debug(logTag, "Failed to receive an interstitial : [" + error + "].");
            reportFailedRequest(DfpSupersonicUtils.convertErrorCode(error));
        }
    }

    private class InterstitialShowListener implements SupersonicShowListener
    {
        @Override public void onInterstitialStarted()
        {
            ZLog.debug(logTag, "Interstitial has been displayed.");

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
            ZLog.debug(logTag, "Interstitial was closed.");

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
            ZLog.debug(logTag, "Failed to show an interstitial : [" + error + "].");
            onInterstitialEnded();
        }

        @Override public void onInterstitialClicked()
        {
            ZLog.debug(logTag, "Interstitial has been clicked.");

            ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    if (m_dfpListener != null)
                    {
                        // A click is reported to DFP both as a click and as leaving the
                        // application, in that order.
                        m_dfpListener.onAdClicked();
                        m_dfpListener.onAdLeftApplication();
                    }
                }
            });
        }
    }
}
