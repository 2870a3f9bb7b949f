/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), with the members
 * that the app calls: a push message read from the extras it arrives with. getData() is the data map: keys starting
 * with "google." or "gcm." and "from", "collapse_key" are the transport's, the rest is data. getNotification() is the
 * notification part, present when "gcm.notification.title" or ".body" is, else null.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (bundle.getString("gcm.notification.title") == null && bundle.getString("gcm.notification.body") == null) {
            return null;
        }
        return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        final String title;
        final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
