/*
 * Connects a consent-gated Firebase Analytics instance to a page shown in a WebView. A stored
 * "enabled" choice, false by default, controls collection; the consent and settings dialogs change
 * it through setEnabled, which then calls sync. sync tells window.SupportAnalytics about the
 * current consent and reads its snapshot. From that snapshot it sets the user id, logs sign_up or
 * first_consultation once per event id, and sends the handled ids back to the page. The generation
 * counter, raised by changedPage and setEnabled, works with the busy flag to drop callbacks from
 * an older page or consent state.
 */
package com.raltalio.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AppAnalytics {
  private final MainActivity activity;
  private final SharedPreferences prefs;
  private final FirebaseAnalytics sdk;
  /**
   * sync captures this value; a callback whose captured value no longer matches is ignored.
   */
  private int generation;
  private String userId;
  /**
   * True from evaluateJavascript until a callback with a matching generation arrives; a generation
   * change also clears it, so a stale callback cannot leave sync blocked.
   */
  private boolean busy;

  AppAnalytics(MainActivity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("analytics147", Context.MODE_PRIVATE);
    sdk = FirebaseAnalytics.getInstance(activity);
    if (sdk != null) {
      sdk.setAnalyticsCollectionEnabled(enabled());
      sdk.setUserId(null);
    }
  }

  boolean enabled() { return sdk != null && prefs.getBoolean("enabled", false); }
  /**
   * The path must be exactly /app/ or /app/index.html, so /app with no trailing slash fails even
   * when MainActivity.trusted accepts the URI.
   */
  static boolean trusted(String value) {
    if (value == null) return false;
    Uri uri = Uri.parse(value);
    return MainActivity.trusted(uri)
        && (
            "/app/".equals(uri.getPath())
                || "/app/index.html".equals(uri.getPath())
        );
  }
  void changedPage() { generation++; busy = false; userId = null; if (sdk != null) sdk.setUserId(null); }

  private void consent(WebView view, Runnable done) {
    // The dialog cannot be cancelled, so done runs only after one of the two buttons is pressed.
    new AlertDialog.Builder(activity)
        .setTitle("선택적 이용 통계")
        .setMessage("서비스 개선과 광고 효과 측정을 위해 Google Firebase Analytics를 사용합니다. 앱 이용 정보, 기기·앱 식별자, 회원가입 및 첫 상담 전송 여부와 내부 회원번호를 수집합니다. 대화 내용, 전화번호, 비밀번호는 전송하지 않습니다. 동의하지 않아도 상담과 알림을 이용할 수 있으며 통계 설정에서 언제든 변경할 수 있습니다.")
        .setCancelable(false)
        .setPositiveButton("동의", (d, w) -> { setEnabled(true, view); done.run(); })
        .setNegativeButton("동의 안 함", (d, w) -> { setEnabled(false, view); done.run(); })
        .show();
  }

  private void setEnabled(boolean value, WebView view) {
    generation++; busy = false; userId = null;
    // apply updates the in-memory value at once, so enabled() inside the sync call below already
    // reads the new choice.
    prefs.edit().putBoolean("enabled", value).apply();
    if (sdk != null) { sdk.setUserId(null); sdk.setAnalyticsCollectionEnabled(value); }
    sync(view);
  }

  void settings(WebView view) {
    TextView text = new TextView(activity);
    text.setPadding(36, 24, 36, 24);
    text.setTextSize(15);
    text.setText(
        "Firebase Analytics: "
            + (enabled() ? "사용 중 / 已开启" : "사용 안 함 / 未开启")
            + "\nApp: " + BuildConfig.VERSION_NAME
            + "\nProject: your-firebase-project-id"
            + "\n\n앱 이용·가입·첫 상담 여부만 수집합니다.\n통계 전송과 메시지 알림 설정은 별개입니다.\n\n测试事件提交不代表控制台已接收。"
    );
    if (enabled()) sdk.getAppInstanceId().addOnSuccessListener(id -> {
      if (!activity.isFinishing()) text.append("\n\nApp instance ID:\n" + (id == null ? "尚未生成" : id));
    });
    new AlertDialog.Builder(activity)
        .setTitle("통계 설정 / 统计设置")
        .setView(text)
        .setPositiveButton(enabled() ? "사용 중지" : "동의하고 사용",
            (d, w) -> { if (enabled()) setEnabled(false, view); else consent(view, () -> {}); })
        .setNeutralButton("发送测试事件", (d, w) -> {
          if (!enabled()) {
            Toast.makeText(activity, "请先开启统计", Toast.LENGTH_LONG).show();
            return;
          }
          Bundle bundle = new Bundle();
          bundle.putString("source", "native_diagnostics");
          sdk.logEvent("analytics_test", bundle);
          Toast.makeText(activity, "已提交 analytics_test，请在 Firebase 实时报告查看", Toast.LENGTH_LONG).show();
        })
        .setNegativeButton("닫기", null)
        .show();
  }

  void sync(WebView view) {
    // A call made while a script is still pending returns without doing anything, so a caller
    // needs to call sync again later.
    if (sdk == null || view == null || !trusted(view.getUrl()) || busy) return;
    int expectedGeneration = generation;
    String expectedUrl = view.getUrl();
    busy = true;
    // The consent flag is inserted as a true or false literal, so the page is also told when
    // collection is off; the script returns null if the page has no SupportAnalytics.
    String script =
        "(()=>{const a=window.SupportAnalytics;if(!a)return null;a.configure("
            + enabled()
            + ");return a.snapshot()})()";
    view.evaluateJavascript(script, result -> {
      // Ignore results that arrive after the page or consent state changed.
      if (expectedGeneration != generation) return;
      busy = false;
      // The result is dropped if consent is now off or the WebView has moved to another URL,
      // because the snapshot belongs to the earlier page.
      if (!enabled() || !trusted(view.getUrl()) || !expectedUrl.equals(view.getUrl())) return;
      try {
        Object root = new JSONTokener(result).nextValue();
        if (!(root instanceof JSONObject)) return;
        JSONObject data = (JSONObject) root;
        if (!data.optBoolean("ready")) return;
        String nextUserId = data.optString("user_id", "");
        // Keeps ids such as customer_42: the prefix followed by 1 to 16 digits with no leading
        // zero; any other value becomes "", which clears the SDK user id.
        if (!nextUserId.matches("customer_[1-9][0-9]{0,15}")) nextUserId = "";
        if (!nextUserId.equals(userId)) {
          userId = nextUserId;
          sdk.setUserId(userId.isEmpty() ? null : userId);
        }
        JSONArray events = data.optJSONArray("events");
        JSONArray acknowledged = new JSONArray();
        // At most the first 20 events are read per sync.
        if (events != null) for (int index = 0; index < Math.min(events.length(), 20); index++) {
          JSONObject item = events.optJSONObject(index);
          if (item == null) continue;
          String name = item.optString("name"), id = item.optString("id");
          // Events that fail these checks are not acknowledged, so the page keeps them.
          if (!item.optString("user_id").equals(userId) || userId.isEmpty()
              || !id.matches("[a-z0-9_]{1,100}")
              || (!"sign_up".equals(name) && !"first_consultation".equals(name))) continue;
          // The sent_<id> flag limits logging to once per event id across syncs and launches; ids
          // already sent are still acknowledged, so the page can drop them.
          if (!prefs.getBoolean("sent_" + id, false)) {
            Bundle params = new Bundle();
            if ("sign_up".equals(name)) params.putString("method", "app_account");
            sdk.logEvent(name, params);
            prefs.edit().putBoolean("sent_" + id, true).apply();
          }
          acknowledged.put(id);
        }
        if (acknowledged.length() > 0) {
          // Passes the ids as a JSON array literal such as ["a1","b_2"]; ?. skips the call if
          // SupportAnalytics is gone.
          view.evaluateJavascript("window.SupportAnalytics?.ack(" + acknowledged.toString() + ")", null);
        }
      } catch (Exception ignored) {
      }
    });
  }
}
