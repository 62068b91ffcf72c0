/*
 * Checks that the push token, a 64-hex installation id and the package name are passed to the
 * trusted app page in a SupportPush script and sent again every 5 seconds with the same
 * installation id. Nothing is sent without a token or on another port or path.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushBindingTest extends AppCase {
    /** Firebase hands a new token to the service. */
    static void token(String value) {
        // Hands the token to a freshly created service, as Firebase does.
        Robolectric.buildService(PushService.class).create().get().onNewToken(value);
    }

    /**
     * Advances the main looper by 5 seconds, one sending period.
     */
    static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); }

    /**
     * Takes the newest SupportPush script and fails, showing that script, unless it carries tok-1,
     * a 64-hex id and the package.
     */
    String installation() {
        String last = null;
        for (String script : Scripts.run) if (script.contains("SupportPush")) last = script;
        Matcher payload = Pattern.compile("\\{token:\"tok-1\",installation:\"([0-9a-f]{64})\","
            + "package:\"com.triviaverse.gamess\"\\}").matcher(last);
        assertTrue(last, payload.find());
        return payload.group(1);
    }

    @Test public void trustedAppPageGetsTokenInstallationAndPackageEvery5s() {
        token("tok-1");
        start();
        String installation = installation();
        // Cleared so the next check sees only scripts sent during the tick.
        Scripts.run.clear();
        tick();
        assertEquals(installation, installation());
    }

    @Test public void noTokenOrUntrustedPageSendsNothing() {
        start();
        tick();
        // Without a token even the trusted page gets nothing.
        open("https://support.example/app/?chat=1");
        assertEquals(0, count("SupportPush"));
        token("tok-1");
        // Port 8443 and the /faq/ path are not the trusted app page, so nothing is sent even with
        // a token.
        open("https://support.example:8443/app/");
        tick();
        open("https://support.example/faq/");
        tick();
        assertEquals(0, count("SupportPush"));
    }
}
