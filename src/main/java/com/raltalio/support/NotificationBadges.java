/*
 * Cancels status-bar notifications for incoming chat messages that are currently visible in the
 * page. sync runs a script that returns the ids of [data-incoming-id] elements lying in the
 * visible part of the #aiChat list. The script returns an empty array when the page is hidden, no
 * user is signed in, the chat is not active, a dialog is open or the list has no height. The Java
 * side keeps positive decimal ids and cancels the notifications that match them.
 */
package com.raltalio.support;

import android.app.Activity;
import android.app.NotificationManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

final class NotificationBadges {
    static void sync(final Activity activity, WebView view) {
        if(activity.isFinishing() || view == null || !MainActivity.trusted(Uri.parse(view.getUrl()
            == null ? "" : view.getUrl()))) return;
        // An item counts as visible when its bottom is more than 4 px below the list top (clamped
        // to 0), within 2 px of the list bottom (clamped to the viewport) and its top is at least
        // 4 px above that bottom. For example, with a list from 100 to 600 in an 800 px viewport,
        // an item at 580–620 is rejected because 620 exceeds 602.
        String script = "(()=>{const list=document.querySelector('#aiChat');"
            + "if(document.hidden||!window.SupportAccount?.user||!document.querySelector('#course.active')"
            + "||document.querySelector('dialog[open]')||!list?.clientHeight)return [];"
            + "const b=list.getBoundingClientRect();return [...list.querySelectorAll('[data-incoming-id]')]"
            + ".filter(el=>{const r=el.getBoundingClientRect();return r.bottom>Math.max(b.top,0)+4"
            + "&&r.bottom<=Math.min(b.bottom,innerHeight)+2&&r.top<Math.min(b.bottom,innerHeight)-4})"
            + ".map(el=>String(el.dataset.incomingId));})()";
        view.evaluateJavascript(script, result -> {
            if(activity.isFinishing()) return;
            try {
                JSONArray array = new JSONArray(result);
                Set<String> seen = new HashSet<String>();
                for(int i=0;i<array.length();i++) {
                    String id = array.optString(i);
                    // The whole string must match: "12" is kept, while "012", "-3" and "" are
                    // dropped; the set removes duplicates.
                    if(id.matches("[1-9][0-9]*")) seen.add(id);
                }
                if(seen.isEmpty()) return;
                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                for(StatusBarNotification item : manager.getActiveNotifications()) {
                    String tag = item.getTag();
                    // A notification matches by the per-message tag, or by the shared app2-message
                    // tag with an id equal to the message id's hashCode; break stops at the first
                    // match.
                    for(String id : seen) if(("app2-message-" + id).equals(tag)
                        || ("app2-message".equals(tag) && item.getId()==id.hashCode())) {
                        manager.cancel(tag, item.getId());
                        break;
                    }
                }
            } catch(JSONException ignored) {}
        });
    }
}
