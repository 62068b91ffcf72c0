/*
 * Checks the notification guide dialog shown at start. Allowing and granting POST_NOTIFICATIONS
 * stores the Firebase token in the push preferences and subscribes to app2_updates. Declining by
 * button or back records notificationGuideDeclined, and push stays off even when the permission is
 * granted later. After a denial with notifications disabled, the settings path opens the app's
 * notification settings without asking for the permission again.
 */
package com.raltalio.support;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class NotificationGuideTest extends AppCase {
    /**
     * Preferences the app keeps its push token in.
     */
    SharedPreferences push() { return activity.getSharedPreferences("push", Context.MODE_PRIVATE); }

    /**
     * Grants in the shadow application before delivering a granted result, so later permission
     * checks agree with it.
     */
    ShadowActivity.PermissionsRequest answer(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        if (result == PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{result});
        idle();
        return asked;
    }

    @Test public void allowThenGrantedStartsPush() {
        start();
        click("항상 허용");
        answer(PERMISSION_GRANTED);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
            push().getString("token", null));
        assertEquals("subscribed to topic app2_updates",
            ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
    }

    @Test public void denyOrBackRecordsTheDeclineAndPushStaysOff() {
        start();
        click("허용 안 함");
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("notificationGuideDeclined", false));
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Restarting with the permission held still stores no token while the decline is recorded.
        start();
        assertFalse(push().contains("token"));
        // Clearing the activity's preferences removes the decline, so the guide shows again.
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        start();
        // Backing out of the dialog also counts as a decline.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("notificationGuideDeclined", false));
    }

    @Test public void afterAPermanentDenialTheSettingsScreenOpens() {
        start();
        click("항상 허용");
        ShadowActivity.PermissionsRequest asked = answer(PERMISSION_DENIED);
        assertFalse(push().contains("token"));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        click("알림 설정");
        click("설정 열기");
        // Same request object, so no new permission request was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
