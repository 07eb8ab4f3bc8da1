package com.zaldelix.ctr2.anrsupervisor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helper. The game's watchdog ends the process when its check, posted to the main looper,
 * is not run within 4.8 s, and a test's end drops what the looper holds: so Game.close stops it
 * and runs its checks until its loop has ended.
 */
public final class Watchdog {
    public static boolean running(ANRSupervisor watchdog) {
        return !watchdog.mSupervisorRunnable.isStopped();
    }

    /** Runs the main looper until running(watchdog) is want, for up to 5 s. */
    public static void await(ANRSupervisor watchdog, boolean want) {
        for (long end = System.currentTimeMillis() + 5000; running(watchdog) != want; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("watchdog running: " + !want);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void end(ANRSupervisor watchdog) {
        watchdog.stop();
        await(watchdog, false);
    }
}
