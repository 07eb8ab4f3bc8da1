/*
 * Robolectric tests of the launcher activity, with ZRenderer's and ZVideoActivity's natives
 * replaced by shadows that record each call. Engine appends one string per native call and tags it
 * @gl when it runs on a thread whose name starts with GLThread, so tests check both order and
 * thread. Heard collects bus events. setUp clears the shared records and registers Heard. tearDown
 * unregisters it, closes the game left in the field and restores the US locale. Each test launches
 * through Game, drives the activity or view, drains the GL thread, then compares what was
 * recorded.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zaldelix.ctr2.CTR2Activity;
import com.zf.pushes.ZPushes;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lifecycle.CreateEvent;
import lifecycle.StartEvent;
import lifecycle.StopEvent;
import services.StartupEvent;

/**
 * Both shadows apply to every test here, so no native method of ZRenderer or ZVideoActivity runs
 * for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameStartTest.Engine.class, GameStartTest.Video.class})
public class GameStartTest {
    /** What reaches the engine through ZRenderer's natives. */
    @Implements(ZRenderer.class)
    public static class Engine {
        /**
         * Synchronized because calls arrive on the GL thread while the test thread reads and
         * clears the list. Static because the shadows are separate instances, so one list gathers
         * what all of them receive.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * The value nativeBackPressed returns. True means the engine took the press and the game
         * stays; false lets the activity finish.
         */
        static boolean backHandled;
        /**
         * The manager and asset manager from the last nativeViewCreated call. They are kept apart
         * from calls because the check is for identity, not order.
         */
        static Object[] viewCreated;

        private static void add(String call) {
            // A pause on a thread named GLThread 12 is recorded as pause@gl; on the test thread it
            // stays plain pause.
            calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? "@gl" : ""));
        }
        @Implementation protected void nativeOnPause() { add("pause"); }
        @Implementation protected void nativeOnResume() { add("resume"); }
        @Implementation protected boolean nativeBackPressed() { add("back"); return backHandled; }
        @Implementation protected boolean nativeMenuPressed() { add("menu"); return true; }
        /**
         * Records the value under k, so the test can tell which bundle reached the engine.
         */
        @Implementation protected void nativeSaveState(Bundle b) { add("save " + b.getString("k")); }
        @Implementation protected void nativeRestoreState(Bundle b) { add("restore " + b.getString("k")); }
        /**
         * Recorded in the native's own order of top, bottom, left, right.
         */
        @Implementation protected void nativeSurfaceViewDisplayCutoutApplied(int t, int b, int l, int r) {
            add("cutout " + t + "," + b + "," + l + "," + r);
        }
        @Implementation protected void nativeViewCreated(ZJNIManager m, AssetManager a) { viewCreated = new Object[] {m, a}; }
        @Implementation protected void nativePassTouch(float x, float y, int id, int type) {
            // Coordinates are cut to whole numbers; id is the pointer slot and type is the action
            // ordinal.
            add("touch " + (int) x + "," + (int) y + " slot " + id + " type " + type);
        }
        @Implementation protected void nativePassAccelerometer(float x, float y, float z) { add("accel " + x + "," + y + "," + z); }
    }

    @Implements(ZVideoActivity.class)
    public static class Video {
        /**
         * Counts finished playbacks. The native is static, so a counter stands in for a recorded
         * call.
         */
        static int finished;
        @Implementation protected static void nativePlaybackFinished() { finished++; }
    }

    // Subscribes to each bus event the tests check and keeps them in arrival order.
    public static class Heard {
        final List<Object> events = new ArrayList<>();
        @Subscribe public void on(StartupEvent e) { events.add(e); }
        @Subscribe public void on(CreateEvent e) { events.add(e); }
        @Subscribe public void on(GameActivityOnPauseCalled e) { events.add(e); }
        @Subscribe public void on(GameActivityOnResumeCalled e) { events.add(e); }
        @Subscribe public void on(StartEvent e) { events.add(e); }
        @Subscribe public void on(StopEvent e) { events.add(e); }
        @Subscribe public void on(ActivityResultReceived e) { events.add(e); }

        /**
         * Matches by isInstance, so a subclass of the asked type counts too.
         */
        boolean has(Class<?> type) {
            for (Object e : events) if (type.isInstance(e)) return true;
            return false;
        }
    }

    private final Heard heard = new Heard();
    private CTR2Activity game;

    @Before
    public void setUp() {
        Engine.calls.clear();
        Engine.backHandled = false;
        // Registered before any launch, so startup and create events posted during setup are
        // caught.
        ServiceLocator.getInstance().getEventBus().register(heard);
    }

    @After
    public void tearDown() {
        ServiceLocator.getInstance().getEventBus().unregister(heard);
        // A test that closed and relaunched leaves only its latest game here, and that one is
        // closed.
        if (game != null) Game.close(game);
        // Some tests change the default locale; it is reset so later tests do not inherit it.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void launchFillsEveryKeyAndPostsStartupEvents() {
        game = Game.launch();
        // The game view sits inside a parent, and that parent is the first child of the content
        // frame.
        assertSame(game.view.getParent(), ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        for (String key : new String[] {ZView.EventDispatcherJNIKey, ZView.WidgetAccessorJNIKey, ZView.SoundPlayerJNIKey,
                ZView.VideoPlayerJNIKey, ZView.WebPlayerJNIKey, ZView.ActivitiesJNIKey, ZView.SaveManagerJNIKey,
                ZView.AnalyticsJNIKey, ZView.FontGeneratorFactoryJNIKey, ZView.GameNetworkJNIKey,
                ZView.YoutubeServiceJNIKey, ZView.ReviewRequestJNIKey, ZView.PushLocalScheduler}) {
            // The key is the assertion message, so a failure names the missing service.
            assertNotNull(key, Game.service(game, key));
        }
        // The renderer holds the very manager the view exposes, not a copy.
        assertSame(game.view.getJNIManager(), game.view.renderer.jniManager);
        assertTrue(heard.has(StartupEvent.class) && heard.has(CreateEvent.class));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A second launch while the first game lives finishes at once, and the first keeps
        // running.
        CTR2Activity second = Robolectric.buildActivity(CTR2Activity.class).create().get();
        assertTrue(second.isFinishing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void pushExtrasReachZPushesAndAPlainLaunchResetsThem() {
        // Extras as a push notification launch would carry them: type 1, request code 7, title T
        // and message M.
        Intent push = new Intent().putExtra("isPush", true).putExtra("pushType", 1)
                .putExtra("requestCode", 7).putExtra("title", "T").putExtra("message", "M");
        game = Game.start(push).get();
        assertEquals(Arrays.asList(1, 7, "T", "M"),
                Arrays.<Object>asList(ZPushes.pushType, ZPushes.pushId, ZPushes.pushTitle, ZPushes.pushMessage));
        Game.close(game);
        game = Game.launch();
        // After a close, a launch without extras resets the static push fields: the type to None's
        // ordinal, the id to -1, and the title and message to empty.
        assertEquals(Arrays.asList(ZPushes.PushType.None.ordinal(), -1, "", ""),
                Arrays.<Object>asList(ZPushes.pushType, ZPushes.pushId, ZPushes.pushTitle, ZPushes.pushMessage));
    }

    @Test
    public void doNotKeepActivitiesWarnsInTheDeviceLanguage() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // ALWAYS_FINISH_ACTIVITIES at 1 turns on the developer option that finishes activities
        // when they leave the screen, and launch then shows a warning dialog titled in the current
        // locale.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        Locale.setDefault(Locale.GERMANY);
        game = Game.launch();
        assertEquals("Warnung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Game.close(game);
        // A locale with no translation falls back to the default Warning title.
        Locale.setDefault(new Locale("xx"));
        game = Game.launch();
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
    }

    @Test
    public void lifecycleReachesTheEngineOnTheGlThreadOnlyWhenFocused() {
        ActivityController<CTR2Activity> controller = Game.start(new Intent());
        game = controller.get();
        // Focus is given first, because the engine hears pause and resume only while the window
        // has focus.
        game.view.onWindowFocusChanged(true);
        Game.drainGlThread(game);
        // Cleared after the drain, so only calls from the lifecycle below are counted.
        Engine.calls.clear();
        controller.pause();
        controller.stop();
        controller.restart().start().resume();
        Game.drainGlThread(game);
        // Pause plus stop gives one engine pause, and restart through resume gives one resume,
        // both run on the GL thread.
        assertEquals(Arrays.asList("pause@gl", "resume@gl"), Engine.calls);
        assertTrue(heard.has(GameActivityOnPauseCalled.class) && heard.has(GameActivityOnResumeCalled.class));
        assertTrue(heard.has(StopEvent.class) && heard.has(StartEvent.class));

        game.view.onWindowFocusChanged(false);
        Game.drainGlThread(game);
        // Losing focus pauses the engine by itself, added as the third call after the earlier
        // pause and resume.
        assertEquals("pause@gl", Engine.calls.get(2));
        Engine.calls.clear();
        controller.pause().resume();
        Game.drainGlThread(game);
        // Without focus, pausing and resuming the activity sends nothing to the engine.
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void backAndMenuReachTheEngineAndAnUnhandledBackFinishes() {
        game = Game.launch();
        game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Engine.backHandled = true;
        pressBack();
        assertFalse(game.isFinishing());
        Engine.backHandled = false;
        pressBack();
        // Menu and both backs reach the engine on the GL thread. Only the second back, answered
        // false, lets the activity finish.
        assertEquals(Arrays.asList("menu@gl", "back@gl", "back@gl"), Engine.calls);
        assertTrue(game.isFinishing());
    }

    private void pressBack() {
        // Down and then up, as a device sends them. The drain makes the engine's answer, and any
        // finish it causes, happen before the test checks.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Game.drainGlThread(game);
    }

    @Test
    public void touchesAndAccelerometerReachTheEngineWhenAFrameIsDrawn() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before launch so the game finds a sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        game = Game.launch();
        // Drops touches queued during launch, so only the three below are passed on.
        game.view.renderer.clearTouchQueue();
        game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
        game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
        // Queued touches and the latest accelerometer reading reach the engine only when a frame
        // is drawn. The shadowed natives never touch the GL object, so null is passed.
        game.view.renderer.onDrawFrame(null);

        // nativeViewCreated received the view's own manager and the activity's assets.
        assertSame(game.view.getJNIManager(), Engine.viewCreated[0]);
        assertSame(game.getAssets(), Engine.viewCreated[1]);
        // The two moves merge into one; action ordinals are DOWN 0, MOVE 1. Rotation 0 flips y.
        assertEquals(Arrays.asList("touch 10,20 slot 0 type 0", "touch 30,40 slot 0 type 1", "accel 1.0,-2.0,3.0"),
                Engine.calls);
    }

    @Test
    public void stateAndCutoutInsetsGoThroughTheEngine() {
        ActivityController<CTR2Activity> controller = Game.start(new Intent());
        game = controller.get();
        Bundle state = new Bundle();
        state.putString("k", "v");
        // The bundle passes through the activity to nativeSaveState, which records save v.
        controller.saveInstanceState(state);
        game.onRestoreInstanceState(state);
        // Restoring an empty bundle adds nothing to the calls, so only one restore appears.
        game.onRestoreInstanceState(new Bundle());
        // Insets.of takes left, top, right, bottom. So 3,1,4,2 is top 1, bottom 2, left 3, right
        // 4, recorded as cutout 1,2,3,4.
        game.view.onApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(3, 1, 4, 2), null, null, null, null)).build());
        assertEquals(Arrays.asList("save v", "restore v", "cutout 1,2,3,4"), Engine.calls);
    }

    @Test
    public void activityResultsGoToListenersInOrderAndOnTheBus() {
        game = Game.launch();
        List<Integer> order = new ArrayList<>();
        // A listener that returns true ends the walk. The first returns false (add returns true)
        // and passes on, the second returns true, so the third never runs.
        game.view.onActivityResultListeners.add(0, (request, result, data) -> order.add(1) == false);
        game.view.onActivityResultListeners.add(1, (request, result, data) -> order.add(2));
        game.view.onActivityResultListeners.add(2, (request, result, data) -> order.add(3));
        Video.finished = 0;
        game.onActivityResult(5, 0, new Intent());
        assertEquals(Arrays.asList(1, 2), order);
        // Besides the listeners, the result goes out on the bus as ActivityResultReceived.
        assertTrue(heard.has(ActivityResultReceived.class));
        // Request code 0 is the one the video activity is started with. Its result reaches
        // nativePlaybackFinished through the GL queue, so the drain comes before the count is
        // checked.
        game.onActivityResult(0, 0, null);
        Game.drainGlThread(game);
        assertEquals(1, Video.finished);
    }
}
