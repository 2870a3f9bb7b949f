/*
 * Stand-in for TedPermission's helper screen (gun0912 TedPermission, not served by a registry here): shows the
 * rationale, asks Android for the permissions (the overlay permission through its settings screen), then calls the
 * PermissionListener back with the outcome and closes.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Asks for the permissions that TedPermission.Builder.check() put in its intent, and on the single
 * result it reports to the static pending listener, clears it, and closes.
 */
public class TedPermissionActivity extends Activity {

    static PermissionListener pending;

    private ArrayList<String> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayListExtra("permissions");
        String rationale = getIntent().getStringExtra("rationale");
        if (rationale != null) Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
        if (permissions.contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), 1);
        } else {
            requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishWith();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        finishWith();
    }

    private void finishWith() {
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (!TedPermission.isGranted(this, p)) denied.add(p);
        }
        PermissionListener listener = pending;
        pending = null;
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            String message = getIntent().getStringExtra("denied");
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            listener.onPermissionDenied(denied);
        }
        finish();
    }
}
