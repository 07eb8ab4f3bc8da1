// Stand-in for Google Mobile Ads' Ad Manager request (play-services-ads), served only from Google's Maven
// repository. Called members only, written from the callers in this tree. The stand-in's server serves by
// ad unit alone, so what a request is given (location, child-directed flag, custom targeting) is dropped.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {
    public static final class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
