/*
 * Checks that launching loads MainActivity.HOME in the WebView, creates both notification channels
 * and shows the guide dialog with "항상 허용" as its positive button. It then checks that, once the
 * guide is dismissed with its negative button, a second launch shows no dialog.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppCase {
    @Test public void launcherOpensHomeWithChannelsAndTheGuideOnce() {
        start();
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("app2_messages_5s"));
        assertNotNull(manager.getNotificationChannel("app2_incoming_calls"));
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals("항상 허용", guide.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        guide.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Clearing Robolectric's latest-dialog record is needed: without it, getLatestDialog would
        // still return the dismissed guide after the second start.
        ShadowDialog.reset();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
