// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "AdError: " + getMessage();
    }
}
