/*
 * NotificationChannel exists only from API 26, so callers must check that Build.VERSION.SDK_INT is
 * at least 26 before calling Api26.
 */
package com.zf.pushes;

import android.app.NotificationChannel;

/**
 * Calls that exist only on newer Android versions, kept apart so callers check the version first.
 */
class ApiCompat
{
  static class Api26
  {
    static NotificationChannel createNotificationChannel( String id, String name, int importance )
    {
      return new NotificationChannel( id, name, importance );
    }
  }
}
