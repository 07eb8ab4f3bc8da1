/*
 * Handles the alarm broadcasts that ZPushesLocalScheduler sets up and turns each one's extras into
 * a notification through ZPushes.sendNotification.
 */
package com.zf.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zf3.core.ZLog;

public class LocalPushBroadcastReceiver extends BroadcastReceiver
{
  @Override public void onReceive( Context context, Intent intent )
  {
    ZLog.debug( "LocalPushBroadcastReceiver", "Received LocalPush intent" );
    ZPushes.sendNotification( context, intent.getExtras() );
  }
}
