// Stand-in for Google Mobile Ads' Ad Manager interstitial (play-services-ads), served only from Google's
// Maven repository. Called members only, written from the callers in this tree. A load asks the stand-in's
// server (AdManagerStandIn). The SDK's own ad shows full screen in a dialog over the given activity: a tap
// on it is a click that leaves the app, dismissing it closes the ad. A line item naming a custom event is
// mediated as the SDK does: the class is made by name and asked for an ad, and what it tells its listener
// reaches this ad's listener; show() asks it to show, and it is destroyed once its ad closes or fails.
package com.google.android.gms.ads.doubleclick;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdManagerStandIn;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.function.Consumer;

public class PublisherInterstitialAd {
    private static final String TAG = "Ads";

    private final Context m_context;
    private String m_adUnitId;
    private AdListener m_adListener;
    private boolean m_loaded;
    private CustomEventInterstitial m_customEvent;

    public PublisherInterstitialAd(Context context) {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return m_adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    /**
     * The request argument is never read, so its targeting goes nowhere. There is also no check
     * that an ad unit id was set, where the real ad throws IllegalStateException from loadAd
     * without one.
     */
    public void loadAd(PublisherAdRequest request) {
        AdManagerStandIn.request(m_context, m_adUnitId, item -> {
            if (item.customEventClass == null) {
                m_customEvent = null;
                m_loaded = true;
                tell(AdListener::onAdLoaded);
                return;
            }
            try {
                m_customEvent = (CustomEventInterstitial) Class.forName(item.customEventClass).getConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.w(TAG, "Could not make custom event " + item.customEventClass, e);
                tell(listener -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR));
                return;
            }
            // The custom event always gets an empty MediationAdRequest and null extras, whatever
            // the request held, while the real SDK fills both from the ad request.
            m_customEvent.requestInterstitialAd(m_context, new Mediation(m_customEvent), item.serverParameter,
                    new MediationAdRequest() {}, null);
        }, errorCode -> tell(listener -> listener.onAdFailedToLoad(errorCode)));
    }

    public void show() {
        if (!m_loaded) {
            Log.w(TAG, "The interstitial has not loaded.");
            return;
        }
        m_loaded = false;
        if (m_customEvent != null) {
            m_customEvent.showInterstitial();
            return;
        }
        Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(m_context);
        ad.setBackgroundColor(Color.GRAY);
        ad.setOnClickListener(view -> tell(listener -> {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }));
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> tell(AdListener::onAdClosed));
        dialog.show();
        tell(AdListener::onAdOpened);
    }

    private void tell(Consumer<AdListener> call) {
        AdListener listener = m_adListener;
        if (listener != null) {
            call.accept(listener);
        }
    }

    /** What the custom event tells the SDK, passed on to this ad's listener. */
    private class Mediation implements CustomEventInterstitialListener {
        private final CustomEventInterstitial m_event;

        Mediation(CustomEventInterstitial event) {
            m_event = event;
        }

        private void end() {
            m_event.onDestroy();
            if (m_customEvent == m_event) {
                m_customEvent = null;
            }
        }

        public void onAdLoaded() {
            m_loaded = true;
            tell(AdListener::onAdLoaded);
        }

        public void onAdFailedToLoad(int errorCode) {
            end();
            tell(listener -> listener.onAdFailedToLoad(errorCode));
        }

        public void onAdOpened() {
            tell(AdListener::onAdOpened);
        }

        public void onAdClicked() {
            tell(AdListener::onAdClicked);
        }

        public void onAdLeftApplication() {
            tell(AdListener::onAdLeftApplication);
        }

        public void onAdClosed() {
            end();
            tell(AdListener::onAdClosed);
        }
    }
}
