// Stand-in for Play services' ConnectionResult (play-services-base, Google Maven only, an AAR).
// Called members only: why the Play Games stand-in refused to connect.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
