/*
 * Shared helper for the ad tests. start launches the game and keeps the GL view and layout from
 * the service locator. heard records each engine callback together with the thread it ran on.
 * settle, settleUntilHeard and runScheduledNow let a test drain, in a known order, the UI looper,
 * the game thread and the ad scheduler.
 */
package com.ixvotix.core;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zf.Game;
import com.zf.ServiceLocator;
import com.zf.ZActivity;
import com.zf3.threads.AndroidThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Starts the game as the ad classes find it, and records what reaches the engine. */
public final class AdHost {
    /**
     * Static and synchronized because callbacks arrive from the GL, UI and ad threads. start
     * empties it for each test.
     */
    public static final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    public static GLSurfaceView glView;
    public static RelativeLayout layout;

    /** Starts the game (a fresh process: no context yet), then makes the engine's thread manager. */
    public static ZActivity start() {
        engine.clear();
        ServiceLocator.getInstance().setGlobalContext(null);
        ZActivity game = Game.launch();
        glView = ServiceLocator.getInstance().get(GLSurfaceView.class);
        layout = ServiceLocator.getInstance().get(RelativeLayout.class);
        new AndroidThreadManager(0);
        return game;
    }

    public static void heard(String call) {
        boolean game = Thread.currentThread().getName().startsWith("GLThread");
        // A call on a thread whose name starts with GLThread is stored as "click@game", on the
        // main looper as "click@ui", and anywhere else as "click@other".
        engine.add(call + (game ? "@game" : Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@other"));
    }

    /** Runs what was posted to the UI thread and waits for the game thread to run what reached it. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind everything already sent to the GL thread, so its countdown shows that
        // earlier events have run.
        glView.queueEvent(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("game thread stuck");
        // Idled a second time because game-thread work may have posted back to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the ad thread's delayed tasks now, in their order. */
    public static void runScheduledNow(ZAdContext context) {
        Runnable[] tasks = ((ScheduledThreadPoolExecutor) context.getAdThreadScheduler()).getQueue().toArray(new Runnable[0]);
        // Sorting by remaining delay runs the tasks in the order their timers would fire, for
        // example a 1 s task before a 5 s one, without waiting.
        Arrays.sort(tasks, Comparator.comparingLong(task -> ((Delayed) task).getDelay(TimeUnit.NANOSECONDS)));
        for (Runnable task : tasks) task.run();
    }

    /** Settles until the engine has heard this many calls (the ad thread works on its own). */
    public static void settleUntilHeard(int calls) throws InterruptedException {
        // At most 250 rounds of a settle plus 20 ms sleep, so about 5 s of sleeping at least
        // before giving up. The final settle drains whatever the last call posted.
        for (int i = 0; i < 250 && engine.size() < calls; i++) {
            settle();
            Thread.sleep(20);
        }
        settle();
    }
}
