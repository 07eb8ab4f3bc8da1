/*
 * Base for interstitial ad sources that report events to native code. Subclasses implement
 * isReady, cache, show and cleanup, and call the protected on* methods as events occur. Each of
 * those methods wraps its matching native callback in a Runnable and hands it to sendCallback.
 * sendCallback queues it on the game thread, so native code receives every event there rather than
 * on the caller's thread.
 */
package com.ixvotix.core.adsource;

import com.zf.ServiceLocator;

import com.zf3.core.ZLog;

import threading.GameThreadRunner;

public abstract class AndroidAbstractInterstitialAdSource<AdInfo, AdReward>
{
    private static final String TAG = "AndroidAdSource";

    protected native void onLoadedNative(AdInfo adInfo);
    protected native void onLoadFailedNative(String error, int errorCode);
    protected native void onRewardedNative(AdReward reward, AdInfo adInfo);
    protected native void onErrorNative(String error, int errorCode, AdInfo adInfo);
    protected native void onWillBeShownNative(AdInfo adInfo);
    protected native void onWasPressedNative(AdInfo adInfo);
    protected native void onWasClosedNative(boolean wasFinished, AdInfo adInfo);
    protected native void onRevenueReceivedNative(AdInfo adInfo);

    protected void onLoaded(AdInfo adInfo)
    {
        // The lambda captures adInfo by reference, so native code sees the object as it is when
        // the game thread runs the task, not as it was when onLoaded was called.
        sendCallback(() -> onLoadedNative(adInfo));
    }

    protected void onLoadFailed(String error, int errorCode)
    {
        sendCallback(() -> onLoadFailedNative(error, errorCode));
    }

    protected void onWillBeShown(AdInfo adInfo)
    {
        sendCallback(() -> onWillBeShownNative(adInfo));
    }

    protected void onError(String error, int errorCode, AdInfo adInfo)
    {
        sendCallback(() -> onErrorNative(error, errorCode, adInfo));
    }

    protected void onWasPressed(AdInfo adInfo)
    {
        sendCallback(() -> onWasPressedNative(adInfo));
    }

    protected void onWasClosed(boolean wasFinished, AdInfo adInfo)
    {
        sendCallback(() -> onWasClosedNative(wasFinished, adInfo));
    }

    protected void onRewarded(AdReward reward, AdInfo adInfo)
    {
        sendCallback(() -> onRewardedNative(reward, adInfo));
    }

    protected void onRevenueReceived(AdInfo adInfo)
    {
        sendCallback(() -> onRevenueReceivedNative(adInfo));
    }


    /**
     * If no GameThreadRunner is registered, the event is logged and dropped rather than run on the
     * current thread, so the native side never receives it.
     */
    private void sendCallback(Runnable runnable)
    {
        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null)
        {
            ZLog.error(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }

        threadManager.runOnGameThread(runnable);
    }

    public abstract boolean isReady();
    public abstract void cache();
    public abstract void show(String placement);
    public abstract void cleanup();
}
