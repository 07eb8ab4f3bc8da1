/*
 * Shadows ANRSupervisor so its start runs the real method only while the static flag is on, and
 * gives tests running and await to watch the supervisor's loop.
 */
package com.zaldelix.ctr2.anrsupervisor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper and ANRSupervisor's shadow for every test (robolectric.properties): the watchdog
 * starts only while a test has set on. Its check runs only when a test idles the main looper, so
 * elsewhere a test holding the main thread past 4.8 s would end the test JVM. Also reads whether
 * the game's watchdog loop runs, as the main looper runs its checks.
 */
@Implements(ANRSupervisor.class)
public final class Watchdog {
    /**
     * Static and shared by all tests, so a test that sets it must reset it, as CTR2ActivityTest's
     * tearDown does.
     */
    public static boolean on;

    @RealObject private ANRSupervisor real;

    @Implementation
    protected void start() {
        // The reflector's @Direct call reaches the real ANRSupervisor.start; calling real.start()
        // here would re-enter this shadow.
        if (on) reflector(Supervisor.class, real).start();
    }

    @ForType(ANRSupervisor.class)
    interface Supervisor {
        @Direct void start();
    }

    public static boolean running(ANRSupervisor watchdog) {
        // Reads the supervisor's runnable field directly; running means isStopped is false.
        return !watchdog.mSupervisorRunnable.isStopped();
    }

    /** Runs the main looper until running(watchdog) is want, for up to 5 s. */
    public static void await(ANRSupervisor watchdog, boolean want) {
        // Counted, since Robolectric's clock stands still here.
        for (int i = 0; running(watchdog) != want; i++) {
            // 250 rounds of 20 ms give the 5 s limit, and the message names the state the watchdog
            // stayed in.
            if (i == 250) throw new AssertionError("watchdog running: " + !want);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the wait rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
