package com.zf.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

public class LocalPushBroadcastReceiver extends BroadcastReceiver
{
  @Override public void onReceive( Context context, Intent intent )
  {
    Logger.d( "LocalPushBroadcastReceiver", "Received LocalPush intent" );
    // No notification appears while the app is resumed, because sendNotification returns early
    // then.
    ZPushes.sendNotification( context, intent.getExtras() );
  }
}
