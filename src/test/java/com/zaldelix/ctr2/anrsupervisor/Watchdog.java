package com.zaldelix.ctr2.anrsupervisor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Test helper: whether the game's watchdog loop runs, read as the main looper runs its checks. */
public final class Watchdog {
    public static boolean running(ANRSupervisor watchdog) {
        return !watchdog.mSupervisorRunnable.isStopped();
    }

    /** Runs the main looper until running(watchdog) is want, for up to 5 s. */
    public static void await(ANRSupervisor watchdog, boolean want) {
        // Counted, since Robolectric's clock stands still here.
        for (int i = 0; running(watchdog) != want; i++) {
            if (i == 250) throw new AssertionError("watchdog running: " + !want);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
