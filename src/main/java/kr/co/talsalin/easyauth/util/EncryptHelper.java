package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.util.Log;

import app.license.LicenseGuard;

/**
 * Encrypts a request for the service: a session key wrapped by the service's certificate (getKey)
 * and the data under that key (encrypt), through the licence-guarded session of app.license.
 * Failures, the licence error among them, are logged and returned as null.
 */
public class EncryptHelper {
    private static final String TAG = EncryptHelper.class.getSimpleName();

    private final LicenseGuard session = new LicenseGuard();
    private final boolean encodeAsHex;
    private final String certificate;

    public EncryptHelper(Context context, boolean encodeAsHex, String certificate) {
        this.encodeAsHex = encodeAsHex;
        this.certificate = certificate;
    }

    public String getKey() {
        try {
            return session.wrapSessionKey(certificate, encodeAsHex);
        } catch (Exception e) {
            Log.e(TAG, "[EncryptHelper getKey] Exception " + e.getMessage());
            return null;
        }
    }

    public String encrypt(byte[] data) {
        try {
            return session.encrypt(data, encodeAsHex);
        } catch (Exception e) {
            Log.e(TAG, "[EncryptHelper encrypt] Exception " + e.getMessage());
            return null;
        }
    }
}
