/*
 * Creates, looks up and serializes signing key pairs held in the Android KeyStore. Keys are
 * generated under an alias made of the prefix "teltevio_fido_" plus a name. getOrCreateKeyPair
 * first maps '+' and '/' in that name to '-' and '_'. Lookups by uid apply the same mapping, try
 * that alias, then a "teltevio_fido_key" form. getPublicKeyBytes reads the stored public key and
 * serializes it with the byte helpers here. Loading the class registers the Bouncy Castle
 * provider.
 */
package com.teltevio.talsalin.libstonepass_sdk.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key pair utilities
 */

public class KeyUtil {

    private static final String TAG = "ContentValues";

    static {
        Logger.getLogger(KeyUtil.class.getName());
        // Runs once when the class loads, so the provider is installed before any method here is
        // used.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Generates a key pair in the Android KeyStore using the pre-M KeyPairGeneratorSpec
     * @param context application context
     * @param keyName the name of the key
     * @return KeyPair
     * @throws InvalidAlgorithmParameterException invalid algorithm parameters
     * @throws NoSuchProviderException if the AndroidKeyStore provider is unavailable
     * @throws NoSuchAlgorithmException algorithm exception
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected static KeyPair generateRsaKeyPair(final Context context, String keyName) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {

        // Both the generator and the spec ask for a 256-bit EC key. The self-signed certificate
        // carries the alias and package name as subject and serial number 1.
        String alias = "teltevio_fido_" + keyName;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Validity runs from the moment of generation to three years later.
        end.add(Calendar.YEAR, 3);
        KeyPairGeneratorSpec spec;
        spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setKeyType("EC")
                .setKeySize(256)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        kpg.initialize(spec);

        return kpg.generateKeyPair();
    }


    /**
     * Generates an EC (secp256r1) signing key pair in the Android KeyStore
     * @param keyName the name of the key
     * @return KeyPair
     * @throws InvalidAlgorithmParameterException invalid algorithm parameters
     * @throws NoSuchProviderException if the AndroidKeyStore provider is unavailable
     * @throws NoSuchAlgorithmException algorithm exception
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static KeyPair generateEcKeyPair(String keyName) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {

        String alias = "teltevio_fido_" + keyName;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // The key may only sign, on curve secp256r1, and only the SHA-256, SHA-384 and SHA-512
        // digests are authorized for it.
        KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .build();

        kpg.initialize(parameterSpec);

        return kpg.generateKeyPair();
    }


    /**
     * Strips the one leading zero byte that BigInteger adds to keep a positive value's sign bit
     * clear. For 255, toByteArray gives 00 FF and the result is FF. For zero, [00] becomes an
     * empty array. Negative values keep their two's complement bytes.
     */
    public static byte[] toUnsignedBytes(BigInteger value) {
        byte[] a = value.toByteArray();
        if (a[0] == 0) {
            byte[] t = new byte[a.length - 1];
            System.arraycopy(a, 1, t, 0, t.length);
            return t;
        } else {
            return a;
        }
    }

    public static byte[] encodeEcCoordinates(ECPublicKey publicKey) {
        // The length per coordinate comes from the curve order's bit length. 256 bits gives 32
        // bytes, so the result is 64 bytes, X then Y, with no prefix byte.
        int fieldSize = publicKey.getParams().getOrder().bitLength() / 8;
        byte[] encoded = new byte[fieldSize * 2];
        int pos = 0;
        byte[] x = publicKey.getW().getAffineX().toByteArray();

        // toByteArray can add one leading zero as a sign byte, giving 33 bytes for a 32-byte X
        // whose top bit is set. Anything longer, or 33 bytes not starting with zero, cannot fit.
        if (x.length > fieldSize + 1 || x.length == fieldSize + 1 && x[0] != 0) {
            throw new IllegalStateException("X coordinate of EC public key has wrong size");
        }

        if (x.length == fieldSize + 1) {
            System.arraycopy(x, 1, encoded, pos, fieldSize);
        } else {
            // Shorter values are right-aligned so zeros pad the front. A 31-byte X is written at
            // offset 1.
            System.arraycopy(x, 0, encoded, pos + (fieldSize - x.length), x.length);
        }
        pos += fieldSize;

        byte[] y = publicKey.getW().getAffineY().toByteArray();

        // Y goes through the same checks and alignment, written starting at offset fieldSize.
        if (y.length > fieldSize + 1 || y.length == fieldSize + 1 && y[0] != 0) {
            throw new IllegalStateException("Y coordinate of EC public key has wrong size");
        }

        if (y.length == fieldSize + 1) {
            System.arraycopy(y, 1, encoded, pos, fieldSize);
        } else {
            System.arraycopy(y, 0, encoded, pos + (fieldSize - y.length), y.length);
        }

        return encoded;
    }

    public static byte[] encodeUncompressedPoint(org.bouncycastle.jce.interfaces.ECPublicKey publicKey) throws IOException {
        // Builds the uncompressed point form: 0x04, then X and Y as fixed-length big-endian field
        // bytes. That is 65 bytes for a 256-bit curve.
        ByteArrayOutputStream out = new ByteArrayOutputStream(65);
        out.write(0x04);

        org.bouncycastle.math.ec.ECPoint coords = publicKey.getQ();
        out.write(coords.getAffineXCoord().getEncoded());
        out.write(coords.getAffineYCoord().getEncoded());

        return out.toByteArray();
    }

    public static KeyPair getOrCreateKeyPair(Context context, String uid)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPair keyPair;
        // Maps a Base64 uid to URL-safe characters. getPublicKey2 and getPrivateKey2 apply the
        // same mapping, so their aliases match the one generated here.
        uid = uid.replace("+", "-").replace("/", "_");

        // API 19 to 22 use the KeyPairGeneratorSpec path. Every other level, including those below
        // 19, uses KeyGenParameterSpec. A key pair is generated on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            keyPair = generateRsaKeyPair(context, uid);
        } else {
            keyPair = generateEcKeyPair(uid);
        }

        return keyPair;
    }

    public static PublicKey getPublicKey2(String uid) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks;
        PublicKey publicKey;

        ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null before any lookup. No file or password is
        // involved.
        ks.load(null);

        uid = uid.replace("+", "-").replace("/", "_");
        String alias = "teltevio_fido_" + uid;
        // Tries the alias used at generation first, then the "teltevio_fido_key" form. Returns
        // null when neither holds a key entry.
        if (ks.isKeyEntry(alias)) {
            Certificate certificate = ks.getCertificate(alias);
            publicKey = certificate.getPublicKey();
        } else {
            alias = "teltevio_fido_key" + uid;
            if (ks.isKeyEntry(alias)) {
                Certificate certificate = ks.getCertificate(alias);
                publicKey = certificate.getPublicKey();
            } else {
                Log.d(TAG, "[PB]2 Could not found");
                publicKey = null;
            }
        }

        return publicKey;
    }

    public static PrivateKey getPrivateKey2(String uid) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore ks;
        PrivateKey privateKey;

        ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        uid = uid.replace("+", "-").replace("/", "_");
        String alias = "teltevio_fido_" + uid;
        if (ks.isKeyEntry(alias)) {
            // From API 28 the key is read directly. Earlier levels read the whole entry and return
            // null unless it is a PrivateKeyEntry.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey)ks.getKey(alias, null);
            }else {
                KeyStore.Entry entry = ks.getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    Log.w(TAG, "Not an instance of a PrivateKeyEntry");
                    return null;
                }

                privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
        } else {
            alias = "teltevio_fido_key" + uid;
            if (ks.isKeyEntry(alias)) {
                // The fallback alias uses the same two read paths as above.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    privateKey = (PrivateKey)ks.getKey(alias, null);
                }else {
                    KeyStore.Entry entry = ks.getEntry(alias, null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        Log.w(TAG, "Not an instance of a PrivateKeyEntry");
                        return null;
                    }

                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            } else {
                Log.d(TAG, "[PR]2 Could not found");
                privateKey = null;
            }
        }

        return privateKey;
    }

    public static byte[] getPublicKeyBytes(String uid) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        PublicKey publicKey = getPublicKey2(uid);
        byte[] publicKeyBytes;

        // A key missing under both alias forms surfaces here as KeyStoreException rather than
        // null.
        if (publicKey == null) {
            throw new KeyStoreException("No key stored for this user");
        }

        // RSA keys are written as the unsigned modulus followed by the unsigned exponent, with no
        // length fields. A reader must know the modulus size to split them. For example, a
        // 2048-bit modulus gives 256 bytes, then 3 bytes for exponent 65537.
        if (publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(KeyUtil.toUnsignedBytes(rsaPublicKey.getModulus()));
            out.write(KeyUtil.toUnsignedBytes(rsaPublicKey.getPublicExponent()));
            publicKeyBytes = out.toByteArray();
        } else {
            ByteArrayOutputStream out;
            // Any non-RSA key is cast to ECPublicKey and written as 0x04 plus X and Y, 65 bytes
            // for secp256r1.
            byte[] b = encodeEcCoordinates((ECPublicKey) publicKey);
            out = new ByteArrayOutputStream(65);
            out.write(0x04);
            out.write(b);

            publicKeyBytes = out.toByteArray();
        }

        return publicKeyBytes;
    }
}
