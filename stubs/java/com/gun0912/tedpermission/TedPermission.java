/*
 * Stand-in for TedPermission (gun0912 TedPermission, not served by a registry here), with the members that the
 * app calls: with(context) gives a request, a Builder, with setRationaleMessage, setDeniedMessage, setPermissions and
 * check(). check() checks the permissions with Android; those not yet granted are asked for through
 * TedPermissionActivity (the overlay permission through its settings screen), which then calls the listener back.
 * The rationale is shown before asking, the denied message after a refusal.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    static boolean isGranted(Context context, String permission) {
        if (android.Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static class Builder extends PermissionBuilder {

        Builder(Context context) {
            super(context);
        }

        public Builder setRationaleMessage(String message) {
            this.rationaleMessage = message;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            this.deniedMessage = message;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void check() {
            ArrayList<String> needed = new ArrayList<>();
            for (String p : permissions) {
                if (!isGranted(context, p)) needed.add(p);
            }
            if (needed.isEmpty()) {
                listener.onPermissionGranted();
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
