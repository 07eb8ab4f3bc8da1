// Stand-in for Google Mobile Ads (play-services-ads), served only from Google's Maven repository. The request
// the SDK hands a custom event; the custom events in this tree read nothing from it.
package com.google.android.gms.ads.mediation;

/**
 * No members, unlike the real interface.
 */
public interface MediationAdRequest {
}
