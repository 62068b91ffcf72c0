/*
 * Checks call handling: audio routing from app2-call links followed on the trusted page,
 * incoming-call pushes shown as notifications keyed by call id, and the tap or notice link that
 * clears them. Pushes are Firebase messaging events carrying event, call_id, a message id and
 * expires_at in epoch seconds.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNotificationManager;

public class CallTest extends AppCase {
    /**
     * 32 lowercase hex characters; tests change its case or first character to get other ids.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";

    /** A call event for id that expires in the given seconds. */
    static void call(String event, String id, long expiresInSeconds) {
        // expires_at is now in seconds plus the offset, so a negative offset gives a call that has
        // already expired.
        push(new Intent().putExtra("event", event).putExtra("call_id", id)
            .putExtra("google.message_id", "0:" + id)
            .putExtra("expires_at", String.valueOf(System.currentTimeMillis() / 1000 + expiresInSeconds)));
    }

    static ShadowNotificationManager notifications() {
        // Grants POST_NOTIFICATIONS first so the service is allowed to post.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test public void callLinksFromTheTrustedPageRouteAudio() {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker, earpiece));
        follow("app2-call://speaker/on");
        // Turning the speaker on before audio starts selects no device.
        assertNull(audio.getCommunicationDevice());
        follow("app2-call://audio/start");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Starting audio enters communication mode on the earpiece by default.
        assertEquals(earpiece, audio.getCommunicationDevice());
        follow("app2-call://speaker/on");
        assertEquals(speaker, audio.getCommunicationDevice());
        follow("app2-call://audio/stop");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        follow("app2-call://audio/start");
        // Pausing the activity puts the mode back to normal.
        controller.pause();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        controller.resume();
        follow("app2-call://audio/start");
        // After loading another origin, the mode is normal and a start link no longer changes it.
        open("https://other.example/app/");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        follow("app2-call://audio/start");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test public void incomingCallPushShowsAndCancelRemovesTheNotification() {
        ShadowNotificationManager shown = notifications();
        // An uppercase id and a call expired a second ago both show nothing.
        call("incoming_call", ID.toUpperCase(), 60);
        call("incoming_call", "1" + ID.substring(1), -1);
        assertEquals(0, shown.size());
        call("incoming_call", ID, 60);
        // Tag is app2-call- plus the id, notification id 0, on channel app2_incoming_calls.
        assertEquals("app2_incoming_calls", shown.getNotification("app2-call-" + ID, 0).getChannelId());
        call("call_cancel", ID, 60);
        // After a cancel, the same call id is not shown again.
        call("incoming_call", ID, 60);
        assertEquals(0, shown.size());
    }

    @Test public void tapShowsTheChatWithTheCallIdAndNoticeClearsIt() {
        ShadowNotificationManager shown = notifications();
        start();
        call("incoming_call", ID, 60);
        // Replays the notification's tap as a new intent to the running activity.
        controller.newIntent(shadowOf(shown.getNotification("app2-call-" + ID, 0).contentIntent).getSavedIntent());
        idle();
        assertEquals(1, count("window.APP2IncomingCallId=\"" + ID + "\""));
        assertNull(shown.getNotification("app2-call-" + ID, 0));
        String other = "f" + ID.substring(1);
        call("incoming_call", other, 60);
        assertNotNull(shown.getNotification("app2-call-" + other, 0));
        // A notice link naming a call id removes that call's notification.
        follow("app2-call://notice/" + other);
        assertNull(shown.getNotification("app2-call-" + other, 0));
    }
}
