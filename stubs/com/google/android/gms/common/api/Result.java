// Stand-in for Play services' Result (play-services-base, Google Maven only, an AAR). Called members
// only: every answer of the Play Games stand-in carries its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
