// Stand-in for Google Mobile Ads' Ad Manager banner view (play-services-ads), served only from Google's
// Maven repository. Called members only, written from the callers in this tree. A load asks the stand-in's
// server (AdManagerStandIn); a filled banner shows a plain placeholder of the first ad size, and a tap on it
// opens the ad (the listener hears it opened, then that the user left the app). Nothing refreshes, so pause
// and resume have no timer to hold.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdManagerStandIn;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    /**
     * With no sizes set, the banner here is BANNER-sized. The SDK's loadAd throws
     * IllegalStateException when no ad size is set.
     */
    private AdSize[] m_adSizes = { AdSize.BANNER };
    private String m_adUnitId;
    private AdListener m_adListener;
    private boolean m_destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * An empty list is kept here; the SDK rejects it with IllegalArgumentException.
     */
    public void setAdSizes(AdSize... adSizes) {
        m_adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        AdManagerStandIn.request(getContext(), m_adUnitId, item -> {
            if (m_destroyed) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            View ad = new View(getContext());
            ad.setBackgroundColor(Color.GRAY);
            ad.setLayoutParams(new LayoutParams((int) (m_adSizes[0].getWidth() * density), (int) (m_adSizes[0].getHeight() * density)));
            ad.setOnClickListener(view -> {
                AdListener listener = m_adListener;
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdClicked();
                    listener.onAdLeftApplication();
                }
            });
            removeAllViews();
            addView(ad);
            AdListener listener = m_adListener;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }, errorCode -> {
            AdListener listener = m_adListener;
            if (!m_destroyed && listener != null) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        m_destroyed = true;
        m_adListener = null;
        removeAllViews();
    }
}
