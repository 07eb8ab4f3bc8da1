// Stand-in for Play services' ResultCallback (play-services-base, Google Maven only, an AAR). Called
// members only.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
