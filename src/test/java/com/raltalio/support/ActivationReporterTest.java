/*
 * Checks that the app's first open sends one activation line to a separate tracker process and
 * sets the reported flag, and that a rejected report leaves the flag unset. The methods run in
 * name order, so a_ always runs before b_ in the same process.
 */
package com.raltalio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/** Runs in a JVM of its own (surefire forks one a class): a report chain lives for the process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationReporterTest extends AppCase {
    /**
     * Started once for the class; next(n) returns the tracker's next line, or null when none
     * arrives in that wait, as the assertions use it.
     */
    static TrackerProcess tracker;

    @BeforeClass public static void startTracker() throws Exception { tracker = new TrackerProcess(); }

    @AfterClass public static void stopTracker() { tracker.close(); }

    /**
     * Same preferences file the reporter writes, so the test can read installation_id and
     * reported.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("first_open_activation_v1", Context.MODE_PRIVATE);
    }

    @Test public void a_firstOpenIsReportedOnce() throws Exception {
        start();
        String line = tracker.next(20);
        // The flag may be written after the line reaches the tracker, so this polls up to 100
        // times at 50 ms, about 5 s.
        for (int i = 0; i < 100 && !prefs().getBoolean("reported", false); i++) Thread.sleep(50);
        assertEquals("activation " + prefs().getString("installation_id", "") + " new 1.4.15 "
            + "com.triviaverse.gamess", line);
        assertTrue(prefs().getBoolean("reported", false));
        // A second report after success must send nothing, so the tracker stays silent for the
        // short wait.
        ActivationReporter.report(activity);
        assertNull(tracker.next(2));
    }

    @Test public void b_rejectedReportLeavesReportedUnset() throws Exception {
        // With an empty installation id the expected line has an empty id field, hence the two
        // spaces after "rejected".
        prefs().edit().putString("installation_id", "").commit();
        start();
        assertEquals("rejected  upgrade 1.4.15 com.triviaverse.gamess", tracker.next(20));
        // Gives a late write of reported time to land before the flag is checked.
        Thread.sleep(500);
        assertFalse(prefs().getBoolean("reported", false));
    }
}
