/*
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid), with the member that the app calls:
 * the device's push token, getToken().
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
