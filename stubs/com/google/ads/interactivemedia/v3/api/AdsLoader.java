// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree. requestAds reads
// the ad tag (a VAST document at the tag's URL; file: and loopback URLs are all a test offers) and takes its
// first MediaFile; the listeners hear on the main thread, as from the SDK: an AdsManager for that media
// file, or an error when the tag can't be read or names no media file.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private static final Pattern MEDIA_FILE =
            Pattern.compile("<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:]]>)?\\s*</MediaFile>", Pattern.DOTALL);

    private final List<AdsLoadedListener> m_loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> m_errorListeners = new CopyOnWriteArrayList<>();

    AdsLoader() {}

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        m_loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        m_loadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        m_errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        m_errorListeners.remove(listener);
    }

    public void requestAds(AdsRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String mediaUrl;
            try (InputStream in = new URL(request.m_adTagUrl).openStream()) {
                // Only the first MediaFile element is taken, matched as text. No wrapper's
                // VASTAdTagURI is followed and nothing is chosen by type or size. The SDK parses
                // the VAST, follows wrappers and chooses among the media files.
                Matcher mediaFile = MEDIA_FILE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!mediaFile.find()) {
                    throw new IOException("the ad tag's VAST names no media file");
                }
                mediaUrl = mediaFile.group(1);
            } catch (IOException e) {
                AdErrorEvent event = new AdErrorEvent(new AdError("Ad tag failed to load: " + e.getMessage()));
                for (AdErrorEvent.AdErrorListener listener : m_errorListeners) {
                    listener.onAdError(event);
                }
                return;
            }
            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request.m_container, mediaUrl));
            for (AdsLoadedListener listener : m_loadedListeners) {
                listener.onAdsManagerLoaded(event);
            }
        });
    }
}
