/*
 * Builds and posts system notifications from a bundle of push data, for both remote messages and
 * locally scheduled alarms. sendNotification reads the title, message text, code, custom data, id,
 * channel and sound flag through small lookup helpers that match keys without regard to case and
 * fall back to defaults. It then puts these values on the app's launch intent so the opened
 * activity can read them. The lifecycle callbacks keep appIsRunning in step with the foreground
 * state, and nothing is posted while it is true. The public push fields are read through getters,
 * and sendNotification updates pushCustomData each time it posts.
 */
package com.zf.pushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zaldelix.ctr2.f2p.google.R;
import com.zf.ZLifecycleListener;

import java.util.Set;

import com.zf3.core.ZLog;

public class ZPushes implements ZLifecycleListener
{
  static private final String TAG = "ZPushes";
  /**
   * Shared by all instances and the static sendNotification; it is true only between zOnResume and
   * the next zOnPause or zOnDestroy, and false before any resume.
   */
  private static boolean appIsRunning = false;

  public static native void pushRegIdReceived( String id );

  public static native void remoteNotificationReceived( boolean shouldReportRemoteNotification );

  /**
   * getCode keeps a "p" value only when it is longer than this, so a 6-character value passes and
   * a 5-character one gives an empty code.
   */
  static private final Integer pCodeLength = 5;

  /**
   * Bundle keys shared with ZPushesLocalScheduler, which writes them into alarm intents that
   * sendNotification later reads.
   */
  public static final String CHANNEL_ID_KEY = "channel";
  public static final String CHANNEL_NAME_KEY = "channelName";
  public static final String SOUNDS_KEY = "playSounds";

  private static final String DEFAULT_CHANNEL_ID = "default";
  private static final String DEFAULT_CHANNEL_NAME = "default";

  private static String getApplicationName( Context context )
  {
    final PackageManager pm = context.getPackageManager();
    ApplicationInfo ai;
    try
    {
      ai = pm.getApplicationInfo( context.getPackageName(), 0 );
    }
    catch ( final PackageManager.NameNotFoundException e )
    {
      ai = null;
    }
    // Falls back to "(unknown)" when this package's info cannot be found.
    return (String) (ai != null ? pm.getApplicationLabel( ai ) : "(unknown)");
  }

  private static String getChannelId( Bundle dataBundle )
  {
    try
    {
      String channelId = dataBundle.getString( CHANNEL_ID_KEY, DEFAULT_CHANNEL_ID );
      if ( channelId != null )
      {
        return channelId;
      }
    }
    catch ( final Exception e )
    {}
    // Also reached when the bundle is null, because the call inside the try throws.
    return DEFAULT_CHANNEL_ID;
  }

  private static String getChannelName( Bundle dataBundle, Context context, String channelId )
  {
    try
    {
      String channelName = dataBundle.getString( CHANNEL_NAME_KEY );
      if ( channelName == null )
      {
        // Without an explicit name, the channel id is tried as a string resource name, so id
        // "default" uses a string resource called default if one exists; getIdentifier returns 0
        // when none does.
        int id = context.getResources().getIdentifier( channelId, "string", context.getPackageName() );
        if ( id != 0 )
        {
          channelName = context.getResources().getString( id );
        }
      }
      // Falls back to the id itself, so the channel always gets a non-null name.
      return channelName != null ? channelName : channelId;
    }
    catch ( final Exception e )
    {
      return channelId;
    }
  }

  private static CharSequence getCode( Bundle dataBundle )
  {
    try
    {
      String result = "";
      final Set< String > keys = dataBundle.keySet();
      for ( final String key : keys )
      {
        // Matches "p" or "P"; if both are present and long enough, the one visited last in the key
        // set wins.
        if ( key.compareToIgnoreCase( "p" ) == 0 )
        {
          // A key holding a null value throws here, and the catch then makes the whole result
          // empty.
          if ( dataBundle.getString( key ).length() > pCodeLength )
            result = dataBundle.getString( key );
        }
      }
      return result;
    }
    catch ( final NullPointerException e )
    {
      return "";
    }
  }

  private static Intent getLaunchIntent( Context context )
  {
    return context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
  }

  private static CharSequence getMessageText( Bundle dataBundle )
  {
    try
    {
      // Returns the first usable text met while walking the keys in the bundle's own order, so
      // with several candidate keys the result depends on that order, not on any priority among
      // payload, message and content.
      for ( final String key : dataBundle.keySet() )
      {
        if ( key.compareToIgnoreCase( "payload" ) == 0 )
        {
          final String result = dataBundle.getString( key );
          // payload must be non-empty, while message and content are accepted even when empty.
          if ( result != null && result.length() > 0 )
          {
            ZLog.debug( TAG, String.format( "onMessage: %s = %s", key, result ) );
            return result;
          }
        }

        if ( key.compareToIgnoreCase( "message" ) == 0 )
        {
          final String result = dataBundle.getString( key );
          if ( result != null )
          {
            return result;
          }
        }
        if ( key.compareToIgnoreCase( "content" ) == 0 )
        {
          final String result = dataBundle.getString( key );
          if ( result != null )
          {
            return result;
          }
        }
      }
    }
    catch ( final NullPointerException e )
    {}
    // Also reached for a null bundle, which makes keySet throw.
    return "";
  }

  /**
   * Returns the first non-empty string whose key equals keyName ignoring case, or an empty string
   * when there is none or the bundle is null, so callers never get null.
   */
  private static CharSequence lookForKey( final Bundle dataBundle, final String keyName )
  {
    try
    {
      final Set< String > keys = dataBundle.keySet();
      for ( final String key : keys )
      {
        if ( key.compareToIgnoreCase( keyName ) == 0 )
        {
          final String result = dataBundle.getString( key );
          if ( result != null && result.length() > 0 )
            return result;
        }
      }
    }
    catch ( final NullPointerException e )
    {}
    return "";
  }

  /**
   * Ordinals are what travel in intents and through pushType: None 0, Local 1, Remote 2;
   * reordering the constants changes these numbers.
   */
  public enum PushType
  {
    None, Local, Remote,
  }

  public static int pushType = PushType.None.ordinal();
  public static int pushId = 0;
  public static String pushTitle = "";
  public static String pushMessage = "";
  public static String pushCustomData = "";

  public static int getPushType()
  {
    return pushType;
  }

  public static int getPushId()
  {
    return pushId;
  }

  public static String getPushCustomData()
  {
    return pushCustomData;
  }

  private static int getUniqueId( Bundle dataBundle )
  {
    // Serves as both the notification id and the PendingIntent request code, so pushes without
    // uniqueID all use id 1 and each replaces the previous one.
    return dataBundle.containsKey( "uniqueID" ) ? dataBundle.getInt( "uniqueID" ) : 1;
  }

  public static void sendNotification( Context context, Bundle dataBundle )
  {
    // While the app is in the foreground nothing is posted, and pushCustomData is left unchanged.
    if ( appIsRunning )
    {
      return;
    }

    final NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    int icon = R.drawable.icon_notif;
    final long when = System.currentTimeMillis();
    CharSequence title = lookForKey( dataBundle, "title" );
    pushCustomData = lookForKey( dataBundle, "customData" ).toString();
    // lookForKey gives an empty string rather than null, so the length check is what selects the
    // app label.
    if ( title == null || title.length() == 0 )
      title = getApplicationName( context ); // use application name as default

    final CharSequence message = getMessageText( dataBundle );

    final Intent notificationIntent = getLaunchIntent( context );
    // These extras let the launched activity recognise a push launch and see which request and
    // type caused it; remote messages without pushType get Remote, while local alarms carry Local.
    notificationIntent.putExtra( "p", getCode( dataBundle ) );
    notificationIntent.putExtra( "requestCode", dataBundle.getInt( "requestCode", -1 ) );
    notificationIntent.putExtra( "pushType", dataBundle.getInt( "pushType", PushType.Remote.ordinal() ) );
    notificationIntent.putExtra( "isPush", dataBundle.getBoolean( "isPush", true ) );
    notificationIntent.putExtra( "title", title );
    notificationIntent.putExtra( "message", message );

    final int uniqueId = getUniqueId( dataBundle );

    final int buildVersion = Build.VERSION.SDK_INT;
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same request
    // code, so an older notification with the same id opens the app with the newest extras.
    PendingIntent contentIntent = PendingIntent.getActivity( context, uniqueId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );

    String channelId = getChannelId( dataBundle );
    final NotificationCompat.Builder builder = new NotificationCompat.Builder( context.getApplicationContext(), channelId );
    builder.setSmallIcon( icon );
    final Bitmap bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon );
    builder.setLargeIcon( bm );
    builder.setContentIntent( contentIntent );
    builder.setTicker( message );
    builder.setContentText( message );
    builder.setContentTitle( title );
    builder.setWhen( when );
    builder.setAutoCancel( true );
    boolean shouldPlaySounds = shouldPlaySounds( dataBundle );
    // Lights always use the default; sound is added unless the bundle sets playSounds to false.
    builder.setDefaults( shouldPlaySounds ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS );

    // Channels exist only from API 26; the channel is created just before notify, with the same id
    // already given to the builder.
    if ( buildVersion >= Build.VERSION_CODES.O )
    {
      final String channelName = getChannelName( dataBundle, context, channelId );
      final NotificationChannel chan = ApiCompat.Api26.createNotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT );
      notificationManager.createNotificationChannel( chan );
    }

    notificationManager.notify( uniqueId, builder.build() );
  }

  private static boolean shouldPlaySounds( Bundle dataBundle )
  {
    try
    {
      final Set< String > keys = dataBundle.keySet();
      if ( keys.contains( SOUNDS_KEY ) )
      {
        // getBoolean yields false if the value under this key is not a boolean.
        return dataBundle.getBoolean( SOUNDS_KEY );
      }
    }
    catch ( final Exception ex )
    {}

    // A missing key or a null bundle both mean sounds play.
    return true;
  }

  @Override public void zOnDestroy()
  {
    // Destroy is treated like pause, so notifications are posted again afterwards.
    appIsRunning = false;
  }

  @Override public void zOnResume()
  {
    appIsRunning = true;
  }

  @Override public void zOnPause()
  {
    appIsRunning = false;
  }
}
