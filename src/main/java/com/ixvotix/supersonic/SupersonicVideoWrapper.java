/*
 * Exposes the IronSource rewarded video as interstitial-style request and show calls through one
 * shared instance. A request succeeds at once when the cached availability is true. Otherwise the
 * listener is queued by weak reference, and a timeout is scheduled to fail it after twelve
 * seconds. The SDK availability callback drains the queue under its lock and notifies every
 * listener that is still alive. A queued entry is therefore answered by that callback or by the
 * timeout, whichever takes it out of the list first. Only one show listener is held at a time:
 * showInterstitial sets it, and the close and show-failure callbacks clear it.
 */
package com.ixvotix.supersonic;

import com.zf.ServiceLocator;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoWrapper {
    private static final String TAG = "SupersonicVideoWrapper";
    /**
     * Delay before RequestTooLongNotifier runs for a queued request.
     */
    private static final long c_requestTimeoutInSeconds = 12;
    /**
     * Guarded by synchronizing on the list itself. Entries whose listener has been collected stay
     * here until the next availability callback clears the list.
     */
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<>();
    /**
     * Set by showInterstitial and reset to null on close or show failure. While it is non-null, a
     * second show is refused.
     */
    private WeakReference<SupersonicShowListener> m_showListener = null;
    /**
     * Last known availability, written by the UI-thread refresh in isReady and by the availability
     * callbacks.
     */
    private AtomicBoolean m_isReady = new AtomicBoolean(false);

    /**
     * The holder class is initialised on the first call, and JVM class initialisation guarantees
     * the instance is built once across threads.
     */
    public static SupersonicVideoWrapper getInstance() {
        return LazyHolder.get();
    }

    /*
        public methods
     */
    public boolean isReady() {
        // Refreshes the availability on the UI thread; the value returned is the last known one.
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_isReady.set(IronSource.isRewardedVideoAvailable());
            }
        });
        return m_isReady.get();
    }

    public boolean removeRequestListener(SupersonicRequestListener requestListener) {
        // By searching for it, we find the WeakReference pointing to it and we get our hands on a strong
        // reference to the listener, ensuring that it won't be cleaned up until we return from this function.
        boolean wasRemoved = false;
        synchronized (m_requestListeners) {
            WeakReference<SupersonicRequestListener> wrappedRequestListener = null;
            for (WeakReference<SupersonicRequestListener> current : m_requestListeners) {
                SupersonicRequestListener strongCurrent = current.get();
                // Listeners are matched by identity, not equals, and collected entries are
                // skipped.
                if (strongCurrent != null && strongCurrent == requestListener) {
                    wrappedRequestListener = current;
                    break;
                }
            }

            if (wrappedRequestListener != null) {
                // WeakReference does not override equals, so this removes exactly the entry found,
                // even if another entry points to the same listener.
                wasRemoved = m_requestListeners.remove(wrappedRequestListener);
            }
        }

        // A true result tells RequestTooLongNotifier that the request was still pending and may be
        // failed.
        return wasRemoved;
    }

    public void removeShowListener(SupersonicShowListener showListener) {
        // The stored listener is cleared only when the caller passes the current one, so a stale
        // listener cannot drop another caller's registration.
        SupersonicShowListener strongCurrent = m_showListener != null ? m_showListener.get() : null;
        if (strongCurrent != null && strongCurrent == showListener) {
            m_showListener = null;
        }
    }

    public void requestInterstitial(SupersonicRequestListener requestListener) {
        if (requestListener == null) {
            return;
        }

        // A true cached value answers the listener synchronously. It is then never queued and no
        // timeout is scheduled.
        if (isReady()) {
            requestListener.onInterstitialRequestSucceeded();
            return;
        }

        synchronized (m_requestListeners) {
            m_requestListeners.add(new WeakReference<>(requestListener));
        }

        // With no ad context, no timeout is scheduled, and only an availability callback will
        // answer this listener.
        ZAdContext adContext = ServiceLocator.getInstance().get(ZAdContext.class);
        if (adContext != null) {
            // The notifier keeps its own weak reference, so if the listener is collected first,
            // the timeout does nothing.
            adContext.getAdThreadScheduler().schedule(new RequestTooLongNotifier(requestListener), c_requestTimeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    public void showInterstitial(SupersonicShowListener showListener) {
        if (showListener == null) {
            return;
        }

        // Clearing the stored listener here also means the next show is not refused as already
        // displaying.
        if (!isReady()) {
            m_showListener = null;
            showListener.onInterstitialError(new IronSourceError(510, "Video is not available yet."));
        } else if (m_showListener != null) {
            showListener.onInterstitialError(new IronSourceError(510, "Video is already been displayed."));
        } else {
            m_showListener = new WeakReference<>(showListener);

            // No placement is passed. The listener is reached through SupersonicVideoListener on
            // open, close or show failure.
            IronSource.showRewardedVideo();
        }
    }

    /*
        Constructors
     */
    private SupersonicVideoWrapper() {
        // The SDK listener is registered once, when the singleton is built.
        // SupersonicVideoAdSource also sets this SDK slot, and whichever sets it last receives the
        // events.
        IronSource.setLevelPlayRewardedVideoListener(new SupersonicVideoListener());
    }

    /*
        Inner classes
     */
    private static class LazyHolder {
        private static final SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();

        static SupersonicVideoWrapper get() {
            return s_instance;
        }
    }

    /**
     * Timeout task that fails a request still waiting for an availability callback.
     */
    private class RequestTooLongNotifier implements Runnable {
        private final WeakReference<SupersonicRequestListener> m_requester;

        RequestTooLongNotifier(SupersonicRequestListener requester) {
            m_requester = new WeakReference<>(requester);
        }

        @Override
        public void run() {
            SupersonicRequestListener requester = m_requester.get();
            if (requester == null) {
                return;
            }

            // Removal fails when the callback has already drained the entry. For example, with a
            // request at 0 s and the ad available at 5 s, the callback notifies and clears the
            // list, so at 12 s nothing is sent.
            if (removeRequestListener(requester)) {
                // We were waiting for the callback for too long, it probably has timed out, we must decline the request.
                requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }
    }

    private class SupersonicVideoListener implements LevelPlayRewardedVideoListener {
        private void onAvailabilityChanged(boolean isAvailable) {
            ZLog.debug(TAG, "Supersonic video " + (isAvailable ? "became available." : "is no longer available."));

            // Get all of the current request listeners up to this moment, and remove them, the newly added ones should not be notified.
            ArrayList<WeakReference<SupersonicRequestListener>> listeners;
            synchronized (m_requestListeners) {
                // The list is copied and cleared under the lock so that callbacks run outside it.
                // A listener that requests again from its callback is queued for the next change.
                listeners = new ArrayList<>(m_requestListeners);
                m_requestListeners.clear();
            }

            // Set before notifying, so a listener that shows from its callback finds the ad ready.
            m_isReady.set(isAvailable);

            for (WeakReference<SupersonicRequestListener> listener : listeners) {
                SupersonicRequestListener strong = listener.get();
                if (strong == null) {
                    continue;
                }

                // Losing availability fails every pending live request at once instead of leaving
                // them to time out.
                if (isAvailable) {
                    strong.onInterstitialRequestSucceeded();
                } else {
                    strong.onInterstitialRequestFailed(new IronSourceError(509, "Ads are no longer available."));
                }
            }
        }

        @Override
        public void onAdAvailable(AdInfo adInfo) {
            onAvailabilityChanged(true);
        }

        @Override
        public void onAdUnavailable() {
            onAvailabilityChanged(false);
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            ZLog.debug(TAG, "Supersonic video has been opened.");
            SupersonicShowListener listener;
            // If the weak reference has been collected, the event is dropped.
            if (m_showListener != null && (listener = m_showListener.get()) != null) {
                listener.onInterstitialStarted();
            }
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            ZLog.debug(TAG, "There was an error while showing Supersonic video : " + ironSourceError);
            SupersonicShowListener listener;
            if (m_showListener != null && (listener = m_showListener.get()) != null) {
                listener.onInterstitialError(ironSourceError);
            }

            // Cleared after a failure so that the next showInterstitial is accepted.
            m_showListener = null;
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
            ZLog.debug(TAG, "Supersonic video has been clicked.");
        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            // Nothing is forwarded; the reward is only logged.
            ZLog.debug(TAG, "Supersonic video has a reward, but we don't use it.");
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            ZLog.debug(TAG, "Supersonic video has been closed.");
            SupersonicShowListener listener;
            if (m_showListener != null && (listener = m_showListener.get()) != null) {
                listener.onInterstitialEnded();
            }

            // Clearing here ends the show, so a later showInterstitial is accepted when the ad is
            // ready.
            m_showListener = null;
        }
    }
}
