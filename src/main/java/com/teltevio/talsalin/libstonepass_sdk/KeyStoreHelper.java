package com.teltevio.talsalin.libstonepass_sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.teltevio.talsalin.libstonepass_sdk.error.TalsalinException;
import com.teltevio.talsalin.libstonepass_sdk.utils.SharedPrefs;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The AES keys in the AndroidKeyStore, one per authenticator type (the alias is the type), that encrypt the user's
 * uid; the FINGERPRINT key can only be used after a fingerprint match. Also the device's fingerprint state.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreHelper {
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /** How long the sensor stays locked after too many failed tries. */
    private static final long LOCKOUT_MILLIS = 30000;

    public static void cancelFingerprint(FingerprintAuthHandler handler) {
        handler.cancel();
    }

    /** 0 when the device can sign in by fingerprint, -2 without a sensor, -3 when no finger is enrolled. */
    public static int checkDevice(Context context, FingerprintManager fingerprintManager) {
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return -2;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return -3;
        }
        return 0;
    }

    /** False while the sensor is locked out after too many failed tries (FingerprintAuthHandler records when). */
    public static boolean hasFingerprint(Context context) {
        String last = SharedPrefs.getPref(context, "fingerprint_attempt");
        return last.isEmpty() || System.currentTimeMillis() - Long.parseLong(last) >= LOCKOUT_MILLIS;
    }

    /** The key store with an AES key under alias, made when it is missing or when replace is set. */
    public static KeyStore loadOrCreateStore(Context context, boolean replace, String alias, boolean randomized)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = loadStore(alias);
        if (replace || !keyStore.containsAlias(alias)) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(randomized)
                        .setUserAuthenticationRequired("FINGERPRINT".equalsIgnoreCase(alias))
                        .build());
                generator.generateKey();
            } catch (InvalidAlgorithmParameterException | java.security.NoSuchProviderException e) {
                throw new KeyStoreException(e);
            }
        }
        return keyStore;
    }

    public static boolean hasAlias(String alias) {
        try {
            return loadStore(alias).containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    public static KeyStore loadStore(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * A cipher on the key under alias: encryption with a fresh IV, or decryption with iv. A key that the device has
     * invalidated (new finger enrolled) gives TalsalinException 200.
     */
    public static Cipher createCipher(KeyStore keyStore, int mode, byte[] iv, String alias) throws TalsalinException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            throw new TalsalinException((short) 200);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
        return cipher;
    }

    public static void deleteAlias(String alias) {
        try {
            loadStore(alias).deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }
}
