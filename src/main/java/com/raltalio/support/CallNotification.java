/*
 * Shows and removes incoming-call notifications built from push data, keyed by a call id. receive
 * handles the incoming_call and call_cancel events. A cancel removes the tagged notification and
 * records the id with a timestamp in the call_notifications prefs. An incoming call is shown only
 * if it has not expired, its id is not recorded, and notification permission is granted on Android
 * 13 and later. Tapping the notification opens MainActivity with the call id.
 */
package com.raltalio.support;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

final class CallNotification {
  static boolean valid(String callId) {
    // The id must be exactly 32 lowercase hex characters; uppercase letters are rejected.
    return callId != null && callId.matches("[a-f0-9]{32}");
  }

  static void channel(Context context) {
    // Creating a channel with an existing id is allowed, so this can run before every
    // notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationApi.createChannel(
          "app2_incoming_calls", "음성 전화", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("상담사의 음성 전화 알림");
      channel.enableVibration(true);
      Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      channel.setSound(ringtone, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  static void clear(Context context, String callId) {
    if (!valid(callId)) return;
    // The tag and id 0 match the notify call in receive.
    context.getSystemService(NotificationManager.class).cancel("app2-call-" + callId, 0);
    // Remember handled call ids so a late push cannot show them again; entries older than five minutes are dropped.
    SharedPreferences prefs = context.getSharedPreferences("call_notifications", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    long now = System.currentTimeMillis();
    for (Map.Entry<String, ?> item : prefs.getAll().entrySet())
      if (item.getValue() instanceof Long && (long) item.getValue() < now - 5 * 60 * 1000) edit.remove(item.getKey());
    edit.putLong(callId, now).apply();
  }

  static boolean receive(Context context, Map<String, String> data) {
    String event = data.get("event");
    // Returns false only for other events; true means the message was handled, even if its id was
    // invalid.
    if (!"incoming_call".equals(event) && !"call_cancel".equals(event)) return false;
    String id = data.get("call_id");
    if (!valid(id)) return true;
    if ("call_cancel".equals(event)) {
      clear(context, id);
      return true;
    }
    final long expires;
    try {
      // expires_at is in seconds and is converted to milliseconds; a missing or non-numeric value
      // makes the message be dropped silently.
      expires = Long.parseLong(data.get("expires_at")) * 1000L;
    } catch (Exception ignored) {
      return true;
    }
    long timeout = expires - System.currentTimeMillis();
    // For example, expires_at 100 s ahead gives a timeout of 100000; an id cleared less than five
    // minutes ago stays suppressed.
    if (timeout <= 0 || context.getSharedPreferences("call_notifications", Context.MODE_PRIVATE).contains(id)) return true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return true;
    channel(context);
    PendingIntent open = PendingIntent.getActivity(
        context, 0,
        new Intent(context, MainActivity.class)
            .setData(Uri.parse("app2-incoming://call/" + id))
            .putExtra("open_chat", true).putExtra("call_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationApi.createBuilder(context, "app2_incoming_calls") : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("상담사 음성 전화")
        .setContentText("눌러서 채팅 화면에서 전화를 받아 주세요.")
        .setCategory(Notification.CATEGORY_CALL)
        .setContentIntent(open)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true);
    // Uses the smaller of 45 s and the time left: with 20 s remaining, the notification times out
    // after 20000 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(Math.min(45000, timeout));
    else builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    context.getSystemService(NotificationManager.class)
        .notify("app2-call-" + id, 0, builder.build());
    return true;
  }
}
