/*
 * Hosts one WebView on the support site's home page, with a row of buttons above it, and connects
 * that page to native features: microphone permission, file and image picking, popup windows, call
 * audio through app2-call links, push registration and opening the chat from a notification. Only
 * URLs accepted by trusted() load inside the WebView; other http, https, tel and mailto links go
 * to another app. A static weak reference to the resumed instance lets deliverMessage check
 * whether the chat page is visible before it shows a notification. While the activity is resumed,
 * a main-thread timer reruns bindPush every five seconds. The notification-guide preferences
 * decide when enablePush starts Firebase Messaging token registration.
 */
package com.raltalio.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    public static final String HOME = "https://support.example/app/";

    /**
     * Shared empty reference, so foreground is never null and get() returns null whenever no
     * instance is resumed.
     */
    private static final WeakReference<MainActivity> EMPTY =
        new WeakReference<MainActivity>(null);
    /**
     * Volatile because deliverMessage reads it on whatever thread delivers a message, while
     * onResume and onPause write it on the main thread; being weak, it does not keep a finished
     * activity alive.
     */
    private static volatile WeakReference<MainActivity> foreground = EMPTY;
    private WebView web;
    private LinearLayout root;
    private ValueCallback<Uri[]> files;
    private PermissionRequest microphone;
    private WebView popup;
    /**
     * failed stops repeat error dialogs until the next page starts; openChat marks a chat-opening
     * request to run after a trusted page finishes loading; permissionFlight is true while the
     * system RECORD_AUDIO dialog is open.
     */
    private boolean failed, openChat, permissionFlight = false;
    private AppAnalytics analytics;
    private CallAudio callAudio;
    /**
     * Request codes that tell apart the callbacks in onRequestPermissionsResult and
     * onActivityResult.
     */
    private final int MIC = 501, PICK = 502, NOTIFY = 503;
    private boolean pushStarted = false;
    private final Handler pushHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 5000 ms; onResume removes and then posts it so only one chain runs, and
     * onPause and onDestroy stop it.
     */
    private final Runnable pushTick = new Runnable() {
        @Override public void run() {
            bindPush();
            pushHandler.postDelayed(this, 5000);
        }
    };

    static boolean trusted(Uri url) {
        return url != null && "https".equalsIgnoreCase(url.getScheme())
            && "support.example".equalsIgnoreCase(url.getHost())
            && (url.getPort()==-1 || url.getPort()==443);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ActivationReporter.report(this);
        analytics = new AppAnalytics(this);
        callAudio = new CallAudio(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 255));
        // Pads the root by the system window insets so the bar and the WebView sit inside the
        // system bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        web = new WebView(this);
        LinearLayout bar = new LinearLayout(this);
        // labels and actions are parallel arrays: index i pairs a label with its action, so both
        // must keep the same length and order.
        String[] labels = {"알림 설정", "통계 설정", "推送测试"};
        Runnable[] actions = {() -> NotificationGuide.show(this, false),
            () -> analytics.settings(web), () -> PushTestDialog.show(this)};
        for(int i=0;i<labels.length;i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            Runnable action = actions[i];
            button.setOnClickListener(view -> action.run());
            // Width 0 with weight 1 splits the bar evenly among the buttons.
            bar.addView(button, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar);
        // Height 0 with weight 1 makes the WebView fill the space below the bar.
        root.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Clients and settings must be in place before the first load below.
        configure();
        // Set before loading so the first trusted onPageFinished can open the chat.
        openChat = fromNotification(getIntent());
        // restoreState returns null when the bundle holds no WebView state; in that case, as on a
        // fresh start, the home page loads.
        if(state==null || web.restoreState(state)==null)
            web.loadUrl(HOME);
        PushService.channel(this);
        CallNotification.channel(this);
        // Posted so the guide appears after the layout is attached; it is skipped when the
        // activity is finishing or the guide was already seen.
        root.post(() -> {
            if(!isFinishing() && !getPreferences(MODE_PRIVATE)
                .getBoolean("notificationGuideSeen", false))
                NotificationGuide.show(this, true);
        });
        // At launch push starts only after the guide was seen and notifications are allowed;
        // otherwise it waits for chooseNotifications or the permission result.
        if(getPreferences(MODE_PRIVATE).getBoolean("notificationGuideSeen", false)
            && notificationsAllowed())
            enablePush();
    }
    /**
     * True only when the runtime permission is granted (or the API level is below 33, where none
     * exists) and, from API 24, the app's notifications are not switched off in system settings.
     */
    boolean notificationsAllowed() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
            || getSystemService(NotificationManager.class).areNotificationsEnabled());
    }
    /**
     * Marks the guide as seen and clears the declined flag that enablePush checks. On API 33 and
     * up without the permission, it requests the permission if it was never asked or a rationale
     * is due; the answer arrives with NOTIFY. Otherwise push starts if allowed, and the
     * notification settings open either way.
     */
    void chooseNotifications() {
        getPreferences(MODE_PRIVATE).edit().putBoolean("notificationGuideSeen", true)
            .putBoolean("notificationGuideDeclined", false).apply();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            && (!getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)
            || shouldShowRequestPermissionRationale(
                android.Manifest.permission.POST_NOTIFICATIONS))) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                NOTIFY);
            return;
        }
        if(notificationsAllowed()) enablePush();
        NotificationGuide.openSettings(this);
    }
    /**
     * Passes call_id to the page as window.APP2IncomingCallId. The value is JSON-quoted only when
     * CallNotification.valid accepts it, and is an empty string otherwise. The script then clicks
     * the course tab and wakes SupportCalls; optional chaining makes missing elements a no-op.
     */
    private void showIncomingChat() {
        String id = getIntent() == null ? null : getIntent().getStringExtra(
            "call_id");
        String js = CallNotification.valid(id) ? JSONObject.quote(id) : "\"\"";
        if(CallNotification.valid(id)) CallNotification.clear(this, id);
        web.evaluateJavascript("window.APP2IncomingCallId="+js+";document.querySelector("
            +"'[data-page=course]')?.click();window.SupportCalls?.wake?.()", null);
    }
    /**
     * True when the intent carries open_chat, a google.message_id extra or screen=chat.
     */
    private boolean fromNotification(Intent value) {
        return value != null && (value.getBooleanExtra("open_chat", false)
            || value.hasExtra("google.message_id")
            || "chat".equals(value.getStringExtra("screen")));
    }
    /**
     * pushStarted limits this to once per instance, and a stored decline blocks it. When the token
     * arrives it is saved in the "push" preferences and bindPush runs.
     */
    private void enablePush() {
        if(pushStarted || getPreferences(MODE_PRIVATE).getBoolean("notificationGuideDeclined",
            false)) return;
        pushStarted = true;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnSuccessListener(token -> {
            getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
            bindPush();
        });
        messaging.subscribeToTopic("app2_updates");
    }
    private void configure() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // Mixed content is blocked, so an https page cannot load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Needed for onCreateWindow below to be called.
        settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // app2-call URLs never navigate and always return true; they act only from the
                // main frame while the current page passes trusted().
                if("app2-call".equals(request.getUrl().getScheme())) {
                    if(request.isForMainFrame() && trusted(Uri.parse(view.getUrl()==null ? ""
                        : view.getUrl()))) handleCallAudio(request.getUrl());
                    return true;
                }
                return navigate(request.getUrl());
            }
            // The string overload has no isForMainFrame, so only the current page URL is checked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String value) {
                if("app2-call".equals(Uri.parse(value).getScheme())) {
                    if(trusted(Uri.parse(view.getUrl()==null ? "" : view.getUrl())))
                        handleCallAudio(Uri.parse(value));
                    return true;
                }
                return navigate(Uri.parse(value));
            }
            // Each page start denies a pending microphone request, stops call audio, restores the
            // gesture rule for media and resets failed so that new errors show a dialog.
            @Override public void onPageStarted(WebView view, String value, android.graphics.Bitmap icon) {
                analytics.changedPage();
                cancelMicrophone();
                callAudio.stop();
                web.getSettings().setMediaPlaybackRequiresUserGesture(true);
                failed = false;
            }
            @Override public void onPageFinished(WebView view, String value) {
                // Tells a trusted page that native call audio and message sounds are available.
                if(trusted(Uri.parse(value)))
                    view.evaluateJavascript("window.APP2CallAudio=true;"
                        +"window.APP2NativeMessageSound=true", null);
                bindPush();
                // openChat is cleared first, so the chat opens once per request.
                if(openChat && trusted(Uri.parse(value))) {
                    openChat = false;
                    showIncomingChat();
                }
            }
            @Override public void onReceivedSslError(WebView web, SslErrorHandler handler, SslError error) {
                // The load is cancelled rather than continued past the certificate error.
                handler.cancel();
                showFailure();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the dialog; subresource errors are ignored.
                if(request.isForMainFrame()) showFailure();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if(request.isForMainFrame()) showFailure();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Denies unless the request origin and the current page both pass trusted(), audio
                // capture is among the resources and no system prompt is pending. Only audio
                // capture is granted, even if other resources were requested.
                runOnUiThread(() -> {
                    if(!trusted(request.getOrigin()) || !trusted(Uri.parse(web.getUrl()==null
                        ? "" : web.getUrl()))
                        || !Arrays.asList(request.getResources()).contains(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE) || permissionFlight) {
                        request.deny();
                        return;
                    }
                    if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        // Kept until onRequestPermissionsResult answers it.
                        microphone = request;
                        permissionFlight = true;
                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
                            MIC);
                    }
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // permissionFlight stays true until the system result arrives.
                if(microphone==request) microphone = null;
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // The previous callback is answered with null before a new one replaces it.
                if(files != null) files.onReceiveValue(null);
                files = callback;
                try {
                    boolean image = params.getAcceptTypes().length > 0;
                    for(String item : params.getAcceptTypes())
                        image = image && item != null && item.startsWith("image/");
                    Intent intent = image && trusted(Uri.parse(view.getUrl()==null ? ""
                        : view.getUrl()))
                        ? new Intent(MainActivity.this, ImagePickerActivity.class)
                        : params.createIntent();
                    // The explicit ImagePickerActivity intent has a component and skips this; the
                    // chooser intent gets CATEGORY_OPENABLE.
                    if(intent.getComponent() == null)
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, PICK);
                } catch(ActivityNotFoundException ignored) {
                    // With no app to handle it, the callback gets null so the page is not left
                    // waiting.
                    files.onReceiveValue(null);
                    files = null;
                    Toast.makeText(MainActivity.this, "사진을 선택할 앱이 없습니다.",
                        Toast.LENGTH_LONG).show();
                }
                // Returning true means this code answers the callback.
                return true;
            }
            @Override public boolean onCreateWindow(WebView view, boolean dialog,
                                                    boolean gesture, android.os.Message result) {
                // Only windows opened by a user gesture are allowed; the throwaway WebView sends
                // its first navigation to an external app and is then destroyed. One that never
                // navigates is destroyed when the page closes it, a newer window opens or the
                // activity is destroyed.
                if(!gesture) return false;
                // Only one popup is kept; an older one is destroyed first.
                if(popup != null) popup.destroy();
                popup = new WebView(MainActivity.this);
                popup.setWebChromeClient(new WebChromeClient() {
                    @Override public void onCloseWindow(WebView window) { window.destroy(); }
                });
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView temporary, WebResourceRequest request) {
                        external(request.getUrl()); temporary.destroy(); return true;
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView temporary, String value) {
                        external(Uri.parse(value)); temporary.destroy(); return true;
                    }
                });
                ((WebView.WebViewTransport)result.obj).setWebView(popup);
                result.sendToTarget(); return true;
            }
        });
    }
    private void handleCallAudio(Uri url) {
        if("notice".equals(url.getHost())) {
            String id = url.getPath();
            if(id != null && id.startsWith("/")) CallNotification.clear(this, id.substring(1));
            return;
        }
        callAudio.handle(url);
        web.getSettings().setMediaPlaybackRequiresUserGesture(!callAudio.isActive());
    }
    /**
     * Returning false keeps trusted URLs in the WebView; other URLs open externally and their load
     * is cancelled.
     */
    private boolean navigate(Uri url) {
        if(trusted(url)) return false;
        external(url);
        return true;
    }
    private void external(Uri url) {
        String scheme = url.getScheme();
        // URLs with any other scheme are dropped without a message.
        if(Arrays.asList("https", "http", "tel", "mailto").contains(scheme)) try {
            startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch(ActivityNotFoundException ignored) {
            Toast.makeText(this, "링크를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Answers the page's pending request with a denial so it does not wait.
     */
    private void cancelMicrophone() {
        if(microphone != null) {
            microphone.deny();
            microphone = null;
        }
    }
    @Override public void onRequestPermissionsResult(int request, String[] values, int[] results) {
        super.onRequestPermissionsResult(request, values, results);
        if(request == MIC) {
            // The flag and the stored request are cleared first. Granting rechecks the origin and
            // the current page, because navigation may happen while the dialog is open. An empty
            // results array counts as a denial.
            permissionFlight = false;
            PermissionRequest pending = microphone;
            microphone = null;
            if(pending != null) {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                    && trusted(pending.getOrigin()) && trusted(Uri.parse(
                        web.getUrl()==null ? "" : web.getUrl())))
                    pending.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else {
                    pending.deny();
                    Toast.makeText(this, "마이크 권한을 허용해야 녹음할 수 있습니다.",
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        // Only a granted NOTIFY result starts push; a denial changes nothing here.
        if(request == NOTIFY && results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED) enablePush();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if(request == PICK && files != null) {
            // parseResult turns the result code and data into a Uri array, or null on cancel.
            files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            files = null;
        }
    }
    private void showFailure() {
        // One dialog per page load; Retry loads HOME, not the URL that failed.
        if(failed || isFinishing()) return;
        failed = true;
        new AlertDialog.Builder(this)
            .setTitle("연결을 확인해 주세요")
            .setMessage("인터넷 연결을 확인한 후 다시 시도해 주세요.")
            .setPositiveButton("다시 시도", (dialog, which) -> web.loadUrl(HOME))
            .setNegativeButton("닫기", null)
            .show();
    }
    @Override protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        // setIntent lets showIncomingChat read the new call_id.
        setIntent(value);
        if(!fromNotification(value)) return;
        // A valid call id on a trusted page is shown at once; otherwise home reloads and
        // onPageFinished opens the chat.
        if(CallNotification.valid(value.getStringExtra("call_id"))
            && trusted(Uri.parse(web.getUrl()==null ? "" : web.getUrl()))) {
            openChat = false;
            showIncomingChat();
        } else {
            openChat = true;
            web.loadUrl(HOME);
        }
    }
    @Override public void onBackPressed() {
        // Goes back in history first. With no history, an active course, resource or faq section
        // returns to home instead of closing. Any result other than the JSON string "true"
        // finishes the activity.
        if(web.canGoBack()) web.goBack();
        else web.evaluateJavascript("document.querySelector('#course')?.classList."
            + "contains('active')||document.querySelector('#resource')?.classList."
            + "contains('active')||document.querySelector('#faq')?.classList.contains('active')", result -> {
                if("true".equals(result)) web.evaluateJavascript(
                    "document.querySelector('[data-page=home]')?.click()", null);
                else finish();
            });
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        // The WebView state is written before super saves the bundle.
        web.saveState(state);
        super.onSaveInstanceState(state);
    }
    @Override protected void onResume() {
        super.onResume();
        foreground = new WeakReference<MainActivity>(this);
        // Checked again on each resume, so a permission granted in system settings while away
        // starts push.
        if(getPreferences(MODE_PRIVATE).getBoolean("notificationGuideSeen", false)
            && notificationsAllowed()) enablePush();
        pushHandler.removeCallbacks(pushTick);
        pushHandler.post(pushTick);
    }
    @Override protected void onPause() {
        // Cleared only if it still points here, so a newer resumed instance stays registered.
        if(foreground.get()==this) foreground = EMPTY;
        web.evaluateJavascript("window.SupportCalls?.abort()", null);
        callAudio.stop();
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        pushHandler.removeCallbacks(pushTick);
        super.onPause();
    }
    void showPushBinding(TextView target) {
        // The JavaScript result is JSON-encoded; JSONTokener decodes it into its value before it
        // is appended, and malformed results are ignored.
        String status = "window.__app2PushBinding?.status||"
            + "'尚未绑定，请更新网页接口并重新打开 App'";
        web.evaluateJavascript(status, result -> {
            if(isFinishing()) return;
            try {
                target.append("\n客服身份绑定："
                    + new org.json.JSONTokener(result).nextValue());
            } catch(JSONException ignored) {}
        });
    }
    // Runs the callback unless the chat page is visibly open in the foreground activity.
    static void deliverMessage(Runnable showNotification) {
        // With no live resumed instance, the notification runs at once on the caller's thread.
        MainActivity current = foreground.get();
        if(current == null || current.isFinishing()) {
            showNotification.run();
            return;
        }
        current.runOnUiThread(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            // A 1000 ms timer, the script callback and the exception path race; compareAndSet lets
            // only the first of them decide, so showNotification runs at most once.
            AtomicBoolean done = new AtomicBoolean(false);
            Runnable fallback = () -> {
                if(done.compareAndSet(false, true)) showNotification.run();
            };
            handler.postDelayed(fallback, 1000);
            try {
                // Checked again because foreground may change before this runnable runs.
                if(foreground.get() != current || !trusted(Uri.parse(current.web.getUrl()==null
                    ? "" : current.web.getUrl()))) {
                    fallback.run();
                    return;
                }
                // The chat counts as visible when the document is not hidden and #course is
                // active. The notification is suppressed only if the result is "true" and the
                // activity is still foreground.
                current.web.evaluateJavascript("!document.hidden && !!document."
                    + "querySelector('#course.active')", result -> {
                        if(!done.compareAndSet(false, true)) return;
                        handler.removeCallbacks(fallback);
                        if(!"true".equals(result) || foreground.get() != current)
                            showNotification.run();
                    });
            } catch(RuntimeException ignored) {
                // Any runtime exception falls back to showing the notification.
                fallback.run();
            }
        });
    }
    /**
     * Syncs the push binding, notification badges and, when present, analytics with the current
     * page.
     */
    private void bindPush() {
        PushBinding.bind(this, web);
        NotificationBadges.sync(this, web);
        if(analytics != null) analytics.sync(web);
    }
    @Override protected void onDestroy() {
        callAudio.stop();
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // Passing null removes pushTick and anything else posted to pushHandler.
        pushHandler.removeCallbacksAndMessages(null);
        cancelMicrophone();
        // Callbacks still pending are answered, and the popup is destroyed before the main
        // WebView.
        if(files != null) files.onReceiveValue(null);
        if(popup != null) popup.destroy();
        web.destroy();
        super.onDestroy();
    }
}
