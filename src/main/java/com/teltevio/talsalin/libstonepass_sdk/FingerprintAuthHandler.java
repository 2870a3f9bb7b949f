/*
 * Turns the platform's fingerprint callbacks into the SDK's two-method callback and maps platform
 * error and help codes to the SDK's own status codes. Call setCallback before startAuthentication,
 * because the permission check needs the stored context and every result is sent to the stored
 * callback. A lockout stores its time in memory and in shared preferences under
 * "fingerprint_attempt", and a success clears both. cancel() stops whichever scan the most recent
 * startAuthentication began.
 */
package com.teltevio.talsalin.libstonepass_sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.teltevio.talsalin.libstonepass_sdk.utils.SharedPrefs;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Replaced on each startAuthentication, so cancel() only reaches the latest scan; it is null
     * until the first start, and then cancel() does nothing.
     */
    private CancellationSignal cancellationSignal;
    private Context context;

    private FingerprintCallback callback;
    /**
     * Set to the current time on lockout and reset to 0 on success, mirroring the
     * "fingerprint_attempt" preference.
     */
    private long lastAttemptTime = 0;

    /**
     * Errors, rejected fingers and help hints all go to authenticationFailed, so receivers tell
     * them apart only by the code.
     */
    interface FingerprintCallback {
        void succeeded(FingerprintManager.AuthenticationResult result);

        void authenticationFailed(int error_code, String description);
    }


    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }

    }

    /**
     * The signal is created before the permission check, so cancel() acts on a fresh signal even
     * when no scan starts; without USE_FINGERPRINT the method returns and no callback is ever
     * called.
     */
    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags are 0 and the handler is null, so the platform delivers callbacks on the main
        // looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Must run before startAuthentication: a null context fails the permission check, and a null
     * callback fails in every callback below.
     */
    public void setCallback(FingerprintCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Listed platform codes become SDK codes, for example FINGERPRINT_ERROR_TIMEOUT becomes 9; any
     * other error code passes through unchanged.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Map platform error codes to the SDK's status codes
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE) {
            errorCode = 5;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS || errorCode == FingerprintManager.FINGERPRINT_ERROR_NO_SPACE) {
            errorCode = 8;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
            errorCode = 9;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
            errorCode = 3;
        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            // A lockout is stored before the callback fires, so the timestamp survives a process
            // restart.
            lastAttemptTime = System.currentTimeMillis();
            SharedPrefs.putPref(context, "fingerprint_attempt", String.valueOf(lastAttemptTime));
            errorCode = 10;
        }
        callback.authenticationFailed(errorCode, String.valueOf(errString));
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that is read but not matched is always reported as 11; the platform keeps
        // scanning after this callback.
        callback.authenticationFailed(11, "Authentication failed.");
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Only the dirty-sensor and too-fast hints are remapped (to 2 and 4); other help codes are
        // passed raw.
        if (helpCode == FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY) {
            helpCode = 2;
        } else if (helpCode == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST) {
            helpCode = 4;
        }
        callback.authenticationFailed(helpCode, String.valueOf(helpString));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // A success clears the lockout record in memory and in preferences before the caller is
        // told.
        lastAttemptTime = 0;
        SharedPrefs.removePref(context, "fingerprint_attempt");
        callback.succeeded(result);
    }
}
