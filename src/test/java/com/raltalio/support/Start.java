package com.raltalio.support;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host here: the tracker stand-in runs, the launcher opens MainActivity,
 * and what the screen then shows is printed. Run by the README's start command, not by the tests.
 */
public class Start extends AppCase {
    @Test public void run() throws Exception {
        // Closing the tracker destroys its JVM, also when start or a print throws.
        try (TrackerProcess tracker = new TrackerProcess()) {
            start();
            System.out.println("== Screen: top bar, then the page the WebView loaded");
            print(activity.getWindow().getDecorView());
            System.out.println("Page: " + web.getUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Null when no dialog was shown since the last reset.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Open dialog");
                print(dialog.getWindow().getDecorView());
            }
            System.out.println("== Tracker stand-in");
            // The first line after the listening one, such as an activation or rejected line, or
            // null after 20 s with none.
            System.out.println(tracker.next(20));
        }
    }

    /** Prints each shown button as [label] and each other text, in layout order. */
    private static void print(View root) {
        find(root, view -> {
            // Button extends TextView, so buttons are kept out of the text branch, and a hidden
            // button prints nothing.
            if (view instanceof Button && view.getVisibility() == View.VISIBLE)
                System.out.println("[" + ((Button) view).getText() + "]");
            else if (!(view instanceof Button) && view instanceof TextView
                && ((TextView) view).getText().length() > 0)
                System.out.println(((TextView) view).getText());
            return false;
        });
    }
}
