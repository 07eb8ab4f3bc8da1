/*
 * Loads one myTarget interstitial at a time for a given slot and hands the result to native code
 * as a MytargetAd. request() marks a request as active and builds and loads the handle on the UI
 * thread. The load listener then calls onRequestSucceeded or onRequestFailed, and both notify
 * native code on the game thread. cancel() drops the handle, which makes any late answer fail the
 * handle identity check.
 */
package com.ixvotix.mytarget;

import com.my.target.ads.InterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

public class MytargetAdProvider {
    private static final String TAG = "Mytarget";

    /**
     * Set by request() and cleared by success, failure or cancel. It blocks overlapping requests.
     */
    private boolean m_requestIsActive;
    /**
     * The handle for the pending load. A listener only acts on answers for this exact object, and
     * it is null when idle or after cancel.
     */
    private InterstitialAd m_handle;

    /**
     * Returns null when no ad context is registered. The context itself isn't stored;
     * onRequestSucceeded looks it up again.
     */
    public static MytargetAdProvider create() {
        ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
        if (context == null) return null;
        return new MytargetAdProvider();
    }

    protected MytargetAdProvider() {
        m_requestIsActive = false;
    }

    protected void onRequestFailed(){
        // Clears the flag, then tells native code on the game thread.
        m_requestIsActive = false;

        final GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager is not set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable(){
            @Override
            public void run(){
                notifyRequestFailed();
            }
        });
    }

    protected void onRequestSucceeded(){
        // After cancel the flag is false, so a success that gets past the handle check is still
        // dropped here.
        if (!m_requestIsActive){
            ZLog.warning(TAG, "Received successful response from Mytarget, but wasn't waiting for it.");
            return;
        }
        m_requestIsActive = false;

        // This reads m_handle, so onLoad must call this method before it sets m_handle to null.
        final MytargetAd ad = new MytargetAd(ServiceLocator.getInstance().get(ZAdContext.class), m_handle);

        final GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager is not set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable(){
            @Override
            public void run(){
                // If the native success call throws, native code gets a failure notice for the
                // same request instead.
                try {
                    notifyRequestSucceeded(ad);
                } catch(Exception e){
                    e.printStackTrace();
                    notifyRequestFailed();
                }
            }
        });

    }

    public void request(final int slotId) {
        ZLog.debug(TAG, "MytargetAdProvider.request() called");

        // A duplicate request is ignored and sends no failure notice, so the caller still waits
        // for the first one.
        if (m_requestIsActive) {
            ZLog.warning(TAG, "Tried to request new ad but it's already being requested.");
            return;
        }
        // The flag is set before the thread lookup so that onRequestFailed clears it on that early
        // exit.
        m_requestIsActive = true;

        final GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null) {
            ZLog.info(TAG, "Thread manager is no set.");
            onRequestFailed();
            return;
        }

        threadManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Each request makes a new handle for the slot, so an earlier handle never
                // compares equal to this one.
                m_handle = new InterstitialAd(slotId, ServiceLocator.getInstance().getContext());
                m_handle.setListener(new InterstitialAd.InterstitialAdListener() {
                    @Override
                    public void onLoad(InterstitialAd ad) {
                        ZLog.debug(TAG, "InterstitialAdListener.onLoad");
                        if (ad != m_handle) return; // a cancelled request's answer
                        onRequestSucceeded();
                        // Cleared only after onRequestSucceeded has passed this handle to the
                        // MytargetAd it created.
                        m_handle = null;
                    }

                    @Override
                    public void onNoAd(String reason, InterstitialAd ad) {
                        ZLog.warning(TAG, "InterstitialAdListener.onNoAd: " + reason);
                        if (ad != m_handle) return; // a cancelled request's answer
                        onRequestFailed();
                        m_handle = null;
                    }

                    @Override
                    public void onClick(InterstitialAd ad) {

                    }

                    @Override
                    public void onDismiss(InterstitialAd ad) {

                    }

                    @Override
                    public void onDisplay(InterstitialAd ad) {

                    }

                    @Override
                    public void onVideoCompleted(InterstitialAd ad) {

                    }

                });
                m_handle.load();
            }
        });
    }

    /**
     * Drops the handle without notifying anyone; the old listener stays attached, but its answers no
     * longer match the handle and are ignored.
     */
    public void cancel(){
        m_requestIsActive = false;
        m_handle = null;
    }

    protected native void notifyRequestSucceeded(final MytargetAd ad);

    protected native void notifyRequestFailed();
}
