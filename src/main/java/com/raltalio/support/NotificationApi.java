/*
 * Wraps the Android 8.0 Notification.Builder and NotificationChannel constructors, which
 * CallNotification calls only behind an Android O version check; noop does nothing.
 */
package com.raltalio.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {
  public static void noop() {}
  public static Notification.Builder createBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
  public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
