// Stand-in for Firebase Analytics (not served by any registry here): nothing is sent anywhere;
// while collection is on, each event is written to the log with its params and the user id.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context app;
    /**
     * Starts off, unlike Firebase, where collection is on by default.
     */
    private boolean collection;
    private String userId;

    private FirebaseAnalytics(Context app) { this.app = app; }

    /** One instance for each application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new FirebaseAnalytics(app);
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) { collection = enabled; }

    public synchronized void setUserId(String id) { userId = id; }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collection) return;
        StringBuilder text = new StringBuilder(name).append(" {");
        if (params != null) for (String key : params.keySet())
            text.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", text.append(" } user_id=").append(userId).toString());
    }

    /** A random id kept for the install. */
    public Task<String> getAppInstanceId() {
        android.content.SharedPreferences prefs =
            app.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return new Task<>(id);
    }
}
