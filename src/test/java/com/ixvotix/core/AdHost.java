package com.ixvotix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.zf.ServiceLocator;
import com.zf3.threads.AndroidThreadManager;

import org.robolectric.Robolectric;

import java.util.*;
import java.util.concurrent.*;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Does for the ad classes what the game's view and the engine do, and records what reaches the engine. */
public final class AdHost {
    public static final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    public static GLSurfaceView glView;
    public static RelativeLayout layout;

    /** As ZView: the locator holds the activity, GL view and layout; the engine makes its thread manager. */
    public static Activity start() {
        engine.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.clear();
        locator.setGlobalContext(null);
        locator.init(activity);
        glView = new GLSurfaceView(activity);
        glView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            public void onSurfaceChanged(GL10 gl, int width, int height) {}
            public void onDrawFrame(GL10 gl) {}
        });
        layout = new RelativeLayout(activity);
        locator.register(GLSurfaceView.class, glView);
        locator.register(RelativeLayout.class, layout);
        new AndroidThreadManager(0);
        return activity;
    }

    public static void heard(String call) {
        boolean game = Thread.currentThread().getName().startsWith("GLThread");
        engine.add(call + (game ? "@game" : Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@other"));
    }

    /** Runs what was posted to the UI thread and waits for the game thread to run what reached it. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        glView.queueEvent(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("game thread stuck");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the ad thread's delayed tasks now, in their order. */
    public static void runScheduledNow(ZAdContext context) {
        Runnable[] tasks = ((ScheduledThreadPoolExecutor) context.getAdThreadScheduler()).getQueue().toArray(new Runnable[0]);
        Arrays.sort(tasks, Comparator.comparingLong(task -> ((Delayed) task).getDelay(TimeUnit.NANOSECONDS)));
        for (Runnable task : tasks) task.run();
    }

    /** Settles until the engine has heard this many calls (the ad thread works on its own). */
    public static void settleUntilHeard(int calls) throws InterruptedException {
        for (int i = 0; i < 250 && engine.size() < calls; i++) {
            settle();
            Thread.sleep(20);
        }
        settle();
    }
}
