/*
 * Stand-in for TedPermission's PermissionListener (gun0912 TedPermission, not served by a registry here), with the
 * members that the app calls: onPermissionGranted() all granted, onPermissionDenied(denied) some denied.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
