// Stand-in for a Firebase message (not served by any registry here), read from the extras of a
// com.google.firebase.MESSAGING_EVENT intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title, body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    private final Bundle extras;

    public RemoteMessage(Bundle extras) { this.extras = extras; }

    /** The plain data extras: all but the google., gcm., from and collapse_key entries. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                && !"from".equals(key) && !"collapse_key".equals(key)) data.put(key, (String) value);
        }
        return data;
    }

    public String getMessageId() { return extras.getString("google.message_id"); }

    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }
}
