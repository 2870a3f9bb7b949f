/*
 * Encrypts and decrypts strings with one AES/CBC key that the SDK keeps in the AndroidKeyStore
 * under a fixed alias. init has to run first so that the key exists. encrypt and decrypt then load
 * the store, get a cipher from KeyStoreHelper, and pack or unpack the "iv:ciphertext" form. Every
 * failure is logged and returned as null rather than thrown.
 */
package com.teltevio.talsalin.libstonepass_sdk;

import android.content.Context;
import android.util.Base64;

import com.teltevio.talsalin.libstonepass_sdk.utils.DebugLogger;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Text encrypted with the SDK's own AES key in the AndroidKeyStore, as "Base64(iv):Base64(cipher text)".
 */
public class KeystoreCrypto {
    private static final String ALIAS = "teltevio_fido_crypto";

    public static void init(Context context) {
        try {
            // replace is false, so a key that already exists is kept. randomized is true, so each
            // encryption gets a fresh IV chosen by the keystore. The alias is not FINGERPRINT, so
            // the key needs no user authentication.
            KeyStoreHelper.loadOrCreateStore(context, false, ALIAS, true);
        } catch (Exception e) {
            DebugLogger.log("KeystoreCrypto", "[init][e] " + e.getMessage());
        }
    }

    public static String encrypt(Context context, String data) {
        try {
            Cipher cipher = KeyStoreHelper.createCipher(KeyStoreHelper.loadStore(ALIAS), Cipher.ENCRYPT_MODE, null, ALIAS);
            byte[] out = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The IV is read back from the cipher after doFinal because the keystore chose it, and
            // decrypt needs it.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            DebugLogger.log("KeystoreCrypto", "[encrypt][e] " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(Context context, String data) {
        try {
            // The standard Base64 alphabet has no ':', so the split gives exactly the IV part and
            // the ciphertext part. Input with no ':' fails on parts[1] and returns null.
            String[] parts = data.split(":");
            Cipher cipher = KeyStoreHelper.createCipher(KeyStoreHelper.loadStore(ALIAS), Cipher.DECRYPT_MODE,
                    Base64.decode(parts[0], Base64.NO_WRAP), ALIAS);
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLogger.log("KeystoreCrypto", "[decrypt][e] " + e.getMessage());
            return null;
        }
    }
}
