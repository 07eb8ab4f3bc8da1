/*
 * Robolectric test for PushManagerOneSignal. It launches the game, initializes the manager, and
 * checks that tags and the subscription switch reach the OneSignal SDK. It also checks that opened
 * notifications reach the engine. The Engine shadow replaces the native callback and records each
 * call with its focus flag, adding "@gl" when the call runs on a thread whose name starts with
 * GLThread.
 */
package com.galvovio.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvovio.core.PushManagerInterface;
import com.galvovio.core.PushManagerStorage;
import com.onesignal.OneSignal;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushManagerOneSignalTest.Engine.class)
public class PushManagerOneSignalTest {
    @Implements(PushManagerOneSignal.class)
    public static class Engine {
        /**
         * Synchronized because it is written on the GL thread and read on the test thread.
         */
        static final List<String> opened = Collections.synchronizedList(new ArrayList<>());
        @Implementation protected static void onNotificationReceived(String message, boolean isAppInFocus) {
            opened.add(message + " " + isAppInFocus + (Thread.currentThread().getName().startsWith("GLThread") ? "@gl" : ""));
        }
    }

    private CTR2Activity game;

    @After
    public void tearDown() {
        // Closes the launched game after each test, whatever the test's result.
        Game.close(game);
    }

    @Test
    public void initializedManagerKeepsTagsAndSubscriptionAndHandsOpenedDataToTheEngine() throws Exception {
        game = Game.launch();
        PushManagerOneSignal.initialize();
        assertTrue(OneSignal.isInitialized());
        PushManagerInterface pushes = PushManagerStorage.getPushManagerInstance();
        pushes.setTag("level", "12");
        // setTags takes a JSON object string. Together with setTag, all three keys must be
        // readable back from the SDK.
        pushes.setTags("{\"lang\":\"en\",\"paid\":\"no\"}");
        final JSONObject[] tags = new JSONObject[1];
        // The assertion right below reads tags[0] at once, so it relies on this callback having
        // run before getTags returns.
        OneSignal.getTags(t -> tags[0] = t);
        assertEquals(Arrays.asList("12", "en", "no"),
                Arrays.asList(tags[0].getString("level"), tags[0].getString("lang"), tags[0].getString("paid")));
        pushes.enableNotifications(false);
        assertFalse(OneSignal.getUserSubscriptionSetting());
        pushes.enableNotifications(true);
        assertTrue(OneSignal.getUserSubscriptionSetting());

        // Opened data reaches the engine on the GL thread; a notification without data sends "".
        Engine.opened.clear();
        OneSignal.handleNotificationOpen(new JSONObject("{\"gift\":5}"), true);
        OneSignal.handleNotificationOpen(null, false);
        // Runs the GL work queued by both opens, so both calls are recorded before the list is
        // compared.
        Game.drainGlThread(game);
        assertEquals(Arrays.asList("{\"gift\":5} true@gl", " false@gl"), Engine.opened);
    }
}
