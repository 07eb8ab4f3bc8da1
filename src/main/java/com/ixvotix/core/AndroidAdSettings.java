package com.ixvotix.core;

import bc.b_2;

import ec.a_2;

import java.util.HashMap;

public class AndroidAdSettings
{
    public AndroidAdSettings()
    {
        b_2.f().h(this);
    }

    public void cleanup()
    {
        b_2.f().g(AndroidAdSettings.class, null);
    }

    public native boolean nativeIsCoppaRestricted();
    public native boolean nativeIsConsentGiven();
    public native boolean nativeIsLocationAllowed();
    public native HashMap<String, String> nativeGetTargetParameters();


    public void notifyConsentStatusChanged()
    {
        b_2.f().d().l(new GdprConsentStatusChanged());
    }

    public void notifyCoppaStatusChanged()
    {
        b_2.f().d().l(new AdCoppaRestrictionChanged());
    }


    /**
     * Returns whatever the context currently holds. Pushed changes arrive separately through
     * onAdvertisingIdUpdated.
     */
    public String advertisingId()
    {
        return b_2.f().b(ZAdContext.class).getAdvertisingId();
    }

    public native void nativeAdvertisingIdUpdated(String advertisingId, boolean isAdTrackingLimited);

    /**
     * The native update is queued through runOnGameThread rather than called on the thread that
     * delivers the event.
     */
    public void onAdvertisingIdUpdated(AdvertisingId.Updated evt)
    {
        b_2.f().b(a_2.class).runOnGameThread(() ->
        {
            nativeAdvertisingIdUpdated(evt.newAdvertisingId, evt.isAdTrackingLimited);
        });
    }
}
