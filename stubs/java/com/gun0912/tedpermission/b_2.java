/*
 * Stand-in for TedPermission's PermissionListener (gun0912 TedPermission, not served by a registry here), under the
 * name that the app calls it by: a() all granted, b(denied) some denied.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface b_2 {
    void a();

    void b(ArrayList<String> deniedPermissions);
}
