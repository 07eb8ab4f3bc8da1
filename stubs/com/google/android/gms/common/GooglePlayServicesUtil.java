// Stand-in for Play services' GooglePlayServicesUtil (play-services-base), which is served only from
// Google's Maven repository. Called members only, written from the callers in this tree: AdvertisingId
// reads the error-dialog tag.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    public static final String GMS_ERROR_DIALOG = "GooglePlayServicesErrorDialog";
}
