package com.normerio.hsjpki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normerio.hsjpki.crypto.provider.rsa.RSAPublicKey;
import com.normerio.hsjpki.crypto.spec.PKCS8EncodedKeySpec;
import com.normerio.hsjpki.crypto.spec.X509EncodedKeySpec;
import com.normerio.hsjpki.toolkit.HSJProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** RSA encryption and signatures of the "hsjpki" provider against the JDK's, keys read through KeyFactory2. */
public class RsaTest {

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
        pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()), null);
    }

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
        assertArrayEquals(secret, jdkRsa.doFinal(hsj("RSA/2/PKCS1Padding", 1, pub, secret)));
        assertArrayEquals(secret, jdkRsa.doFinal(hsj("RSA", 1, pub, secret)));
        jdkRsa.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        assertArrayEquals(secret, hsj("RSA/2/PKCS1Padding", 2, priv, jdkRsa.doFinal(secret)));
    }

    @Test
    public void oaepInteroperatesWithJdk() throws Exception {
        byte[] secret = new byte[40];
        new java.security.SecureRandom().nextBytes(secret);
        Cipher jdkOaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        OAEPParameterSpec sha1 = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        jdkOaep.init(Cipher.DECRYPT_MODE, jdk.getPrivate(), sha1);
        assertArrayEquals(secret, jdkOaep.doFinal(hsj("RSA-OAEP", 1, pub, secret)));
        jdkOaep.init(Cipher.ENCRYPT_MODE, jdk.getPublic(), sha1);
        assertArrayEquals(secret, hsj("RSA-OAEP", 2, priv, jdkOaep.doFinal(secret)));
    }

    @Test
    public void signaturesInteroperateWithJdk() throws Exception {
        byte[] msg = "signed content".getBytes(StandardCharsets.US_ASCII);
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
        for (String name : new String[] { "SHA-1/RSA", "SHA1WithRSA", "1.2.840.113549.1.1.5" }) {
            Signature hv = Signature.getInstance(name, "hsjpki");
            hv.initVerify(pub);
            hv.update(msg);
            assertTrue(name, hv.verify(jsig));
        }
        Signature hv = Signature.getInstance("SHA-1/RSA", "hsjpki");
        hv.initVerify(pub);
        hv.update("other content".getBytes(StandardCharsets.US_ASCII));
        assertFalse(hv.verify(jsig));
    }

    /** Generated keys have the requested modulus size and an encoding the JDK reads. */
    @Test
    public void keyPairGeneratorMakesFullSizeKeys() throws Exception {
        KeyPairGenerator2 g = KeyPairGenerator2.getInstance("RSA", "hsjpki");
        g.initialize(1024);
        for (int i = 0; i < 8; i++) {
            KeyPair2 kp = g.generateKeyPair();
            assertEquals(1024, ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
            if (i == 0) {
                java.security.PublicKey jp = KeyFactory.getInstance("RSA")
                        .generatePublic(new java.security.spec.X509EncodedKeySpec(kp.getPublic().getEncoded()));
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, jp);
                assertArrayEquals(new byte[] { 1, 2, 3 }, hsj("RSA/2/PKCS1Padding", 2, kp.getPrivate(), c.doFinal(new byte[] { 1, 2, 3 })));
            }
        }
    }
}
