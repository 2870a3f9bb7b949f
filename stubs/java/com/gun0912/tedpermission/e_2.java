/*
 * Stand-in for TedPermission (gun0912 TedPermission, not served by a registry here), under the names that the app
 * calls: k(context) gives a request, e_2.b_2, with e(rationale), b(denied message), d(permissions...) and f() check.
 * f() checks the permissions with Android; those not yet granted are asked for through TedPermissionActivity (the
 * overlay permission through its settings screen), which then calls the listener back. The rationale is shown
 * before asking, the denied message after a refusal.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class e_2 {

    public static a_2 k(Context context) {
        return new b_2(context);
    }

    static boolean isGranted(Context context, String permission) {
        if (android.Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static class b_2 extends a_2 {

        b_2(Context context) {
            super(context);
        }

        public b_2 e(String message) {
            this.rationaleMessage = message;
            return this;
        }

        public b_2 b(String message) {
            this.deniedMessage = message;
            return this;
        }

        public b_2 d(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void f() {
            ArrayList<String> needed = new ArrayList<>();
            for (String p : permissions) {
                if (!isGranted(context, p)) needed.add(p);
            }
            if (needed.isEmpty()) {
                listener.a();
                return;
            }
            TedPermissionActivity.pending = listener;
            Intent intent = new Intent(context, TedPermissionActivity.class);
            intent.putStringArrayListExtra("permissions", needed);
            intent.putExtra("rationale", rationaleMessage);
            intent.putExtra("denied", deniedMessage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
