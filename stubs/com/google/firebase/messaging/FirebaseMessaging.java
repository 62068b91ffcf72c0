// Stand-in for Firebase Cloud Messaging (not served by any registry here): no server is reached.
// The registration token is random, made once per process; topic subscriptions are logged.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Nothing registers by itself here: the token is made on the first getToken either way. */
    public void setAutoInitEnabled(boolean enabled) {}

    /**
     * Kept only per process, while Firebase keeps the token across restarts.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to topic " + topic);
        return new Task<>(null);
    }
}
