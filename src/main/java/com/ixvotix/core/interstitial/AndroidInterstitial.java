/*
 * Subclasses start the ad in show() and report its life through the four protected on* methods.
 * Each of these wraps the matching abstract notify* call in a Runnable and queues it on the GL
 * view. The notify methods therefore run on the rendering thread, in the order the events were
 * reported.
 */
package com.ixvotix.core.interstitial;

import android.opengl.GLSurfaceView;

import com.zf3.core.ZLog;

/**
 * An interstitial the engine has been handed: the engine calls show(), and what becomes of the ad
 * reaches the engine's notify natives on the game (GL) thread, whichever thread the ad network
 * reports from.
 */
public abstract class AndroidInterstitial
{
    private static final String TAG = "AndroidInterstitial";

    private final GLSurfaceView m_glView;

    public AndroidInterstitial(GLSurfaceView glView)
    {
        m_glView = glView;
    }

    /**
     * True when the show was started; its outcome comes through the callbacks below.
     */
    protected abstract boolean show();

    protected void onInterstitialWillShow()
    {
        sendCallback(() -> notifyInterstitialWillBeShown());
    }

    protected void onInterstitialPressed()
    {
        sendCallback(() -> notifyInterstitialWasPressed());
    }

    protected void onInterstitialClosed(boolean completed)
    {
        // The lambda captures completed, so the GL thread gets the value as it was when the close
        // was reported.
        sendCallback(() -> notifyInterstitialWasClosed(completed));
    }

    protected void onInterstitialShowError()
    {
        sendCallback(() -> notifyInterstitialError());
    }

    /**
     * Without a GL view the callback is logged and dropped.
     */
    private void sendCallback(Runnable runnable)
    {
        if (m_glView == null)
        {
            ZLog.error(TAG, "GL view is not set, can't send callbacks.");
            return;
        }

        // queueEvent runs the runnable later on the view's rendering thread, not on the caller's
        // thread.
        m_glView.queueEvent(runnable);
    }

    protected abstract void notifyInterstitialWillBeShown();
    protected abstract void notifyInterstitialWasPressed();
    protected abstract void notifyInterstitialWasClosed(boolean completed);
    protected abstract void notifyInterstitialError();
}
