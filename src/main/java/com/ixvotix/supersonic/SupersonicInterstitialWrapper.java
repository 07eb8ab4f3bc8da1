/*
 * Wraps the ironSource LevelPlay interstitial API in a lazily created singleton.
 * requestInterstitial answers at once when an ad is ready. Otherwise it stores the listener,
 * starts a load and schedules a timeout, and the SDK's ready or load-failed callback then answers
 * every stored listener together. Only one show runs at a time: the show listener is held from
 * showInterstitial until the SDK reports the ad closed or failed to show. m_isReady caches
 * readiness, and is set by the UI-thread refresh, by load results and by starting a show.
 */
package com.ixvotix.supersonic;

import com.zf.ServiceLocator;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interstitial counterpart of SupersonicVideoWrapper: a singleton that turns the SDK's interstitial
 * callbacks into request and show results, holding its listeners weakly. Unlike rewarded video, an
 * interstitial is loaded on request.
 */
public class SupersonicInterstitialWrapper {
    private static final String TAG = "SupersonicInterstitialWrapper";
    /**
     * Seconds before RequestTooLongNotifier fails a request that no load result has answered yet.
     */
    private static final long c_requestTimeoutInSeconds = 12;
    /**
     * Requests waiting for the next load result, guarded by locking the list itself, because the
     * timeout runs on the ad thread scheduler.
     */
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<>();
    /**
     * Non-null from the start of a show until onAdClosed or onAdShowFailed; a second show in that
     * time gets error 510.
     */
    private WeakReference<SupersonicShowListener> m_showListener = null;
    /**
     * Atomic because the UI-thread runnable writes it while the caller's thread reads it.
     */
    private AtomicBoolean m_isReady = new AtomicBoolean(false);

    public static SupersonicInterstitialWrapper getInstance() {
        return LazyHolder.s_instance;
    }

    public boolean isReady() {
        // Refreshes the readiness on the UI thread; the value returned is the last known one.
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_isReady.set(IronSource.isInterstitialReady());
            }
        });
        // Example: just after the SDK becomes ready, the first call can still return false, and a
        // later call sees true.
        return m_isReady.get();
    }

    public void requestInterstitial(SupersonicRequestListener requestListener) {
        // A null listener is ignored and nothing is loaded.
        if (requestListener == null) {
            return;
        }

        // A ready ad answers the request at once, with no load and no timeout.
        if (isReady()) {
            requestListener.onInterstitialRequestSucceeded();
            return;
        }

        // Stored before the load starts, so a result that arrives quickly still finds the
        // listener.
        synchronized (m_requestListeners) {
            m_requestListeners.add(new WeakReference<>(requestListener));
        }

        IronSource.loadInterstitial();

        // Without a ZAdContext no timeout is scheduled, and the request waits for the SDK's
        // answer.
        ZAdContext adContext = ServiceLocator.getInstance().get(ZAdContext.class);
        if (adContext != null) {
            // The notifier also holds the listener weakly, so the pending timeout does not keep it
            // alive.
            adContext.getAdThreadScheduler().schedule(new RequestTooLongNotifier(requestListener), c_requestTimeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    public void showInterstitial(SupersonicShowListener showListener) {
        if (showListener == null) {
            return;
        }

        // Not ready: the held show listener is cleared as well, and the caller gets error 510.
        if (!isReady()) {
            m_showListener = null;
            showListener.onInterstitialError(new IronSourceError(510, "Interstitial is not available yet."));
        } else if (m_showListener != null) {
            showListener.onInterstitialError(new IronSourceError(510, "Interstitial is already being displayed."));
        } else {
            m_showListener = new WeakReference<>(showListener);
            // Marked not ready before showing, so this ad is not offered twice and the next
            // request loads a new one.
            m_isReady.set(false);

            IronSource.showInterstitial();
        }
    }

    private SupersonicInterstitialWrapper() {
        // The SDK keeps one interstitial listener, so this replaces any set earlier, including
        // one set by SupersonicInterstitialAdSource.
        IronSource.setLevelPlayInterstitialListener(new SupersonicInterstitialListener());
    }

    /**
     * The JVM creates the wrapper when LazyHolder is first used by getInstance(), once and
     * thread-safely, so the SDK listener is registered once.
     */
    private static class LazyHolder {
        private static final SupersonicInterstitialWrapper s_instance = new SupersonicInterstitialWrapper();
    }

    /**
     * Matches by identity and returns true only when this call removed the entry. So either the
     * timeout or the load result answers a listener, never both.
     */
    private boolean removeRequestListener(SupersonicRequestListener requestListener) {
        synchronized (m_requestListeners) {
            for (WeakReference<SupersonicRequestListener> current : m_requestListeners) {
                if (current.get() == requestListener) {
                    // Returns at once after the removal, so iteration never continues over the
                    // changed list.
                    return m_requestListeners.remove(current);
                }
            }
        }
        return false;
    }

    /**
     * A null error means the load succeeded.
     */
    private void answerRequests(IronSourceError error) {
        ArrayList<WeakReference<SupersonicRequestListener>> listeners;
        synchronized (m_requestListeners) {
            // Copied and cleared under the lock, then answered outside it. A listener that
            // requests again adds to the emptied list, not to the one being iterated.
            listeners = new ArrayList<>(m_requestListeners);
            m_requestListeners.clear();
        }

        for (WeakReference<SupersonicRequestListener> listener : listeners) {
            SupersonicRequestListener strong = listener.get();
            // Listeners already collected are skipped without notice.
            if (strong == null) {
                continue;
            }

            if (error == null) {
                strong.onInterstitialRequestSucceeded();
            } else {
                strong.onInterstitialRequestFailed(error);
            }
        }

        m_isReady.set(error == null);
    }

    /**
     * Null both when no show is running and when the show's listener has been collected.
     */
    private SupersonicShowListener currentShowListener() {
        return m_showListener != null ? m_showListener.get() : null;
    }

    /**
     * Fails a request with error 509 if it is still waiting when the timeout fires.
     */
    private class RequestTooLongNotifier implements Runnable {
        private final WeakReference<SupersonicRequestListener> m_requester;

        RequestTooLongNotifier(SupersonicRequestListener requester) {
            m_requester = new WeakReference<>(requester);
        }

        @Override
        public void run() {
            SupersonicRequestListener requester = m_requester.get();
            // The timeout answers only if the listener is still alive and is still listed; a
            // listener a load result already answered has been removed.
            if (requester != null && removeRequestListener(requester)) {
                requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }
    }

    private class SupersonicInterstitialListener implements LevelPlayInterstitialListener {
        @Override
        public void onAdReady(AdInfo adInfo) {
            ZLog.debug(TAG, "Supersonic interstitial is ready.");
            answerRequests(null);
        }

        @Override
        public void onAdLoadFailed(IronSourceError error) {
            ZLog.debug(TAG, "Supersonic interstitial failed to load: " + error);
            answerRequests(error);
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            SupersonicShowListener listener = currentShowListener();
            if (listener != null) {
                listener.onInterstitialStarted();
            }
        }

        /**
         * Only logged: the listener hears of the start through onAdOpened and of the end through
         * onAdClosed.
         */
        @Override
        public void onAdShowSucceeded(AdInfo adInfo) {
            ZLog.debug(TAG, "Supersonic interstitial has been shown.");
        }

        @Override
        public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
            SupersonicShowListener listener = currentShowListener();
            if (listener != null) {
                listener.onInterstitialError(error);
            }
            // Cleared even when the listener was collected, so a new show can start.
            m_showListener = null;
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            SupersonicShowListener listener = currentShowListener();
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            SupersonicShowListener listener = currentShowListener();
            if (listener != null) {
                listener.onInterstitialEnded();
            }
            // Clearing here ends the one-show-at-a-time block that showInterstitial checks.
            m_showListener = null;
        }
    }
}
