/*
 * Static helpers that every test uses to drive one game instance. start clears the main-activity
 * flag and the locator's context, then builds the launcher activity. service and interpreter read
 * objects from the view's JNI manager, the same table the engine reads. drainGlThread blocks until
 * the GL queue catches up. close destroys the view and clears the flag again, so a test may close
 * and start the game more than once in the same JVM.
 */
package com.zf;

import android.content.Intent;

import com.zaldelix.ctr2.CTR2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the game's launcher activity as the system would, reaches the objects the
 * engine sees, and tears the game down through ZView.onDestroy (ZActivity.onDestroy ends the
 * process).
 */
public final class Game {
    public static ActivityController<CTR2Activity> start(Intent intent) {
        // Each test is a fresh process for the game: no main activity yet, no context from before.
        ZActivity.main = false;
        ServiceLocator.getInstance().setGlobalContext(null);
        // setup() drives the activity through create, start, resume and visible, so the returned
        // controller holds a running game.
        return Robolectric.buildActivity(CTR2Activity.class, intent).setup();
    }

    public static CTR2Activity launch() {
        return start(new Intent()).get();
    }

    /**
     * Looks the key up in the view's JNI manager, the same map whose entries the engine reaches.
     */
    public static Object service(ZActivity activity, String key) {
        return activity.view.getJNIManager().get(key);
    }

    /** The interpreter the engine reaches through the game's widget accessor. */
    public static IntentInterpreter interpreter(ZActivity activity) {
        return ((ZWidgetAccessor) service(activity, ZView.WidgetAccessorJNIKey)).intentInterpreter;
    }

    /** Waits until everything queued on the GL thread so far has run. */
    public static void drainGlThread(ZActivity activity) {
        final CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs this event only after the events queued before it, so the countdown
        // marks that all earlier work has finished.
        activity.view.queueEvent(done::countDown);
        try {
            // Ten seconds bounds the wait, so a blocked GL thread fails the test instead of
            // hanging it.
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread is stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void close(ZActivity activity) {
        activity.view.onDestroy();
        // Cleared after the destroy as well as in start, so a relaunch in the same test also
        // counts as a first launch.
        ZActivity.main = false;
    }
}
