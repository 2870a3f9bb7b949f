/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging), whose
 * push service can't be reached here, with the names that the app calls: g(message) for a message received, i(token)
 * for a new token. A message or a new token reaches the service as an intent: action
 * com.google.firebase.MESSAGING_EVENT with the message's fields as extras, or action
 * com.google.firebase.messaging.NEW_TOKEN with the extra "token".
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
            g(new d_2(intent.getExtras()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            i(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void g(d_2 message) {
    }

    public void i(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
