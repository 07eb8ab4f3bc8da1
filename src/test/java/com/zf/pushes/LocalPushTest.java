/*
 * Schedules local pushes through the game's ZPushesLocalScheduler and follows one through
 * AlarmManager. The alarm is set for the requested delay, and firing it while the game is in front
 * shows nothing. Firing it in the background posts a notification on a named channel. Tapping that
 * notification starts CTR2Activity with the push's fields set on ZPushes. A second test covers
 * cancel by id and removeAllNotifications.
 */
package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldelix.ctr2.CTR2Activity;
import com.zaldelix.ctr2.LocalPushIntentInterpreter;
import com.zaldelix.ctr2.f2p.google.R;
import com.zf.Game;
import com.zf.ZView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalPushTest.Engine.class)
public class LocalPushTest {
    /** The engine's side of LocalPushIntentInterpreter: its code is the request code plus 100. */
    @Implements(LocalPushIntentInterpreter.class)
    public static class Engine {
        /**
         * With this rule, push id 7 must give the code 107 once the game has been started from the
         * tap.
         */
        @Implementation protected int getCodeForNotification(int requestCode) { return requestCode + 100; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow exposes the scheduled alarms so they can be inspected and fired by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private CTR2Activity game;

    @After
    public void tearDown() {
        Game.close(game);
    }

    @Test
    public void scheduledPushShowsWhenItFiresInTheBackgroundAndItsTapLaunchesTheGame() throws Exception {
        ActivityController<CTR2Activity> controller = Game.start(new Intent());
        game = controller.get();
        ZPushesLocalScheduler scheduler = (ZPushesLocalScheduler) Game.service(game, ZView.PushLocalScheduler);
        long now = System.currentTimeMillis();
        // The delay of 60 is in seconds: the alarm must trigger about 60000 ms after now, within 5
        // seconds, as a wakeup on wall-clock time.
        scheduler.schedule(7, "Come back", 60, false, "app_name", null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);

        // While the game is in front nothing shows.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // Once the game is paused, firing the same alarm through the shadow posts notification id
        // 1.
        controller.pause();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(1);
        String appName = app.getString(R.string.app_name);
        // A channel without a name takes the string resource named after its id.
        assertEquals(appName, notifications.getNotificationChannel("app_name").getName().toString());
        assertEquals("app_name", shown.getChannelId());
        assertEquals(appName, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the icon_notif drawable, a large icon is set as well, and lights are
        // the only default used.
        assertEquals(R.drawable.icon_notif, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(Notification.DEFAULT_LIGHTS, shown.defaults);

        // Sending the content intent starts CTR2Activity. The running game is closed and a new one
        // is started with that intent.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(CTR2Activity.class.getName(), tap.getComponent().getClassName());
        Game.close(game);
        game = Game.start(tap).get();
        // Starting from the tap fills ZPushes' static fields: the Local type, id 7, and the title
        // and text that were shown.
        assertEquals(Arrays.<Object>asList(ZPushes.PushType.Local.ordinal(), 7, appName, "Come back"),
                Arrays.<Object>asList(ZPushes.pushType, ZPushes.pushId, ZPushes.pushTitle, ZPushes.pushMessage));
        // The engine reaches the game's interpreter through its widget accessor.
        assertEquals(107, Game.interpreter(game).getCodeForIntent(game.getIntent()));
    }

    @Test
    public void cancelDropsOneAlarmAndRemoveAllClearsShownNotifications() {
        game = Game.launch();
        ZPushesLocalScheduler scheduler = (ZPushesLocalScheduler) Game.service(game, ZView.PushLocalScheduler);
        // Each call sets one alarm. cancel(1) removes only the alarm for id 1, and the one left
        // carries request code 2.
        scheduler.schedule(1, "one", 60, true, null, null);
        scheduler.schedule(2, "two", 120, true, null, null);
        scheduler.cancel(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());

        // This notification is posted directly, not by the scheduler, yet removeAllNotifications
        // clears it too.
        notifications.notify(5, new Notification());
        scheduler.removeAllNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }
}
