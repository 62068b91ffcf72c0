/*
 * Drives the top-bar menu entries by their labels and reads each resulting dialog's text. It
 * covers the notification status and which settings screen opens, analytics test events that
 * depend on consent, and push diagnostics whose local banner is posted 5 seconds later.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TopBarTest extends AppCase {
    NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    @Test public void notificationSettingsShowStateAndOpenSettings() {
        start();
        // The permission is granted before the dialog opens, because the status line is read when
        // the dialog is built.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click("알림 설정");
        assertTrue(dialogText().contains("알림 권한: 허용됨"));
        click("설정 열기");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("app2_messages_5s", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // With notifications switched off at the manager, the status reads off and "설정 열기" opens
        // the app-level settings rather than the app2_messages_5s channel page.
        shadowOf(notifications()).setNotificationsEnabled(false);
        click("알림 설정");
        assertTrue(dialogText().contains("알림 권한: 꺼짐"));
        click("설정 열기");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void analyticsSettingsLogTheTestEventOnlyWithConsent() {
        start();
        click("통계 설정");
        assertTrue(dialogText().contains("사용 안 함"));
        // Before consent the button shows only a toast, so no FirebaseAnalytics log entry is
        // written.
        click("发送测试事件");
        assertEquals("请先开启统计", ShadowToast.getTextOfLatestToast());
        click("통계 설정");
        click("동의하고 사용");
        // Consent takes two steps: "동의하고 사용" and then confirming with "동의".
        click("동의");
        click("통계 설정");
        assertTrue(dialogText().contains("사용 중"));
        click("发送测试事件");
        // Reading get(0) shows that this is the first FirebaseAnalytics entry, so the attempt
        // before consent logged nothing; user_id=null means no user id was set.
        assertEquals("analytics_test { source=native_diagnostics } user_id=null",
            ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test public void pushDiagnosticsShowTheTokenAndPostTheLocalTestAfter5s() {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click("推送测试");
        // The stub makes one token per process, so this value matches the token the dialog
        // printed.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(dialogText().contains(token + "\n"));
        click("5 秒后测试本机横幅");
        // Idling 4 s and then 1 s brackets the 5-second delay: notification 8801 is absent at 4 s
        // and present on the messages channel at 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(notifications()).getNotification(8801));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("app2_messages_5s", shadowOf(notifications()).getNotification(8801).getChannelId());
    }
}
