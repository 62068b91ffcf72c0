/*
 * Checks that once the user consents through the statistics dialogs, snapshots from the page log
 * each event to Firebase Analytics only once and ask the page to acknowledge it.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsSyncTest extends AppCase {
    /**
     * Ready snapshot JSON with one sign_up event, id e1, carrying user at both top level and in
     * the event.
     */
    static String snapshot(String user) {
        return "{\"ready\":true,\"user_id\":\"" + user + "\",\"events\":[{\"name\":\"sign_up\","
            + "\"id\":\"e1\",\"user_id\":\"" + user + "\"}]}";
    }

    @Test public void withConsentAPageSnapshotLogsEachEventOnceAndAcknowledgesIt() {
        start();
        click("통계 설정");
        click("동의하고 사용");
        click("동의");
        answer("a.snapshot()", snapshot("customer_042"));
        // Answering the first snapshot yields no ack yet; acks only show up after ticks.
        assertEquals(0, count("ack("));
        PushBindingTest.tick();
        answer("a.snapshot()", snapshot("customer_42"));
        PushBindingTest.tick();
        answer("a.snapshot()", snapshot("customer_42"));
        // Two later snapshots give two acks of e1, yet the next assertions find one log line, with
        // the later user id customer_42.
        assertEquals(2, count("window.SupportAnalytics?.ack([\"e1\"])"));
        assertEquals("sign_up { method=app_account } user_id=customer_42",
            ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }
}
