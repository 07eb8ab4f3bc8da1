/*
 * Wraps an interstitial that myTarget has already loaded and reports its display, click and close
 * to the shared interstitial base class and to native code. The constructor takes over the
 * handle's listener, so playback events arrive through the inner listener and go to the base class
 * hooks. show() runs its checks on the calling thread and then posts the actual show to the UI
 * thread. Once invalidate() is called, the ad can't be shown again.
 */
package com.ixvotix.mytarget;

import android.opengl.GLSurfaceView;

import com.my.target.ads.InterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

public class MytargetAd extends AndroidInterstitial {
    protected final static String TAG = "Mytarget";
    protected boolean m_isValid;
    protected final ZAdContext m_zadContext;
    protected InterstitialAd m_handle;
    protected InterstitialAd.InterstitialAdListener m_listener;

    /**
     * Reward is decided per ad: onVideoCompleted sets the flag, and onDismiss reports it, so an ad
     * closed before its video ends closes unrewarded. Once set, the flag stays true for this
     * listener.
     */
    private class MytargetAdListenerImpl implements InterstitialAd.InterstitialAdListener{
        boolean shouldBeRewarded = false;

        @Override
        public void onClick(InterstitialAd ad) {
            ZLog.debug(TAG, "onClick" );
            MytargetAd.this.onInterstitialPressed();
        }

        @Override
        public void onDisplay(InterstitialAd ad) {
            ZLog.debug(TAG, "onDisplay" );
            MytargetAd.this.onInterstitialWillShow();
        }

        @Override
        public void onDismiss(InterstitialAd ad) {
            ZLog.debug(TAG, "onDismiss" );
            MytargetAd.this.onInterstitialClosed(shouldBeRewarded);
        }

        @Override
        public void onVideoCompleted(InterstitialAd ad) {
            ZLog.debug(TAG, "onVideoCompleted" );
            this.shouldBeRewarded = true;
        }

        /**
         * Loading has already finished before this object is built, so load and no-ad results
         * don't matter here.
         */
        @Override
        public void onLoad(InterstitialAd ad) {

        }

        @Override
        public void onNoAd(String reason, InterstitialAd ad) {

        }
    }

    public MytargetAd(ZAdContext adContext, InterstitialAd handle){
        // The base class gets the GL surface view from the service locator.
        super(ServiceLocator.getInstance().get(GLSurfaceView.class));

        m_handle = handle;
        m_isValid = true;
        m_listener = new MytargetAdListenerImpl();

        // This replaces whatever listener the provider attached while loading, so all later events
        // for this handle come here.
        m_handle.setListener(m_listener);
        m_zadContext = adContext;
    }

    /**
     * Returns false only if a check fails before posting. A true result means the show was queued
     * on the UI thread, not that it appeared; a failure there goes to onInterstitialShowError.
     */
    protected boolean show(){
        ZLog.debug(TAG, "Mytarget::show() called");
        if (!m_zadContext.hasInternetConnection()){
            ZLog.warning(TAG, "Requested to show ad, but there is no internet connection.");
            return false;
        }

        if (!isValid()){
            ZLog.warning(TAG, "Requested to show ad, but it is no longer valid.");
            return false;
        }

        ZLog.debug(TAG, "Showing requested ad.");
        final GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager is unspecified.");
            return false;
        }

        threadManager.runOnUIThread(new Runnable(){
            @Override
            public void run(){
                try {
                    m_handle.show();
                } catch (Exception e){
                    onInterstitialShowError();
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    public void invalidate(){ m_isValid = false; }

    /**
     * The listener is always set in the constructor, so in practice only invalidate() makes this
     * false.
     */
    public boolean isValid(){ return m_isValid && (m_listener != null); }

    @Override
    protected native void notifyInterstitialWasClosed(boolean wasRewarded);

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWillBeShown();

    @Override
    protected native void notifyInterstitialWasPressed();
}
