package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts short values under an AES key kept in the device's "AndroidKeyStore", one key per alias.
 * The result is Base64 of the 12-byte IV followed by the AES/GCM cipher text.
 */
public class KeyStoreCipher {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public KeyStoreCipher(Context context) {
    }

    public boolean hasKey(String alias) throws Exception {
        return loadKeyStore().containsAlias(alias);
    }

    /**
     * Makes the key for the alias on first use.
     */
    public String encrypt(String alias, String plain) throws Exception {
        KeyStore keyStore = loadKeyStore();
        Key key = keyStore.containsAlias(alias) ? keyStore.getKey(alias, null) : createKey(alias);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws when the alias has no key or the text was not made under it.
     */
    public String decrypt(String alias, String cipherText) throws Exception {
        Key key = loadKeyStore().getKey(alias, null);
        if (key == null) {
            throw new IllegalStateException("no key for " + alias);
        }
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        return keyStore;
    }

    private Key createKey(String alias) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
