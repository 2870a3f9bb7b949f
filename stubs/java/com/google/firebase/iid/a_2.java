/*
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase:firebase-iid), under the name that the app calls it
 * by: the device's push token, a().
 */
package com.google.firebase.iid;

public class a_2 {

    private final String token;

    a_2(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
