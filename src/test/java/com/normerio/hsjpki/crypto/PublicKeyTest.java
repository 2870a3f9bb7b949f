/*
 * Cross-checks the provider's RSA against the JDK's. Data encrypted by one side must be decrypted
 * by the other, for PKCS #1 v1.5, raw and OAEP padding, and signatures made by one side must
 * verify on the other. One JDK key pair is made for the whole class, and its X.509 and PKCS #8
 * encodings are read through the provider's key factory, so each test uses the same key in both
 * libraries' forms. Separate tests cover the provider's own RSA key generator and a KCDSA
 * sign-and-verify round trip whose public key arrives as an encoded SubjectPublicKeyInfo.
 */
package com.normerio.hsjpki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaParameters;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaPrivateKey;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaPublicKey;
import com.normerio.hsjpki.crypto.provider.rsa.RSAPublicKey;
import com.normerio.hsjpki.crypto.spec.PKCS8EncodedKeySpec;
import com.normerio.hsjpki.crypto.spec.X509EncodedKeySpec;
import com.normerio.hsjpki.toolkit.HSJProvider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** RSA (against the JDK, keys read through KeyFactory2) and KCDSA of the "hsjpki" provider. */
public class PublicKeyTest {

    /**
     * The JDK pair and the same key as the provider's objects; keys() sets all three before any
     * test runs, and the tests share them without changing them.
     */
    private static KeyPair jdk;
    private static PublicKey2 pub;
    private static PrivateKey2 priv;

    @BeforeClass
    public static void keys() throws Exception {
        HSJProvider.installProvider("mobile");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        jdk = g.generateKeyPair();
        KeyFactory2 kf = KeyFactory2.getInstance("RSA", "hsjpki");
        // Both halves go through their standard encodings, so this also tests the factory's
        // parsing of X.509 SubjectPublicKeyInfo and PKCS #8 PrivateKeyInfo.
        pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()), null);
    }

    /**
     * Runs one whole-buffer operation through a fresh provider cipher. Callers pass opmode 1 with
     * the public key to encrypt and 2 with the private key to decrypt, the same numbers as
     * ENCRYPT_MODE and DECRYPT_MODE in javax.crypto.Cipher.
     */
    private static byte[] hsj(String t, int opmode, Key2 key, byte[] data) throws Exception {
        Cipher2 c = Cipher2.getInstance(t, "hsjpki");
        c.init(opmode, key);
        return c.doFinal(data);
    }

    @Test
    public void pkcs1v15InteroperatesWithJdk() throws Exception {
        byte[] secret = "session key and iv".getBytes(StandardCharsets.US_ASCII);
        Cipher jdkRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdkRsa.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
        // The provider encrypts and the JDK decrypts; a padding mismatch would make the JDK's
        // doFinal throw.
        assertArrayEquals(secret, jdkRsa.doFinal(hsj("RSA/2/PKCS1Padding", 1, pub, secret)));
        // The bare name "RSA" must default to PKCS #1 v1.5 padding, or the JDK would reject its
        // output.
        assertArrayEquals(secret, jdkRsa.doFinal(hsj("RSA", 1, pub, secret)));
        jdkRsa.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        // The reverse direction: the JDK encrypts with the public key, and the provider decrypts
        // with the private key it parsed from PKCS #8.
        assertArrayEquals(secret, hsj("RSA/2/PKCS1Padding", 2, priv, jdkRsa.doFinal(secret)));
    }

    @Test
    public void rawRsaKeepsTheModulusLength() throws Exception {
        Cipher jdkRaw = Cipher.getInstance("RSA/ECB/NoPadding");
        // Raw RSA uses no randomness, so both sides must give byte-identical output for the same
        // input, including the leading zero bytes that pad the result to the modulus length.
        jdkRaw.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        // 1^e = 1: all but the last byte of the block are zeros
        assertArrayEquals(jdkRaw.doFinal(new byte[] { 1 }), hsj("RSA/ECB/NoPadding", 1, pub, new byte[] { 1 }));
    }

    @Test
    public void oaepInteroperatesWithJdk() throws Exception {
        // A fresh random secret is used each run; 40 bytes is well within the OAEP limit for a
        // 128-byte modulus with SHA-1, which is 128 - 2*20 - 2 = 86 bytes.
        byte[] secret = new byte[40];
        new java.security.SecureRandom().nextBytes(secret);
        Cipher jdkOaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // These parameters pin the JDK side to SHA-1, MGF1 with SHA-1 and an empty label, so the
        // provider's "RSA-OAEP" must use the same ones for both directions to work.
        OAEPParameterSpec sha1 = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        jdkOaep.init(Cipher.DECRYPT_MODE, jdk.getPrivate(), sha1);
        assertArrayEquals(secret, jdkOaep.doFinal(hsj("RSA-OAEP", 1, pub, secret)));
        jdkOaep.init(Cipher.ENCRYPT_MODE, jdk.getPublic(), sha1);
        assertArrayEquals(secret, hsj("RSA-OAEP", 2, priv, jdkOaep.doFinal(secret)));
    }

    @Test
    public void signaturesInteroperateWithJdk() throws Exception {
        byte[] msg = "signed content".getBytes(StandardCharsets.US_ASCII);
        // The JDK's SHA256withRSA must verify this signature, so the provider has to produce a
        // PKCS #1 v1.5 signature over SHA-256.
        Signature s = Signature.getInstance("SHA-256/RSA", "hsjpki");
        s.initSign(priv);
        s.update(msg);
        byte[] sig = s.sign();
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(jdk.getPublic());
        v.update(msg);
        assertTrue(v.verify(sig));

        java.security.Signature js = java.security.Signature.getInstance("SHA1withRSA");
        js.initSign(jdk.getPrivate());
        js.update(msg);
        byte[] jsig = js.sign();
        // Three names for SHA-1 with RSA, one of them its OID, must each reach a verifier that
        // accepts the JDK's signature.
        for (String name : new String[] { "SHA-1/RSA", "SHA1WithRSA", "1.2.840.113549.1.1.5" }) {
            Signature hv = Signature.getInstance(name, "hsjpki");
            hv.initVerify(pub);
            hv.update(msg);
            assertTrue(name, hv.verify(jsig));
        }
        Signature hv = Signature.getInstance("SHA-1/RSA", "hsjpki");
        hv.initVerify(pub);
        hv.update("other content".getBytes(StandardCharsets.US_ASCII));
        // A changed message must make verify return false rather than throw.
        assertFalse(hv.verify(jsig));
    }

    /** Generated keys have the requested modulus size and an encoding the JDK reads. */
    @Test
    public void keyPairGeneratorMakesFullSizeKeys() throws Exception {
        KeyPairGenerator2 g = KeyPairGenerator2.getInstance("RSA", "hsjpki");
        g.initialize(1024);
        // Eight keys are generated because two 512-bit primes can multiply to a 1023-bit modulus;
        // each key must be exactly 1024 bits.
        for (int i = 0; i < 8; i++) {
            KeyPair2 kp = g.generateKeyPair();
            assertEquals(1024, ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
            // Only the first key is also checked against the JDK: its public key encoding must
            // parse there, and the matching provider private key must decrypt what the JDK
            // encrypted.
            if (i == 0) {
                java.security.PublicKey jp = KeyFactory.getInstance("RSA")
                        .generatePublic(new java.security.spec.X509EncodedKeySpec(kp.getPublic().getEncoded()));
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, jp);
                assertArrayEquals(new byte[] { 1, 2, 3 }, hsj("RSA/2/PKCS1Padding", 2, kp.getPrivate(), c.doFinal(new byte[] { 1, 2, 3 })));
            }
        }
    }

    /** KCDSA signatures (y = g^(x^-1) mod p) made and checked through the provider names SignerInfo uses. */
    @Test
    public void kcdsaSignaturesRoundTrip() throws Exception {
        // The JDK's DSA generator supplies p, q and g, which are reused here as KCDSA domain
        // parameters.
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        java.security.interfaces.DSAParams p = ((java.security.interfaces.DSAPublicKey) dsa.generateKeyPair().getPublic()).getParams();
        KcdsaParameters params = new KcdsaParameters(p.getP(), p.getQ(), p.getG());
        BigInteger x;
        BigInteger y;
        // A 1023-bit y takes 128 bytes with a clear top bit, so the INTEGER length of 128 needs
        // the long form; the loop draws a new x until y has that size.
        do { // a y whose DER INTEGER has a 3-byte header
            // new BigInteger(n, rnd) lies in [0, 2^n - 1], so adding one gives x in [1, 2^n],
            // where n is one less than q's bit length; x is therefore non-zero and below q.
            x = new BigInteger(p.getQ().bitLength() - 1, new java.security.SecureRandom()).add(BigInteger.ONE);
            // The inverse of x mod q exists because q is prime and x lies between 1 and q - 1.
            y = p.getG().modPow(x.modInverse(p.getQ()), p.getP());
        } while (y.bitLength() != 1023);
        KcdsaPrivateKey kPriv = new KcdsaPrivateKey(x, params);
        // the public key as a certificate carries it, read through the provider's KCDSA key factory
        byte[] spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.21"),
                new DERSequence(new ASN1Encodable[] { new ASN1Integer(p.getP()), new ASN1Integer(p.getQ()), new ASN1Integer(p.getG()) })),
                new ASN1Integer(y)).getEncoded();
        // The key reaches the provider only as an encoded SubjectPublicKeyInfo with p, q and g as
        // parameters.
        KcdsaPublicKey kPub = (KcdsaPublicKey) KeyFactory2.getInstance("KCDSA", "hsjpki").generatePublic(new X509EncodedKeySpec(spki));
        assertEquals(y, kPub.getY());
        // Re-encoding must reproduce the input byte for byte, so the parsed key keeps the same
        // parameter and INTEGER encodings.
        assertArrayEquals(spki, kPub.getEncoded());
        byte[] msg = "kcdsa content".getBytes(StandardCharsets.US_ASCII);
        for (String name : new String[] { "SHA-1/KCDSA", "SHA-256/KCDSA" }) {
            // Each hash variant signs with the private key object directly and verifies through a
            // separate Signature instance.
            Signature s = Signature.getInstance(name, "hsjpki");
            s.initSign(kPriv);
            s.update(msg);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(name, "hsjpki");
            v.initVerify(kPub);
            v.update(msg);
            assertTrue(name, v.verify(sig));
            // Calling initVerify again starts a new check, so the earlier update does not carry
            // over into this one.
            v.initVerify(kPub);
            v.update("other".getBytes(StandardCharsets.US_ASCII));
            assertFalse(name, v.verify(sig));
        }
    }
}
