/*
 * Builds and shows a notification-permission dialog in code, in two modes (a first-run prompt when
 * first is true, and a later status-and-settings view), and opens the system notification
 * settings. show stacks styled labels in a vertical layout inside a ScrollView, gives it to an
 * AlertDialog, and sends the positive button to MainActivity.chooseNotifications in both modes. On
 * the first run, declining or cancelling records two flags in the activity's private preferences.
 * openSettings picks the most specific settings screen that the Android version and the current
 * notification state allow.
 */
package com.raltalio.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class NotificationGuide {
  /**
   * Scales density-independent pixels by the display density and rounds, e.g. 24 at density 2.75
   * gives 66 px.
   */
  static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Size goes through setTextSize(float), so it is read as scaled pixels and follows the user's
   * font size setting.
   */
  static TextView text(Activity activity, String value, int size, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    return view;
  }

  static void show(MainActivity activity, boolean first) {
    // A finishing activity gets no dialog, since its window is being torn down.
    if (activity.isFinishing()) {
      return;
    }
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(activity, 24);
    // The bottom padding is half the other sides because the dialog's own button row follows
    // directly.
    content.setPadding(pad, pad, pad, dp(activity, 12));

    TextView eyebrow = text(
      activity,
      "배움의 빛 · 상담 알림",
      13,
      Color.rgb(83, 109, 254)
    );
    eyebrow.setTypeface(null, Typeface.BOLD);
    content.addView(eyebrow);

    // The first flag picks the headline here and the button labels further down.
    TextView headline = text(
      activity,
      first ? "‘배움의 빛’에서 알림을 보내도록 허용하시겠습니까?" : "메시지 알림 설정",
      24,
      Color.rgb(32, 49, 60)
    );
    headline.setTypeface(null, Typeface.BOLD);
    headline.setPadding(0, dp(activity, 16), 0, dp(activity, 12));
    content.addView(headline);

    TextView description = text(
      activity,
      "푸시 알림, 앱 아이콘 배지, 소리 및 진동 알림 등이 포함됩니다. 설정에서 언제든지 변경할 수 있습니다.",
      16,
      Color.rgb(85, 102, 115)
    );
    description.setLineSpacing(dp(activity, 3), 1f);
    content.addView(description);

    TextView preview = text(
      activity,
      "새 메시지 푸시 알림\n앱 아이콘 배지\n소리 및 진동 알림",
      15,
      Color.rgb(46, 70, 87)
    );
    preview.setLineSpacing(dp(activity, 8), 1f);
    preview.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
    GradientDrawable previewBg = new GradientDrawable();
    previewBg.setColor(Color.rgb(243, 245, 255));
    previewBg.setCornerRadius(dp(activity, 14));
    preview.setBackground(previewBg);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    previewParams.setMargins(0, dp(activity, 20), 0, dp(activity, 16));
    content.addView(preview, previewParams);

    TextView hint = text(
      activity,
      "다음 시스템 화면이 나타나면 알림을 허용해 주세요. 알림 표시, 소리 및 진동은 휴대폰 설정에 따라 달라집니다. 나중에 앱 상단의 ‘알림 설정’에서 변경할 수 있습니다.",
      13,
      Color.rgb(107, 119, 130)
    );
    hint.setLineSpacing(dp(activity, 2), 1f);
    content.addView(hint);

    // Only the settings mode shows the current permission state, read once while the dialog is
    // built and not refreshed while it stays open.
    if (!first) {
      TextView status = text(
        activity,
        activity.notificationsAllowed() ? "알림 권한: 허용됨" : "알림 권한: 꺼짐",
        14,
        Color.rgb(83, 109, 254)
      );
      status.setPadding(0, dp(activity, 12), 0, 0);
      content.addView(status);
    }

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);

    // The negative button writes flags only in first-run mode; in settings mode it just closes the
    // dialog.
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setView(scroll)
      .setPositiveButton(first ? "항상 허용" : "설정 열기", (d, which) -> activity.chooseNotifications())
      .setNegativeButton(first ? "허용 안 함" : "닫기", (d, which) -> {
        if (first) {
          activity
            .getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putBoolean("notificationGuideSeen", true)
            .putBoolean("notificationGuideDeclined", true)
            .apply();
        }
      })
      .create();
    // Outside taps no longer dismiss, but Back still cancels, and the cancel listener writes the
    // same flags as the negative button, so any first-run dismissal without allowing counts as
    // declined.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(d -> {
      if (first) {
        activity
          .getPreferences(Context.MODE_PRIVATE)
          .edit()
          .putBoolean("notificationGuideSeen", true)
          .putBoolean("notificationGuideDeclined", true)
          .apply();
      }
    });
    // Window styling and button colouring come after show(), because the dialog's buttons and
    // window layout are only ready once it is shown.
    dialog.show();

    if (dialog.getWindow() != null) {
      GradientDrawable windowBg = new GradientDrawable();
      windowBg.setColor(Color.WHITE);
      windowBg.setCornerRadius(dp(activity, 22));
      dialog.getWindow().setBackgroundDrawable(windowBg);
      // Width is the screen width minus a 40dp margin, capped at 420dp; e.g. 1080 px at density 3
      // gives min(1080-120, 1260) = 960 px.
      int width = Math.min(
        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 40),
        dp(activity, 420)
      );
      dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    Button allow = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    allow.setTextColor(Color.rgb(83, 109, 254));
    Button deny = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    deny.setTextColor(Color.rgb(111, 122, 134));
  }

  static void openSettings(Activity activity) {
    NotificationManager manager =
      (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent;
    // With notifications enabled on Android O and later, this opens the page for the app's message
    // channel; when they are off app-wide it opens the app-level page that holds the master
    // switch; older versions get the app details page via a package URI.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.areNotificationsEnabled()
    ) {
      intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, PushService.CHANNEL);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    } else {
      intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + activity.getPackageName())
      );
    }
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException error) {
      Toast.makeText(activity, "휴대폰 설정에서 앱 알림을 켜 주세요.", Toast.LENGTH_LONG).show();
    }
  }
}
