/*
 * Passes the saved push token to the web app loaded in the WebView by injecting a bundled script.
 * It only runs when the current URL passes MainActivity.trusted and its path is under /app/, and
 * only once a token has been saved in the "push" preferences (PushService.onNewToken writes it).
 * It creates and stores a random installation id on first use, puts the values into the asset
 * script, and runs it; if the asset cannot be read it sets a failure status on window instead.
 */
package com.raltalio.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

final class PushBinding {
  static void bind(Activity activity, WebView web) {
    if (web == null || activity.isFinishing()) {
      return;
    }
    // A null URL becomes an empty string, which parses to a null path and fails the check below.
    String current = web.getUrl() == null ? "" : web.getUrl();
    Uri uri = Uri.parse(current);
    if (!MainActivity.trusted(uri) || uri.getPath() == null || !uri.getPath().startsWith("/app/")) {
      return;
    }
    SharedPreferences preferences = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
    String token = preferences.getString("token", "");
    // Without a token this returns quietly; a later call can bind once the token exists.
    if (token.isEmpty()) {
      return;
    }
    String installation = preferences.getString("installation", "");
    if (installation.isEmpty()) {
      // 32 random bytes become a 64-character lowercase hex id. The & 0xff keeps a negative byte
      // such as -1 as "ff" rather than a sign-extended value.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder builder = new StringBuilder();
      for (byte item : bytes) {
        builder.append(String.format("%02x", item & 0xff));
      }
      installation = builder.toString();
      preferences.edit().putString("installation", installation).apply();
    }
    // This is a JavaScript object literal with bare keys, not strict JSON; JSONObject.quote
    // escapes quotes and backslashes in each value so it stays valid script.
    String payload =
      "{token:" +
      JSONObject.quote(token) +
      ",installation:" +
      JSONObject.quote(installation) +
      ",package:" +
      JSONObject.quote(activity.getPackageName()) +
      "}";
    // The bundled script carries a placeholder that is replaced with the payload before injection.
    try (
      InputStream input = activity.getAssets().open("native-push.js");
      ByteArrayOutputStream output = new ByteArrayOutputStream()
    ) {
      // Reads the whole asset in 4 KB chunks before decoding it as UTF-8.
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      String script = new String(output.toByteArray(), StandardCharsets.UTF_8).replace(
        "__APP2_PUSH_PAYLOAD__",
        payload
      );
      web.evaluateJavascript(script, null);
    } catch (IOException error) {
      web.evaluateJavascript(
        "window.__app2PushBinding={status:'绑定脚本加载失败，请重新安装完整 APK'}",
        null
      );
    }
  }
}
