/*
 * Encrypts and decrypts short strings with an RSA key pair held in AndroidKeyStore under a
 * caller-chosen alias. encrypt creates the pair on first use through createKeyPair and encrypts
 * with the public key from the alias's certificate. decrypt needs the private key to be present
 * already. loadKeyStore is called afresh for each operation, and cipher text crosses the API as
 * Base64 without line breaks in both directions.
 */
package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts short values under an RSA key pair kept in the device's "AndroidKeyStore", one pair per
 * alias (made on first use, as Android 5 and later allow). The result is the Base64 cipher text.
 */
public class KeyStoreCipher {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final Context context;

    public KeyStoreCipher(Context context) {
        this.context = context;
    }

    public boolean hasKey(String alias) throws Exception {
        return loadKeyStore().containsAlias(alias);
    }

    public String encrypt(String alias, String plain) throws Exception {
        KeyStore keyStore = loadKeyStore();
        // hasKey lets callers test this same condition without creating a pair.
        if (!keyStore.containsAlias(alias)) {
            createKeyPair(alias);
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(alias).getPublicKey());
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Throws when the alias has no key or the text was not made under it.
     */
    public String decrypt(String alias, String cipherText) throws Exception {
        // getKey returns null for an unknown alias, which is turned here into an explicit
        // exception. The password argument is null for AndroidKeyStore entries.
        Key key = loadKeyStore().getKey(alias, null);
        if (key == null) {
            throw new IllegalStateException("no key for " + alias);
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);
        return keyStore;
    }

    private void createKeyPair(String alias) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now for 30 years, with subject CN=<alias> and
        // serial number 1.
        end.add(Calendar.YEAR, 30);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build());
        // The provider stores the generated pair under the alias, so the returned object is not
        // needed.
        generator.generateKeyPair();
    }
}
