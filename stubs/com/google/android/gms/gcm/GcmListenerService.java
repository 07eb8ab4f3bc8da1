// Stand-in for Play services' GcmListenerService (play-services-gcm, not on Maven Central; GCM
// itself was shut down), so a service built on it runs when a test delivers a message.
// Called members only: a started intent with GCM's RECEIVE action is handed to the callback its
// message_type names, as GCM hands its messages.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String type = data.getString("message_type");
            if ("deleted_messages".equals(type)) {
                onDeletedMessages();
            } else if ("send_event".equals(type)) {
                onMessageSent(data.getString("google.message_id"));
            } else if ("send_error".equals(type)) {
                onSendError(data.getString("google.message_id"), data.getString("error"));
            } else {
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
