/*
 * Bridges OneSignal to native code. initialize resets the launch preference and installs the open
 * handler, tag calls pass straight to OneSignal, and opened notifications reach the native
 * onNotificationReceived. glInitialisedCallback runs queued work in order once GL is ready.
 */
package com.zaldelix.ctr.pushes;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.onesignal.OneSignal;
import com.zf.ZPreferences;
import com.zf.log.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PushManagerOneSignal implements PushManagerInterface
{
    private static final String TAG = "PushManager";
    /**
     * Work waiting for GL initialization. The synchronized wrapper synchronizes each single size,
     * get and remove call, but the drain loop as a whole is not atomic.
     */
    private final List<Runnable> deferredNotifications = Collections.synchronizedList(new LinkedList<Runnable>());

    private boolean glInited = false;
    private final GLSurfaceView m_view;



    public PushManagerOneSignal(GLSurfaceView view)
    {
        m_view = view;
    }

    @Override
    public void initialize(Context context, Activity activity, GLSurfaceView view)
    {
        Logger.debug(TAG, "Initialize One signal manager");
        // Cleared before the handler is installed, so it only becomes true if an open callback
        // with launced false arrives after this point.
        ZPreferences.instance.setBoolean("PREFS_LAUNCHED_PUSH_ONE_SIGNAL", false, true);
        OneSignal.startInit(context)
                .setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler(PushManagerOneSignal.this))
                .init();
        OneSignal.d(false);
    }

    @Override
    public void setTag(String tag, String value)
    {
        Logger.debug(TAG, "Send Tag: " + tag + "=" + value);
        OneSignal.sendTag(tag, value);
    }

    @Override
    public void setTags(String tags)
    {
        Logger.debug(TAG, "Send Tags: " + tags);
        OneSignal.sendTags(tags);
    }

    @Override
    public void glInitialisedCallback()
    {
        glInited = true;
        while (deferredNotifications.size() > 0)
        {
            // Runs the head before removing it, so order is first-in first-out and a task that
            // throws stays at the head of the list.
            deferredNotifications.get(0).run();
            deferredNotifications.remove(0);
        }
    }

    @Override
    public void register()
    {
        Logger.debug(TAG, "Register One signal skip. User registered automatic.");
    }

    final native void onNotificationReceived(String data, boolean launced);
}
