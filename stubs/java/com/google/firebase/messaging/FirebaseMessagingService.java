/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging), whose
 * push service can't be reached here, with the members that the app calls: onMessageReceived(message) for a message
 * received, onNewToken(token) for a new token. A message or a new token reaches the service as an intent: action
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
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
