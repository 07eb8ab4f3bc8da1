package com.ixvotix.ima.interstitial;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import threading.GameThreadRunner;

/**
 * Handles one IMA request at a time and listens to both its own AdsLoader and the AdsManager that
 * loader produces; all listeners are detached in cleanUpAfterRequest.
 */
public class GoogleImaVideoProvider implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener{
    protected static final String TAG = "GoogleImaVideoProvider"; //!<Utility tag for Android logging that identifies the sender of the message.
    protected final ImaSdkFactory m_imaSdkFactory; //!<Pointer to object that provides access to Google IMA SDK.
    protected final ZAdContext m_context; //!<Pointer to object that provides access to Ad SDK.
    protected GoogleImaAdPlayer m_adPlayer; //!<Pointer to object that provides methods for playing ads.
    protected AdsManager m_adsManager; //!<Pointer to object that handles ad playback.
    protected AdsLoader m_adsLoader; //!<Pointer to object that generates AdsManager.
    protected final String m_adTag; //!<URL of XML that will tell Google IMA SDK what to do.
    /**
     * Volatile because request() reads it on the caller's thread while the IMA callbacks clear it
     * on the UI thread.
     */
    protected volatile boolean m_requestIsActive; //!<Flag that is true from the start of a request until it completes, fails or is cancelled.

    /**
    * @brief Creates an object that provides methods for Google IMA SDK ad requests.
    * @returns Pointer to new instance, or null if error occurred.
    * @details In case when ad SDK isn't specified, instance won't be returned.
    **/
    public static GoogleImaVideoProvider create(final String adTag){
        // Returns null when no ZAdContext is registered; no provider is made in that case.
        ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
        if (context == null) return null;
        return new GoogleImaVideoProvider(context, adTag);
    }

    /**
    * @brief Asynchronously requests new ad from Google IMA.
    * @details This function is asynchronous. It will not block current thread.
    **/
    public void request(){
        // A second request does not disturb the one in flight; only the caller is told it failed.
        if (m_requestIsActive){ //Request is already active.
            ZLog.warning(TAG, "Tried to request new interstitial [id=" + m_adTag + "], but it already being requested.");
            // Notifies on the calling thread and skips cleanup, so the active request keeps its
            // state.
            notifyInterstitialRequestFailed();
            return;
        }

        if (!m_context.hasInternetConnection()){
            ZLog.warning(TAG, "Tried to request new interstitial [id=" + m_adTag + "], but there is no internet connection.");
            notifyInterstitialRequestFailed();
            return;
        }

        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager in not set.");
            notifyInterstitialRequestFailed();
            return;
        }

        // The flag is set before posting to the UI thread, so a second request() made before the
        // runnable runs is rejected.
        onInterstitialRequestStarted();
        threadManager.runOnUIThread(new Runnable(){
            @Override
            public void run(){
                try {
                    // Create an AdsLoader.
                    m_adsLoader = m_imaSdkFactory.createAdsLoader(ServiceLocator.getInstance().getActivity());
                    m_adsLoader.addAdsLoadedListener(GoogleImaVideoProvider.this);
                    m_adsLoader.addAdErrorListener(GoogleImaVideoProvider.this);

                    // The player's view becomes the ad container, so the player must exist before
                    // the container is set up.
                    m_adPlayer = new GoogleImaAdPlayer(m_context);
                    AdDisplayContainer adDisplayContainer = m_imaSdkFactory.createAdDisplayContainer();
                    adDisplayContainer.setAdContainer(m_adPlayer.getAdView());
                    adDisplayContainer.setPlayer(m_adPlayer);
                    // Create the ads request.
                    AdsRequest request = m_imaSdkFactory.createAdsRequest();
                    request.setAdDisplayContainer(adDisplayContainer);
                    request.setAdTagUrl(m_adTag);
                    // Request the ad. After the ads manager is loaded, GoogleImaVideoProvider.onAdsManagerLoaded() will be called.
                    m_adsLoader.requestAds(request);
                } catch (Exception e){
                    e.printStackTrace();
                    // Cleans up whatever was created before the exception, then reports failure on
                    // the game thread.
                    onInterstitialRequestFailed();
                }
            }
        });
    }

    /**
    * @brief Cancels current request, if there is one. Otherwise, cleans up request state.
    **/
    public void cancel(){
        // While a request is active, cancelling also sends a failure notification; otherwise it
        // only clears state.
        if (m_requestIsActive) onInterstitialRequestFailed();
        else cleanUpAfterRequest();
    }

    protected GoogleImaVideoProvider(final ZAdContext context, final String adTag){
        m_imaSdkFactory = ImaSdkFactory.getInstance();
        m_adPlayer = null;
        m_adsManager = null;
        m_adsLoader = null;
        m_requestIsActive = false;
        m_adTag = adTag;
        m_context = context;
    }

    protected void onInterstitialRequestStarted(){
        ZLog.error(TAG, "Requesting new video...");
        m_requestIsActive = true;
    }

    /**
     * Cleanup runs first so that later IMA callbacks no longer reach this provider and a new
     * request can start straight away.
     */
    protected void onInterstitialRequestFailed(){
        cleanUpAfterRequest();

        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager in not set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable(){
            @Override
            public void run(){
                notifyInterstitialRequestFailed();
            }
        });
    }

    protected void onInterstitialRequestSucceeded(){
        // A LOADED event after a cancel or failure is ignored, because cleanup has already cleared
        // the flag.
        if (!m_requestIsActive){
            ZLog.warning(TAG, "Received successful response from Google IMA, but wasn't waiting for it.");
            return;
        }

        // The video must be built before cleanup, because cleanup nulls m_adPlayer and
        // m_adsManager.
        final GoogleImaVideo newInterstitial = constructGoogleImaVideo();
        // Keeps the AdsManager alive for the new video: only this provider's listeners are
        // removed, and the manager is not destroyed.
        cleanUpAfterRequest(true);

        GameThreadRunner threadManager = ServiceLocator.getInstance().get(GameThreadRunner.class);
        // State is already cleared here, so no notification is sent and the built video is
        // dropped.
        if (threadManager == null){
            ZLog.info(TAG, "Thread manager in not set.");
            return;
        }

        threadManager.runOnGameThread(new Runnable(){
            @Override
            public void run(){
                ZLog.error(TAG, "Successfully received Google IMA interstitial.");
                notifyInterstitialRequestSucceeded(newInterstitial);
            }
        });
    }

    protected GoogleImaVideo constructGoogleImaVideo(){
        return new GoogleImaVideo(m_context, m_adPlayer, m_adsManager);
    }

    protected void cleanUpAfterRequest(){ cleanUpAfterRequest(false); }

    /**
     * Removes this provider as a listener so stale callbacks stop arriving. The AdsManager is
     * destroyed unless ownership has passed on. The request flag is reset in every case.
     */
    protected void cleanUpAfterRequest(boolean keepAdsManager){
        if (m_adsLoader != null){
            m_adsLoader.removeAdErrorListener(this);
            m_adsLoader.removeAdsLoadedListener(this);
            m_adsLoader = null;
        }

        if (m_adsManager != null){
            m_adsManager.removeAdErrorListener(this);
            m_adsManager.removeAdEventListener(this);
            if (!keepAdsManager) m_adsManager.destroy();
            m_adsManager = null;
        }

        m_adPlayer = null;
        m_requestIsActive = false;
    }

    @Override
    public void onAdError(AdErrorEvent event){
        ZLog.error(TAG, "Got ad error: " + event.getError().toString() + ".");
        // Errors from the loader and from the manager both end the request as a failure.
        onInterstitialRequestFailed();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event){
        ZLog.error(TAG, "Ads manager is loaded. Will request ads shortly...");
        // The manager's events come back to this class; init() starts loading, and the LOADED
        // event then completes the request.
        m_adsManager = event.getAdsManager();
        m_adsManager.addAdErrorListener(this);
        m_adsManager.addAdEventListener(this);
        m_adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event){
        ZLog.error(TAG, "Got ad event: " + event.getType().toString() + ".");
        // Only LOADED finishes the request; other event types are only logged.
        switch (event.getType()){
            case LOADED:
                onInterstitialRequestSucceeded();
                break;
        }
    }

    protected native void notifyInterstitialRequestFailed();

    protected native void notifyInterstitialRequestSucceeded(final GoogleImaVideo video);
}
