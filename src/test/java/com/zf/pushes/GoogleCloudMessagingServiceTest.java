/*
 * Delivers a message intent to GoogleCloudMessagingService while the game is paused, then checks
 * the notification built from it. The title and message extras become the notification's text.
 * Tapping it carries isPush, the Remote push type and the p extra. A receiver from another package
 * that listens for the service's internal broadcast action must never be the explicit target of a
 * sent broadcast.
 */
package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingServiceTest {
    private CTR2Activity game;

    @After
    public void tearDown() {
        Game.close(game);
    }

    @Test
    public void deliveredMessageInTheBackgroundShowsThroughTheDeclaredReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CTR2Activity> controller = Game.start(new Intent());
        game = controller.get();
        // Pausing puts the game in the background, the case in which a message is shown as a
        // notification.
        controller.pause();
        // This receiver listens for the same action the service broadcasts, so a broadcast matched
        // by action alone could reach it.
        ComponentName spy = new ComponentName("com.other.app", "com.other.app.Spy"); // another app's receiver
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(spy);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(spy, new IntentFilter("com.zf3.notifications.REMOTE_MESSAGE_RECEIVED"));

        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("from", "1234");
        gcm.putExtra("title", "News");
        gcm.putExtra("message", "hello");
        gcm.putExtra("p", "promo-42");
        // startCommand calls onStartCommand with flags 0 and start id 1; idling the looper then
        // runs any work the service posted.
        Robolectric.buildService(GoogleCloudMessagingService.class, gcm).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shown notification is looked up by id 1.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the content PendingIntent is what a tap would deliver to the
        // game.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("isPush", false));
        assertEquals(ZPushes.PushType.Remote.ordinal(), tap.getIntExtra("pushType", -1));
        assertEquals("promo-42", tap.getStringExtra("p"));
        // Every broadcast the app sent is checked, and none may be addressed to the other app's
        // receiver.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertNotEquals(spy, sent.getComponent());
    }
}
