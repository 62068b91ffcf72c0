/*
 * Checks the WebChromeClient's answer to microphone requests from the page: audio capture from the
 * trusted https origin is granted when RECORD_AUDIO is held, while other origins, video and
 * requests after an http page load are denied. Without the permission the first request starts a
 * system permission request and waits for its result; a second request meanwhile is denied, a
 * denied result shows a toast, and loading another page denies the one still waiting.
 */
package com.raltalio.support;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MicrophoneTest extends AppCase {
    /** The page's request; answer is "granted", "denied" or "" while none came. */
    static class Ask extends PermissionRequest {
        /**
         * Origin and resources as the page asked for them.
         */
        final String origin;
        final String[] resources;
        String answer = "";

        Ask(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Only records that a grant happened, not which resources.
         */
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    Ask ask(String origin, String... resources) {
        Ask request = new Ask(origin, resources);
        // Delivered straight to the chrome client, as the WebView would.
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        idle();
        return request;
    }

    void result(int value) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Answers the latest permission request by its request code with one RECORD_AUDIO result.
        activity.onRequestPermissionsResult(asked.requestCode, new String[]{RECORD_AUDIO}, new int[]{value});
    }

    @Test public void heldPermissionGrantsTrustedAudioCapture() {
        start();
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertEquals("granted", ask("https://support.example", RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("denied", ask("https://evil.example", RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("denied", ask("https://support.example", RESOURCE_VIDEO_CAPTURE).answer);
        // After the http version of the site loads, even the https origin is denied.
        open("http://support.example/app/");
        assertEquals("denied", ask("https://support.example", RESOURCE_AUDIO_CAPTURE).answer);
    }

    @Test public void missingPermissionIsAskedThenGrantedOrDenied() {
        start();
        Ask first = ask("https://support.example", RESOURCE_AUDIO_CAPTURE);
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Asked while the first request still waits, so it is denied at once.
        assertEquals("denied", ask("https://support.example", RESOURCE_AUDIO_CAPTURE).answer);
        result(PERMISSION_GRANTED);
        assertEquals("granted", first.answer);
        Ask second = ask("https://support.example", RESOURCE_AUDIO_CAPTURE);
        result(PERMISSION_DENIED);
        assertEquals("denied", second.answer);
        assertEquals("마이크 권한을 허용해야 녹음할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        Ask third = ask("https://support.example", RESOURCE_AUDIO_CAPTURE);
        // A page load before any result denies the waiting request.
        open("https://support.example/app/faq");
        assertEquals("denied", third.answer);
    }
}
