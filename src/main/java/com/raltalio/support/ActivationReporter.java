/*
 * Sends a one-time activation report to a remote endpoint in the background and retries a limited
 * number of times. report checks a stored "reported" flag and the process-wide RUNNING flag, so
 * only one reporting chain runs at a time. On the worker thread it stores an installation id,
 * install kind and version the first time, then calls attempt. attempt posts those values as JSON,
 * marks the report done only when the server answers 200 with "ok" set to true, and otherwise
 * schedules itself again. The chain clears RUNNING when it ends, so a later report call can start
 * over.
 */
package com.raltalio.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ActivationReporter {
  private static final String ENDPOINT = "https://tracker.example/track-activation.php";
  /**
   * Stays true while a chain is queued, sending or waiting for a retry; the compareAndSet in
   * report stops a second caller from starting a parallel chain.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  /**
   * One daemon thread runs the first try and every scheduled retry, so two attempts never overlap
   * and this thread does not keep the process alive.
   */
  private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "activation-report");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Delays before retries 1 to 3, so a chain makes at most four POSTs: a failing attempt 0 waits
   * 15 s, attempt 1 waits 60 s, and attempt 2 waits 180 s.
   */
  private static final long[] RETRY_SECONDS = {15, 60, 180};

  static void report(Context context) {
    Context app = context.getApplicationContext();
    SharedPreferences prefs = app.getSharedPreferences("first_open_activation_v1", Context.MODE_PRIVATE);
    // Once a report has succeeded, this returns before RUNNING is touched, so no new chain is ever
    // started.
    if (prefs.getBoolean("reported", false) || !RUNNING.compareAndSet(false, true)) return;
    WORKER.execute(() -> {
    try {
      // The identity is written once and reused by every retry and later launch, so each POST
      // carries the same installation_id.
      if (!prefs.contains("installation_id")) {
        // Package timestamps are in milliseconds; the 1000 ms slack below counts an update within
        // one second of install as a new install.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // An update time later than the install time means the app was upgraded, not freshly installed.
        String kind = pkg.lastUpdateTime > pkg.firstInstallTime + 1000 ? "upgrade" : "new";
        // commit writes to disk before the first POST; if the write fails, the chain ends without
        // sending anything.
        if (!prefs.edit()
            .putString("installation_id", UUID.randomUUID().toString())
            .putString("install_kind", kind)
            .putString("version", BuildConfig.VERSION_NAME)
            .commit()) { RUNNING.set(false); return; }
      }
      attempt(prefs, app.getPackageName(), 0);
    } catch (Exception e) { RUNNING.set(false); }
    });
  }

  private static void attempt(SharedPreferences prefs, String pkg, int attempt) {
    if (prefs.getBoolean("reported", false)) { RUNNING.set(false); return; }
    boolean accepted = false;
    HttpsURLConnection connection = null;
    try {
      JSONObject payload = new JSONObject();
      payload.put("installation_id", prefs.getString("installation_id", ""));
      payload.put("install_kind", prefs.getString("install_kind", "upgrade"));
      payload.put("version", prefs.getString("version", BuildConfig.VERSION_NAME));
      payload.put("package", pkg);
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() == 200) try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream response = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024]; int read;
        while ((read = input.read(buffer)) != -1) {
          // Caps the response body at 4096 bytes: four full 1024-byte reads reach the limit, and
          // any further bytes throw, which is caught below and counts as a failure.
          if (response.size() + read > 4096) throw new IOException("Response too large");
          response.write(buffer, 0, read);
        }
        // Only a JSON boolean true counts as accepted; a string "true" or the number 1 does not.
        accepted = Boolean.TRUE.equals(new JSONObject(response.toString("UTF-8")).opt("ok"));
      }
    } catch (Exception ignored) {
    } finally { if (connection != null) connection.disconnect(); }
    // If storing the flag fails, the result is treated as not accepted, so the same
    // installation_id can be posted again.
    if (accepted && prefs.edit().putBoolean("reported", true).commit()) {
      RUNNING.set(false);
    } else if (attempt < RETRY_SECONDS.length) {
      WORKER.schedule(() -> attempt(prefs, pkg, attempt + 1), RETRY_SECONDS[attempt], TimeUnit.SECONDS);
    } else {
      // After the last retry fails, the report stays unmarked, so the next report call restarts at
      // attempt 0 with the stored id.
      RUNNING.set(false);
    }
  }
}
