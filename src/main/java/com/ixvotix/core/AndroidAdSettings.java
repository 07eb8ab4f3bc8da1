/*
 * Bridges ad settings between native code and Java. Native methods let the native side read COPPA,
 * consent, location and targeting values, and the notify methods post change events on the service
 * locator's event bus. Advertising-id updates arrive on the ad event bus and are passed to native
 * code on the game thread. Construct it only after ZAdContext is registered, and call cleanup to
 * detach it.
 */
package com.ixvotix.core;

import com.zf.ServiceLocator;

import threading.GameThreadRunner;

import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;

public class AndroidAdSettings
{
    public AndroidAdSettings()
    {
        ServiceLocator.getInstance().register(this);
        // AdvertisingId posts its updates on the ad bus, which ZAdContext.initialize() made.
        final ZAdContext adContext = ServiceLocator.getInstance().get(ZAdContext.class);
        // Without a registered ZAdContext this instance never subscribes, so
        // onAdvertisingIdUpdated is never called for it.
        if (adContext != null)
            adContext.getAdEventBus().register(this);
    }

    public void cleanup()
    {
        ServiceLocator.getInstance().register(AndroidAdSettings.class, null);
        final ZAdContext adContext = ServiceLocator.getInstance().get(ZAdContext.class);
        if (adContext != null)
            adContext.getAdEventBus().unregister(this);
    }

    public native boolean nativeIsCoppaRestricted();
    public native boolean nativeIsConsentGiven();
    public native boolean nativeIsLocationAllowed();
    public native HashMap<String, String> nativeGetTargetParameters();


    public void notifyConsentStatusChanged()
    {
        ServiceLocator.getInstance().getEventBus().post(new GdprConsentStatusChanged());
    }

    public void notifyCoppaStatusChanged()
    {
        ServiceLocator.getInstance().getEventBus().post(new AdCoppaRestrictionChanged());
    }


    public String advertisingId()
    {
        return ServiceLocator.getInstance().get(ZAdContext.class).getAdvertisingId();
    }

    public native void nativeAdvertisingIdUpdated(String advertisingId, boolean isAdTrackingLimited);

    @Subscribe
    public void onAdvertisingIdUpdated(AdvertisingId.Updated evt)
    {
        // The native update is queued to run on the game thread, not on the thread that posted the
        // event.
        ServiceLocator.getInstance().get(GameThreadRunner.class).runOnGameThread(() ->
        {
            nativeAdvertisingIdUpdated(evt.newAdvertisingId, evt.isAdTrackingLimited);
        });
    }
}
