// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree. One linear video
// ad played by the app's player: init() has the player load the media file (LOADED), start() pauses the
// content, lays the SDK's click-through area over the ad container and plays; the player's end completes the
// ad and resumes the content, a tap on the click-through area is a click, a player error an ad error.
// Events reach the listeners on the main thread, after the call that caused them, as from the SDK.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private final AdDisplayContainer m_container;
    private final String m_mediaUrl;
    private final List<AdErrorEvent.AdErrorListener> m_errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdEvent.AdEventListener> m_eventListeners = new CopyOnWriteArrayList<>();
    private final PlayerCallback m_playerCallback = new PlayerCallback();
    private View m_clickThrough;
    private boolean m_destroyed;

    AdsManager(AdDisplayContainer container, String mediaUrl) {
        m_container = container;
        m_mediaUrl = mediaUrl;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        m_errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        m_errorListeners.remove(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        m_eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        m_eventListeners.remove(listener);
    }

    public void init() {
        m_container.m_player.addCallback(m_playerCallback);
        m_container.m_player.loadAd(m_mediaUrl);
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        // Only these events and those of the player's end are fired. The SDK also fires STARTED,
        // the quartiles and ALL_ADS_COMPLETED, and pings the ad's tracking URLs.
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        ViewGroup adContainer = m_container.m_adContainer;
        m_clickThrough = new View(adContainer.getContext());
        // A tap only fires CLICKED; the SDK also opens the ad's click-through page.
        m_clickThrough.setOnClickListener(view -> fire(AdEvent.AdEventType.CLICKED));
        adContainer.addView(m_clickThrough);
        m_container.m_player.playAd();
    }

    public void destroy() {
        m_destroyed = true;
        m_errorListeners.clear();
        m_eventListeners.clear();
        // The player may be telling its callbacks right now; this one leaves after that.
        post(() -> m_container.m_player.removeCallback(m_playerCallback));
        if (m_clickThrough != null && m_clickThrough.getParent() != null) {
            ((ViewGroup) m_clickThrough.getParent()).removeView(m_clickThrough);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void fire(AdEvent.AdEventType type) {
        post(() -> {
            if (!m_destroyed) {
                AdEvent event = new AdEvent(type);
                for (AdEvent.AdEventListener listener : m_eventListeners) {
                    listener.onAdEvent(event);
                }
            }
        });
    }

    private class PlayerCallback implements VideoAdPlayer.VideoAdPlayerCallback {
        public void onPlay() {}

        public void onPause() {}

        public void onResume() {}

        public void onVolumeChanged(int percentage) {}

        public void onEnded() {
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        }

        public void onError() {
            post(() -> {
                if (!m_destroyed) {
                    AdErrorEvent event = new AdErrorEvent(new AdError("The video player failed to play the ad."));
                    for (AdErrorEvent.AdErrorListener listener : m_errorListeners) {
                        listener.onAdError(event);
                    }
                }
            });
        }
    }
}
