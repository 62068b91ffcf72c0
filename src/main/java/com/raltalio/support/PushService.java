/*
 * Handles Firebase Cloud Messaging tokens and messages and posts local notifications on a single
 * channel with a custom sound. onNewToken stores the token in the "push" preferences that
 * PushBinding reads. onMessageReceived lets CallNotification.receive handle the data first.
 * Messages that carry a message_id go to MainActivity.deliverMessage as a runnable, and all others
 * are shown at once. showMessage and localTest both build through builder, which makes sure the
 * channel exists and, before Android O, sets the same sound, priority and vibration on each
 * notification.
 */
package com.raltalio.support;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
  public static final String CHANNEL = "app2_messages_5s";

  /**
   * Builds an android.resource URI that points to a raw resource by name inside this package.
   */
  static Uri sound(Context context) {
    return Uri.parse(
      ContentResolver.SCHEME_ANDROID_RESOURCE +
      "://" +
      context.getPackageName() +
      "/raw/app2_message_5s"
    );
  }

  public static void channel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Once a channel exists the app cannot change its importance or sound, so an existing channel
    // is left as is and the settings below only apply when it is first created.
    if (manager.getNotificationChannel(CHANNEL) != null) {
      return;
    }
    // Copies the user's choices from an earlier channel id: its importance, whether it vibrates,
    // and whether it was silent (a null sound stays null). With no earlier channel the defaults
    // are high importance, vibration and the custom sound.
    NotificationChannel old =
      manager.getNotificationChannel("app2_messages_alerts");
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "상담 메시지 · 5초 알림",
      old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance()
    );
    channel.setShowBadge(true);
    channel.enableVibration(old == null || old.shouldVibrate());
    channel.setDescription("새 상담 메시지가 도착하면 약 5초 동안 알려드립니다.");
    Uri channelSound = (old == null || old.getSound() != null)
      ? sound(context)
      : null;
    channel.setSound(
      channelSound,
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    manager.createNotificationChannel(channel);
  }

  static Notification.Builder builder(Context context) {
    channel(context);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    // Before Android O there are no channels, so priority, vibration, lights and sound are set on
    // each notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder
        .setPriority(Notification.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
        .setSound(sound(context));
    }
    // A count of 1 is what launchers that show numeric badges display for each notification.
    builder.setNumber(1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
    }
    return builder;
  }

  public static void localTest(Context context) {
    // Android 13 and later require POST_NOTIFICATIONS at runtime; without it the test does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED) {
      return;
    }
    Intent intent = new Intent(context, MainActivity.class)
      .putExtra("open_chat", true)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The fixed 8801 serves as both the request code and the notification id, so repeated tests
    // replace a single notification. FLAG_IMMUTABLE is required for PendingIntents on recent
    // Android versions.
    PendingIntent pending = PendingIntent.getActivity(
      context,
      8801,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationManager manager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(
      8801,
      builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("5초 메시지 알림 테스트")
        .setContentText("알림음이 약 5초 동안 재생됩니다.")
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setContentIntent(pending)
        .setAutoCancel(true)
        .build()
    );
  }

  @Override
  public void onNewToken(String newToken) {
    SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
    prefs.edit().putString("token", newToken).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // When receive returns true, this message gets no other handling here.
    if (CallNotification.receive(this, message.getData())) {
      return;
    }
    Runnable deliver = () -> showMessage(message);
    // Only messages with a message_id are deferred; deliverMessage gets the runnable and decides
    // when it runs.
    if (message.getData().containsKey("message_id")) {
      MainActivity.deliverMessage(deliver);
      return;
    }
    deliver.run();
  }

  private void showMessage(RemoteMessage message) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Fields from the notification payload win over data fields, and missing values fall back to
    // default Korean text.
    String title = message.getNotification() != null
      ? message.getNotification().getTitle()
      : message.getData().get("title");
    String body = message.getNotification() != null
      ? message.getNotification().getBody()
      : message.getData().get("body");
    if (title == null) title = "배움의 빛";
    if (body == null) body = "새 메시지를 확인해 주세요.";

    Intent intent = new Intent(this, MainActivity.class)
      .putExtra("open_chat", true)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String messageId = message.getData().get("message_id");
    // The id is the hash of message_id, else the hash of the FCM message id, else the low 32 bits
    // of the current time. It is used as both the request code and the notification id, so a
    // repeated message_id replaces its earlier notification and PendingIntent instead of adding
    // another.
    int id = messageId != null
      ? messageId.hashCode()
      : message.getMessageId() != null
      ? message.getMessageId().hashCode()
      : (int) System.currentTimeMillis();
    PendingIntent pending = PendingIntent.getActivity(
      this,
      id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification notification = builder(this)
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .build();
    NotificationManager manager =
      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The "app2-message" tag keeps these notifications apart from localTest's untagged id 8801,
    // even if a hash comes out as 8801.
    manager.notify("app2-message", id, notification);
  }
}
