package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingServiceTest {
    private static final String REMOTE = "com.zf3.notifications.REMOTE_MESSAGE_RECEIVED";

    private static void deliver(String message) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("from", "1234");
        gcm.putExtra("message", message);
        Robolectric.buildService(GoogleCloudMessagingService.class, gcm).create().startCommand(0, 1);
    }

    @Test
    public void deliveredMessageReachesEachReceiverFoundWithItsPayload() {
        Application app = RuntimeEnvironment.getApplication();
        // The tree holds no receiver for it: the message is dropped.
        deliver("dropped");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        ComponentName receiver = new ComponentName(app.getPackageName(), "test.RemotePushReceiver");
        ActivityInfo info = new ActivityInfo();
        info.packageName = receiver.getPackageName();
        info.name = receiver.getClassName();
        info.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(REMOTE));

        deliver("hello");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(REMOTE, sent.get(0).getAction());
        assertEquals(receiver, sent.get(0).getComponent());
        assertEquals("hello", sent.get(0).getStringExtra("message"));
    }
}
