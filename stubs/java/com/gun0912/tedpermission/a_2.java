/*
 * Stand-in for TedPermission's PermissionBuilder (gun0912 TedPermission, not served by a registry here), under the
 * name that the app calls it by: what a permission request holds; c(listener) sets who hears the outcome.
 */
package com.gun0912.tedpermission;

import android.content.Context;

public abstract class a_2 {
    final Context context;
    b_2 listener;
    String rationaleMessage;
    String deniedMessage;
    String[] permissions = new String[0];

    a_2(Context context) {
        this.context = context;
    }

    public a_2 c(b_2 listener) {
        this.listener = listener;
        return this;
    }
}
