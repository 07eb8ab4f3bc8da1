/*
 * Receives push messages from Google Cloud Messaging and rebroadcasts each message's data to this
 * app's own broadcast receivers. onMessageReceived wraps the data bundle in an intent with a fixed
 * action and hands it to sendToReceivers. sendToReceivers looks up the matching receivers in the
 * app's package and sends each one its own explicit copy. The delete, sent and send-error
 * callbacks do nothing.
 */
package com.zf.pushes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class GoogleCloudMessagingService extends GcmListenerService
{
  // Sends the intent explicitly to every broadcast receiver that can handle it
  private static void sendToReceivers( Context context, final Intent intent )
  {
    PackageManager pm = context.getPackageManager();
    // Only this app's receivers are asked, so the payload never reaches another app.
    intent.setPackage( context.getPackageName() );
    // The query runs after setPackage, so the list holds only receivers in this package whose
    // filters match the action; an empty list means nothing is sent.
    List< ResolveInfo > receivers = pm.queryBroadcastReceivers( intent, 0 );
    for ( final ResolveInfo info : receivers )
    {
      // A fresh copy per receiver keeps the shared intent free of a component, so each broadcast
      // names exactly one target class.
      Intent targetedIntent = new Intent( intent );
      targetedIntent.setComponent( new ComponentName( info.activityInfo.applicationInfo.packageName,
                                                      info.activityInfo.name ) );
      context.sendBroadcast( targetedIntent );
    }
  }

  @Override public void onMessageReceived( String from, Bundle data )
  {
    final Intent notificationIntent = new Intent();
    notificationIntent.setAction( "com.zf3.notifications.REMOTE_MESSAGE_RECEIVED" );
    // Every key of the message bundle becomes an extra under the same name the server sent.
    notificationIntent.putExtras( data );
    sendToReceivers( this, notificationIntent );
  }

  @Override public void onDeletedMessages()
  {}

  @Override public void onMessageSent( String msgId )
  {}

  @Override public void onSendError( String msgId, String error )
  {}
}
