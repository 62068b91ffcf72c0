/*
 * Base for the Robolectric tests: starts MainActivity from a launcher intent, finds its WebView,
 * and records each script run through evaluateJavascript with its callback. Tests then count
 * scripts, play back the page's answers, deliver pushes to PushService, follow links through the
 * WebViewClient and click dialog or window buttons. Each helper that triggers work drains the main
 * looper afterwards, so posted tasks have run before assertions. start() clears the recorded
 * scripts, so counts cover only the current activity.
 */
package com.raltalio.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and keeps every script that the WebView runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppCase.Scripts.class)
public abstract class AppCase {
    /**
     * Keeps each script and its callback at the same index, which answer() relies on to pair them.
     */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> run = new ArrayList<>();
        static final List<ValueCallback<String>> answers = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> answer) {
            // The default shadow behaviour still runs before recording.
            super.evaluateJavascript(script, answer);
            run.add(script);
            answers.add(answer);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    MainActivity start() {
        Scripts.run.clear();
        Scripts.answers.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Found by walking the decor view rather than by id.
        web = (WebView) find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
        idle();
        return activity;
    }

    /** Delivers a push to PushService as Firebase does: a MESSAGING_EVENT with these extras. */
    static void push(Intent extras) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras);
        // Creates a fresh service and starts it once with flags 0 and start id 1.
        Robolectric.buildService(PushService.class, event).create().startCommand(0, 1);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Loads url with the page load callbacks that a real WebView makes. */
    void open(String url) {
        // Set before loadUrl so the load makes the client's page started and finished callbacks.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        idle();
    }

    /** Plays the page's answer to the latest script that contains part. */
    void answer(String part, String value) {
        // Scans from the newest script back, so a script run several times is answered at its
        // latest run.
        for (int i = Scripts.run.size() - 1; i >= 0; i--) if (Scripts.run.get(i).contains(part)) {
            Scripts.answers.get(i).onReceiveValue(value);
            idle();
            return;
        }
        throw new AssertionError("no script with " + part);
    }

    /**
     * Minimal GET request, main frame or not, with a gesture and no headers, for calling client
     * callbacks directly.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Whether the WebView keeps a link that the page follows (false: it went elsewhere). */
    boolean follow(String url) {
        // shouldOverrideUrlLoading returns true when the app handled the link itself, so true here
        // means the WebView keeps it.
        return !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    long count(String part) {
        return Scripts.run.stream().filter(script -> script.contains(part)).count();
    }

    /**
     * Depth-first, parent before children; returns the first match or null.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the button labelled label in the open dialog, else in the activity's window. */
    void click(String label) {
        Predicate<View> labelled = view -> view instanceof Button
            && label.contentEquals(((Button) view).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is no longer showing is skipped and the activity window is searched
        // instead.
        View button = dialog != null && dialog.isShowing()
            ? find(dialog.getWindow().getDecorView(), labelled) : null;
        if (button == null) button = find(activity.getWindow().getDecorView(), labelled);
        // No button with that label throws here, failing the test.
        button.performClick();
        idle();
    }

    /** All the text that the open dialog shows. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        // The predicate always returns false, so the search visits every view and collects each
        // TextView's text, one per line.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> {
            if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
            return false;
        });
        return text.toString();
    }
}
