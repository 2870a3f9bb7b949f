/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), whose token service can't be
 * reached here, with the members that the app calls: getInstance(), and getInstanceId(), the task giving the push
 * token. The token is made on the device, once per process, from 32 random bytes.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token));
    }
}
