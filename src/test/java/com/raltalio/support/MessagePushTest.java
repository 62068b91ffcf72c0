/*
 * Checks message pushes: a message is posted under tag app2-message with the message id's hashCode
 * as id unless the page says the chat is active, and its tap clicks the course tab. On resume,
 * notifications of message ids the page lists are cancelled.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessagePushTest extends AppCase {
    static void message(String id) {
        push(new Intent().putExtra("message_id", id));
    }

    @Test public void messagePostsUnlessTheChatIsVisibleAndItsTapOpensTheChat() {
        ShadowNotificationManager shown = CallTest.notifications();
        start();
        message("12");
        // The service asks the page about #course.active; true keeps message 12 from being posted.
        answer("#course.active", "true");
        message("13");
        answer("#course.active", "false");
        assertEquals(1, shown.size());
        Notification posted = shown.getNotification("app2-message", "13".hashCode());
        assertEquals("app2_messages_5s", posted.getChannelId());
        message("14");
        // 14 gets no answer; after one second it is posted anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shown.getNotification("app2-message", "14".hashCode()));
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Replays the tap of 13's notification, which runs a script clicking [data-page=course].
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        idle();
        assertEquals(1, count("[data-page=course]"));
    }

    @Test public void notificationsOfMessagesShownInTheOpenChatAreCancelled() {
        ShadowNotificationManager shown = CallTest.notifications();
        start();
        controller.pause();
        message("12");
        message("13");
        controller.resume();
        idle();
        // The page lists the incoming ids it shows; "012" matches no posted id, so only 12 is
        // cancelled and 13 stays.
        answer("data-incoming-id", "[\"12\",\"012\"]");
        assertNull(shown.getNotification("app2-message", "12".hashCode()));
        assertNotNull(shown.getNotification("app2-message", "13".hashCode()));
    }
}
