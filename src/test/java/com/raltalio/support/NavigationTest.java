/*
 * Checks link and window handling: https links on the trusted site stay in the WebView, others go
 * to an outside ACTION_VIEW activity, javascript: and intent: links are dropped, and a toast shows
 * when nothing can open a link. New windows open only on a gesture, a main-frame load failure
 * shows one retry dialog per load, and back steps through history, then the home tab, then
 * finishes.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppCase {
    /**
     * Next activity the activity started, or null when none.
     */
    Intent outside() { return shadowOf(activity).getNextStartedActivity(); }

    @Test public void trustedLinksStayAndOthersGoOutside() {
        start();
        assertTrue(follow("https://support.example/app/faq"));
        assertFalse(follow("https://bank.example/pay"));
        Intent view = outside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example/pay", view.getDataString());
        // Plain http on the trusted host also goes outside.
        assertFalse(follow("http://support.example/app/"));
        assertEquals("http://support.example/app/", outside().getDataString());
        assertFalse(follow("tel:+8215880000"));
        assertEquals("tel:+8215880000", outside().getDataString());
        assertFalse(follow("javascript:alert(1)"));
        // Neither link is kept nor started outside, so no activity is pending.
        assertFalse(follow("intent://scan#Intent;end"));
        assertNull(outside());
        // With checkActivities on, starting an intent no app resolves fails, so the mailto link
        // ends in the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(follow("mailto:help@support.example"));
        assertEquals("링크를 열 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    WebView window(boolean gesture) {
        // The transport in the message receives the new window's WebView; null when onCreateWindow
        // refuses.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        return shadowOf(web).getWebChromeClient().onCreateWindow(web, false, gesture, message)
            ? transport.getWebView() : null;
    }

    @Test public void newWindowOnlyOnAGestureAndItsFirstLinkGoesOutside() {
        start();
        assertNull(window(false));
        WebView window = window(true);
        // The window's first link opens outside and the window is then destroyed.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
            request("https://news.example/a", true));
        assertEquals("https://news.example/a", outside().getDataString());
        assertTrue(shadowOf(window).wasDestroyCalled());
        WebView blank = window(true);
        shadowOf(blank).getWebChromeClient().onCloseWindow(blank);
        assertTrue(shadowOf(blank).wasDestroyCalled());
        blank = window(true);
        // A window still open is destroyed along with the activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(blank).wasDestroyCalled());
    }

    @Test public void failureShowsOneDialogPerLoadAndRetryLoadsHome() {
        start();
        ShadowDialog.reset();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a non-main-frame request shows no dialog.
        client.onReceivedError(web, request("https://cdn.example/a.png", false), null);
        assertNull(ShadowDialog.getLatestDialog());
        boolean[] cancelled = {false};
        // SSL errors are always cancelled.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        // An HTTP error on the home page's main frame shows the first dialog.
        client.onReceivedHttpError(web, request(MainActivity.HOME, true), null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialogText().contains("연결을 확인해 주세요"));
        open("https://support.example/app/faq");
        // After a new load, another main-frame failure shows a second dialog.
        client.onReceivedError(web, request("https://support.example/app/faq", true), null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click("다시 시도");
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void backGoesBackThenHomeTabThenCloses() {
        start();
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // A true answer to the #course query makes back click the home tab instead of finishing;
        // false finishes.
        answer("#course", "true");
        assertEquals("document.querySelector('[data-page=home]')?.click()", Scripts.run.get(Scripts.run.size() - 1));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer("#course", "false");
        assertTrue(activity.isFinishing());
    }
}
