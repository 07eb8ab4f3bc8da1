/*
 * Schedules and cancels one-shot local notifications with AlarmManager and clears posted ones.
 * Each alarm fires a broadcast to LocalPushBroadcastReceiver carrying the message, request code,
 * push type Local, sound flag and optional channel. ZPushes.sendNotification then turns those
 * extras into a notification. Alarms are identified by request code alone, so cancel rebuilds a
 * matching pending intent from that code.
 */
package com.zf.pushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ZPushesLocalScheduler
{
  private Context context;

  public ZPushesLocalScheduler( Context context )
  {
    this.context = context;
  }

  private PendingIntent createSender( int requestCode, String message, boolean shouldPlaySounds, String channelId, String channelName )
  {
    Intent intent = new Intent( context, LocalPushBroadcastReceiver.class );
    if ( message != null )
    {
      intent.putExtra( "message", message );
    }
    intent.putExtra( "requestCode", requestCode );
    intent.putExtra( "isPush", true );
    intent.putExtra( "pushType", ZPushes.PushType.Local.ordinal() );
    intent.putExtra( ZPushes.SOUNDS_KEY, shouldPlaySounds );
    if ( channelId != null )
    {
      intent.putExtra( ZPushes.CHANNEL_ID_KEY, channelId );
    }
    if ( channelName != null )
    {
      intent.putExtra( ZPushes.CHANNEL_NAME_KEY, channelName );
    }
    // Pending intents that differ only in extras count as equal, so the request code is what tells
    // alarms apart, and FLAG_UPDATE_CURRENT puts the newest extras on an existing one.
    return PendingIntent.getBroadcast( context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
  }

  public void schedule( int requestCode, String message, int seconds, boolean shouldPlaySounds, String channel, String channelName )
  {
    Calendar calendar = Calendar.getInstance();
    calendar.add( Calendar.SECOND, seconds );
    AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
    // Setting an equal pending intent replaces any alarm already pending for that request code;
    // seconds of 0 or less give a time now or in the past, which fires at once.
    manager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createSender( requestCode, message, shouldPlaySounds, channel, channelName ) );
  }

  public void cancel( int requestCode )
  {
    AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
    // Matching ignores extras, so the null message and default flags here still cancel an alarm
    // scheduled with different ones.
    manager.cancel( createSender( requestCode, null, false, null, null ) );
  }

  public void removeAllNotifications()
  {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    // Clears every notification this app has posted, remote ones included, but leaves pending
    // alarms in place.
    notificationManager.cancelAll();
  }
}
