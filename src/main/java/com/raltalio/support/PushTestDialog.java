/*
 * Builds a Firebase push-test dialog in code and shows it over the given activity, then
 * immediately requests this device's FCM registration token. The token, a request counter and a
 * main-thread timeout handler are shared by the lambdas, so late or outdated callbacks can tell
 * they no longer apply and are ignored. A diagnostics runnable rebuilds a report of the
 * notification settings and channels, and it runs again after each token result and each local
 * test. The buttons copy the token, retry the request, schedule a local notification through
 * PushService, refresh the diagnostics or open the system notification settings.
 */
package com.raltalio.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedHashSet;
import java.util.Set;

final class PushTestDialog {
    static void show(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels. For example, a density of 2.75 gives 55 px, and the int cast
        // truncates any fraction.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView diagnostics = new TextView(activity);
        diagnostics.setTextSize(15);
        content.addView(diagnostics);

        TextView status = new TextView(activity);
        status.setTextSize(15);
        status.setPadding(0, padding, 0, padding);
        content.addView(status);

        final TextView tokenView = new TextView(activity);
        tokenView.setTextSize(13);
        tokenView.setTextIsSelectable(true);
        content.addView(tokenView);

        final Button copyButton = new Button(activity);
        copyButton.setText("复制 FCM Token");
        // Stays disabled until a non-empty token arrives, and requestToken disables it again at
        // the start of each retry.
        copyButton.setEnabled(false);
        content.addView(copyButton);

        final Button getTokenButton = new Button(activity);
        getTokenButton.setText("重新获取 Token");
        content.addView(getTokenButton);

        final Button localButton = new Button(activity);
        localButton.setText("5 秒后测试本机横幅");
        content.addView(localButton);

        Button diagnoseButton = new Button(activity);
        diagnoseButton.setText("刷新通知诊断");
        content.addView(diagnoseButton);

        Button settingsButton = new Button(activity);
        settingsButton.setText("打开横幅通知类别设置");
        content.addView(settingsButton);

        TextView instructions = new TextView(activity);
        instructions.setText("复制 Token 后，在 Firebase 控制台 Messaging 中选择发送测试消息，粘贴 Token。测试时按手机 Home 键将 App 放到后台。\n\n手机需要可用的 Google Play 服务，并能连接 Firebase。获取 Token 成功只表示注册成功，实际接收需要发送消息验证。");
        instructions.setTextSize(14);
        content.addView(instructions);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Firebase 推送测试")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .create();
        // One-element arrays let the lambdas change shared state, because captured locals must be
        // effectively final. token stays null until a request succeeds, and requestId is raised by
        // every new request and by dismissal.
        final String[] token = {null};
        final int[] requestId = {0};
        // Only the 20 s timeouts are posted to this handler, so clearing it cancels a pending
        // timeout without touching the local-test delay, which uses its own handler.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable refreshDiagnostics = () -> {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            // areNotificationsEnabled exists only from API 24, so older devices are reported as
            // enabled.
            boolean systemEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
            StringBuilder text = new StringBuilder();
            text.append("版本：").append(BuildConfig.VERSION_NAME).append("\n");
            text.append("手机：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append("\n");
            text.append("通知总开关：").append(systemEnabled ? "已开启" : "未开启").append("\n");
            text.append("勿扰过滤：")
                    .append(manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                        ? "允许全部" : "已限制或未知");
            // Notification channels exist only from API 26, so older devices get only the general
            // lines above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel config = manager.getNotificationChannel(PushService.CHANNEL);
                text.append("\n默认渠道：").append(PushService.CHANNEL);
                if (config == null) {
                    text.append("\n渠道尚未创建");
                }
                else {
                    text.append("\n实际重要性：").append(config.getImportance())
                        .append("（4 为高，3 为普通，0 为关闭）");
                    text.append("\n提示音：").append(config.getSound() == null ? "关闭" : "已配置");
                    text.append("\n振动：").append(config.shouldVibrate() ? "开启" : "关闭");
                    text.append("\n图标角标：").append(config.canShowBadge() ? "允许（显示样式由桌面决定）" : "已关闭，请在系统通知设置中开启");
                }
                text.append("\n当前通知使用的渠道：");
                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                if (activeNotifications.length == 0) {
                    text.append("暂无，请收到测试消息后保留通知，再刷新");
                }
                // The LinkedHashSet lists each channel id from the active notifications once, in
                // first-seen order. When nothing is active, the loop adds no lines and only the
                // hint above appears.
                Set<String> channels = new LinkedHashSet<>();
                for (StatusBarNotification item : activeNotifications) {
                    channels.add(item.getNotification().getChannelId());
                }
                for (String channel : channels) {
                    NotificationChannel channelConfig = manager.getNotificationChannel(channel);
                    text.append("\n").append(channel).append(" / 重要性 ")
                            .append(channelConfig == null ? "未知" : String.valueOf(channelConfig.getImportance()));
                }
            }
            diagnostics.setText(text.toString());
            // The diagnostics view is passed to MainActivity's showPushBinding only after its text
            // has been set, and only when the dialog is hosted by MainActivity.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showPushBinding(diagnostics);
            }
        };
        Runnable requestToken = () -> {
            refreshDiagnostics.run();
            requestId[0]++;
            token[0] = null;
            copyButton.setEnabled(false);
            tokenView.setText("");
            status.setText("正在获取这台手机的 Token…");
            getTokenButton.setEnabled(false);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            // Each request remembers its own id. For example, if the first request (id 1) is still
            // pending when the user retries, the id becomes 2. The timeout and completion callback
            // of request 1 then see a mismatch and do nothing.
            int currentRequest = requestId[0];
            timeoutHandler.postDelayed(() -> {
                // The timeout only shows a message and re-enables retry. It does not stop the
                // getToken task, which can still fill in the token later while its id matches.
                if (dialog.isShowing() && requestId[0] == currentRequest && token[0] == null) {
                    status.setText("获取时间较长，请检查网络和 Google Play 服务。可以重试。");
                    getTokenButton.setEnabled(true);
                }
            }, 20000);
            // The listener is registered with the activity as its scope, so it is dropped when the
            // activity stops.
            messaging.getToken().addOnCompleteListener(activity, task -> {
                if (!dialog.isShowing() || requestId[0] != currentRequest) {
                    return;
                }
                // Clears the pending timeout once a result arrives, so the timeout message cannot
                // overwrite the result.
                timeoutHandler.removeCallbacksAndMessages(null);
                getTokenButton.setEnabled(true);
                refreshDiagnostics.run();
                // A null or empty result counts as a failure. When the task carries no exception,
                // the failure message falls back to the generic text.
                if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                    token[0] = task.getResult();
                    tokenView.setText(token[0]);
                    copyButton.setEnabled(true);
                    status.setText("Token 获取成功，可以复制并发送测试消息。");
                    // Saves the latest token under "token" in the private "push" preferences.
                    // apply writes asynchronously.
                    activity.getSharedPreferences("push", Context.MODE_PRIVATE)
                        .edit()
                        .putString("token", token[0])
                        .apply();
                    return;
                }
                Exception error = task.getException();
                status.setText("获取失败："
                        + (error == null ? "未取得 Token" : error.getMessage())
                        + "\n请检查 Google Play 服务及网络后重试。");
            });
        };
        copyButton.setOnClickListener(view -> {
            // Guards against clicks made before a token exists. The button is normally disabled
            // then.
            if (token[0] != null) {
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("FCM Token", token[0]));
                Toast.makeText(activity, "Token 已复制", Toast.LENGTH_SHORT).show();
            }
        });
        getTokenButton.setOnClickListener(view -> requestToken.run());
        diagnoseButton.setOnClickListener(view -> refreshDiagnostics.run());
        localButton.setOnClickListener(view -> {
            // The button stays disabled during the 5 s wait so tests do not stack. If the dialog
            // is closed in the meantime, the notification is still sent, but the UI is left
            // untouched.
            localButton.setEnabled(false);
            status.setText("5 秒后发送本机通知，请按 Home 回到桌面，保持屏幕解锁。此测试不经过 Firebase。");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                PushService.localTest(activity.getApplicationContext());
                if (dialog.isShowing()) {
                    localButton.setEnabled(true);
                    refreshDiagnostics.run();
                    status.setText("已尝试发送本机通知，请检查横幅和通知栏；可与 Firebase 测试结果比较。");
                }
            }, 5_000);
        });
        settingsButton.setOnClickListener(view -> {
            Intent intent;
            // On API 26 and later, this opens the settings page of PushService.CHANNEL. Older
            // versions open the app's details page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, PushService.CHANNEL);
            }
            else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            }
            // Some devices may have no activity for these intents, so a toast tells the user to
            // enable notifications by hand.
            try {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException error) {
                Toast.makeText(activity, "请在手机设置中开启本应用通知", Toast.LENGTH_LONG).show();
            }
        });
        // Raising requestId makes any in-flight token callback return early. Clearing the handler
        // removes a timeout that would otherwise fire after the dialog is gone.
        dialog.setOnDismissListener(v -> {
            requestId[0]++;
            timeoutHandler.removeCallbacksAndMessages(null);
        });
        dialog.show();
        // The first request starts only after show, because its callbacks check dialog.isShowing()
        // and would ignore results that arrived earlier.
        requestToken.run();
    }
}
