// Stand-in for Google Mobile Ads' Ad Manager request (play-services-ads), served only from Google's Maven
// repository. Called members only, written from the callers in this tree. The stand-in's server serves by
// ad unit alone, so what a request carries is kept but decides nothing.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest {
    private final Location m_location;
    private final boolean m_childDirected;
    private final Map<String, String> m_customTargeting;

    private PublisherAdRequest(Builder builder) {
        m_location = builder.m_location;
        m_childDirected = builder.m_childDirected;
        m_customTargeting = Collections.unmodifiableMap(new HashMap<>(builder.m_customTargeting));
    }

    public static final class Builder {
        private Location m_location;
        private boolean m_childDirected;
        private final Map<String, String> m_customTargeting = new HashMap<>();

        public Builder setLocation(Location location) {
            m_location = location;
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            m_childDirected = childDirected;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            m_customTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
