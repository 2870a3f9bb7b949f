/*
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid): the device's push token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
