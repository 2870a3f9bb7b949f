package com.teltevio.talsalin.libstonepass_sdk.crypto;

import android.content.Context;
import android.util.Base64;

import com.teltevio.talsalin.libstonepass_sdk.PublicKeyCodec;
import com.teltevio.talsalin.libstonepass_sdk.utils.DebugLogger;
import com.teltevio.talsalin.libstonepass_sdk.utils.SharedPrefs;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Collections;

/**
 * Salted hashes of the user's secret, and the SDK's key pairs in the AndroidKeyStore under
 * "teltevio_fido_key" + key code (the current key code is the one last generated or loaded, "device" at first).
 */
public class KeyManager {
    private static final String TAG = "KeyManager";
    private static final String ALIAS_PREFIX = "teltevio_fido_key";
    private static String keyCode = "device";

    /** A random 16-byte salt, Base64. */
    public static String generateSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    /** "salt$hex(SHA-256(salt + hash))": the salt travels with the derived hash, so that verifyHash can redo it. */
    public static String deriveHash(String hash, String salt) {
        return salt + "$" + HashUtil.sha256Hex(salt + hash);
    }

    /** Whether stored is the derived hash of hash under the salt it carries. */
    public static boolean verifyHash(String hash, String stored) {
        int i = stored.indexOf('$');
        return i > 0 && MessageDigest.isEqual(deriveHash(hash, stored.substring(0, i)).getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    /** The encoded public key of the current key pair, made when it is not there yet. */
    public static String getPublicKey() {
        try {
            if (!store().containsAlias(getAlias(keyCode))) {
                KeyUtil.generateEcKeyPair("key" + keyCode);
            }
            return PublicKeyCodec.encode(KeyUtil.getPublicKeyBytes(keyCode));
        } catch (Exception e) {
            DebugLogger.log(TAG, "[getPublicKey][e] " + e.getMessage());
            return null;
        }
    }

    public static String generateKeyPair(String code, boolean create, Context context, int noFinger) {
        try {
            if (create || !store().containsAlias(getAlias(code))) {
                KeyUtil.generateEcKeyPair("key" + code);
            }
            keyCode = code;
            return PublicKeyCodec.encode(KeyUtil.getPublicKeyBytes(code));
        } catch (Exception e) {
            DebugLogger.log(TAG, "[generateKeyPair][e] " + e.getMessage());
            return null;
        }
    }

    /** Deletes the SDK key pair whose encoded public key is given. */
    public static void deleteKey(String encodedPublicKey) {
        try {
            KeyStore ks = store();
            for (String alias : Collections.list(ks.aliases())) {
                if (alias.startsWith(ALIAS_PREFIX)
                        && encodedPublicKey.equals(PublicKeyCodec.encode(KeyUtil.getPublicKeyBytes(alias.substring(ALIAS_PREFIX.length()))))) {
                    ks.deleteEntry(alias);
                }
            }
        } catch (Exception e) {
            DebugLogger.log(TAG, "[deleteKey][e] " + e.getMessage());
        }
    }

    /** Makes code the current key; returns its encoded public key, or null when it has none. */
    public static String loadKey(String code, int type) {
        try {
            if (!store().containsAlias(getAlias(code))) {
                return null;
            }
            keyCode = code;
            return PublicKeyCodec.encode(KeyUtil.getPublicKeyBytes(code));
        } catch (Exception e) {
            DebugLogger.log(TAG, "[loadKey][e] " + e.getMessage());
            return null;
        }
    }

    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getAlias(String code) {
        return ALIAS_PREFIX + code;
    }

    /** SHA256withECDSA signature of text with the current key, Base64url. */
    public static String getSignature(String text, int noFinger) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign((PrivateKey) store().getKey(getAlias(keyCode), null));
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return PublicKeyCodec.encode(s.sign());
        } catch (Exception e) {
            DebugLogger.log(TAG, "[getSignature][e] " + e.getMessage());
            return null;
        }
    }

    public static String getOid(Context context, String code) {
        return SharedPrefs.getPref(context, "oid_" + code);
    }

    public static String setOid(Context context, String code, String oid) {
        SharedPrefs.putPref(context, "oid_" + code, oid);
        return oid;
    }

    public static String setLog(Context context, String title, String text) {
        DebugLogger.log(title, text);
        return "success";
    }

    // Key material derived from the step name, the key codes and the parameters with the SHA-256 of the provider
    // given to SSInit.
    public static String getKeyI01(Provider provider, String code, String code2) {
        return derive(provider, "I01", code, code2);
    }

    public static String getKeyI02(Provider provider, String code, String code2, String param) {
        return derive(provider, "I02", code, code2, param);
    }

    public static String getKeyR01(Provider provider, String code, String code2) {
        return derive(provider, "R01", code, code2);
    }

    public static String getKeyR02(Provider provider, String code, String code2, String param) {
        return derive(provider, "R02", code, code2, param);
    }

    public static String getKeyR03(Provider provider, String code, String code2, String privateKey2, String pincode, String param) {
        return derive(provider, "R03", code, code2, privateKey2, pincode, param);
    }

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    private static String derive(Provider provider, String... parts) {
        try {
            MessageDigest md = provider == null ? MessageDigest.getInstance("SHA-256") : MessageDigest.getInstance("SHA-256", provider);
            return PublicKeyCodec.encode(md.digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            DebugLogger.log(TAG, "[derive][e] " + e.getMessage());
            return null;
        }
    }
}
