/*
 * Stand-in for TedPermission's PermissionBuilder (gun0912 TedPermission, not served by a registry here), with the
 * member that the app calls: what a permission request holds; setPermissionListener sets who hears the outcome.
 */
package com.gun0912.tedpermission;

import android.content.Context;

public abstract class PermissionBuilder {
    final Context context;
    PermissionListener listener;
    String rationaleMessage;
    String deniedMessage;
    String[] permissions = new String[0];

    PermissionBuilder(Context context) {
        this.context = context;
    }

    public PermissionBuilder setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }
}
