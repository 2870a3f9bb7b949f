/*
 * Exercises the "hsjpki" provider's Cipher2, KeyGenerator2 and AlgorithmParameters against
 * published vectors and against the JDK and Bouncy Castle as references. Opmodes are passed as
 * plain ints: 1 encrypts, 2 decrypts, and 9 also decrypts, as the PBE SEED test shows. The
 * provider is installed once for the class before any test runs. The hsj and jdk helpers build
 * one-shot ciphers, so each comparison differs only in the implementation.
 */
package com.normerio.hsjpki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.normerio.hsjpki.crypto.provider.cipher.AES;
import com.normerio.hsjpki.crypto.provider.key.PBEKey;
import com.normerio.hsjpki.crypto.provider.pbe.PBEGenParameterSpec;
import com.normerio.hsjpki.crypto.provider.pbe.PBEKeyParameterSpec;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;
import com.normerio.hsjpki.crypto.spec.PBES2ParamSpec;
import com.normerio.hsjpki.crypto.spec.SecretKeySpec;
import com.normerio.hsjpki.toolkit.HSJProvider;
import com.normerio.hsjpki.toolkit.HSJUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** Symmetric and password-based ciphers through the "hsjpki" provider, as the library's callers use them. */
public class CipherTest {

    /**
     * A single shared generator; random inputs vary between runs, so most checks compare against
     * another implementation rather than against fixed output.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @BeforeClass
    public static void install() {
        // Must run before any getInstance(..., "hsjpki") call in this class.
        HSJProvider.installProvider("mobile");
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * Builds, initialises and runs a provider cipher in one call, with the key bytes wrapped as a
     * "RAW" SecretKeySpec.
     */
    private static byte[] hsj(String transformation, int opmode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher2 c = Cipher2.getInstance(transformation, "hsjpki");
        // A null iv passes a null parameter spec, which ECB and RC4 accept; CBC encryption answers
        // it by making its own IV, and CBC decryption refuses it.
        c.init(opmode, new SecretKeySpec(key, "RAW"), iv == null ? null : new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static byte[] jdk(String transformation, java.security.Provider p, int opmode, String alg,
            byte[] key, byte[] iv, byte[] data) throws Exception {
        // A null provider uses the JDK's default lookup; otherwise the given provider is used,
        // here Bouncy Castle for SEED.
        javax.crypto.Cipher c = p == null ? javax.crypto.Cipher.getInstance(transformation)
                : javax.crypto.Cipher.getInstance(transformation, p);
        // This helper always passes an IV, so it is only used for CBC.
        c.init(opmode, new javax.crypto.spec.SecretKeySpec(key, alg), new javax.crypto.spec.IvParameterSpec(iv));
        return c.doFinal(data);
    }

    @Test
    public void blockAndStreamCiphersMatchPublishedVectors() throws Exception {
        // FIPS 46 worked example
        assertArrayEquals(HSJUtil.str2bin("85e813540f0ab405"), hsj("DES/ECB/NoPadding", 1,
                HSJUtil.str2bin("133457799bbcdff1"), null, HSJUtil.str2bin("0123456789abcdef")));
        // RFC 4269 appendix B.1 and B.2
        assertArrayEquals(HSJUtil.str2bin("5ebac6e0054e166819aff1cc6d346cdb"), hsj("SEED/ECB/NoPadding", 1,
                new byte[16], null, HSJUtil.str2bin("000102030405060708090a0b0c0d0e0f")));
        assertArrayEquals(new byte[16], hsj("SEED/ECB/NoPadding", 2, HSJUtil.str2bin("000102030405060708090a0b0c0d0e0f"),
                null, HSJUtil.str2bin("c11f22f20140505084483597e4370f43")));
        // RC4 under AlgorithmID's name: a stream cipher, the padding name is ignored
        assertArrayEquals(HSJUtil.str2bin("bbf316e8d940af0ad3"), hsj("RC4/ECB/PKCS5Padding", 1,
                "Key".getBytes(StandardCharsets.US_ASCII), null, "Plaintext".getBytes(StandardCharsets.US_ASCII)));
    }

    /** CBC with PKCS #5 padding agrees with the JDK (DES, 3DES) and Bouncy Castle (SEED), fed in pieces and reused. */
    @Test
    public void cbcAgreesWithOtherProvidersAcrossUpdatesAndReuse() throws Exception {
        // Each case gives the algorithm, key length, IV length (the block size) and reference
        // provider, where null means the JDK default.
        Object[][] cases = { { "DES", 8, 8, null }, { "DESede", 24, 8, null }, { "SEED", 16, 16, new BouncyCastleProvider() } };
        for (Object[] c : cases) {
            String alg = (String) c[0];
            String t = alg + "/CBC/PKCS5Padding";
            byte[] key = random((Integer) c[1]);
            byte[] iv = random((Integer) c[2]);
            // 37 bytes is a multiple of neither 8 nor 16, so padding always comes into play: 37
            // becomes 40 bytes for DES and 3DES and 48 for SEED.
            byte[] plain = random(37);
            // Reference cipher text from the other implementation, computed once per case.
            byte[] expected = jdk(t, (java.security.Provider) c[3], 1, alg, key, iv, plain);

            Cipher2 enc = Cipher2.getInstance(t, "hsjpki");
            enc.init(1, new SecretKeySpec(key, "RAW"), new IvParameterSpec(iv), null);
            // Two rounds on one instance check that doFinal returns it to its initial state, with
            // the same IV, so it can be reused.
            for (int round = 0; round < 2; round++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Pieces of 5, 20 and 12 bytes (37 in all) cut across block boundaries, so update
                // has to carry partial blocks forward.
                out.write(enc.update(plain, 0, 5));
                out.write(enc.update(plain, 5, 20));
                out.write(enc.doFinal(plain, 25, 12));
                assertArrayEquals(alg, expected, out.toByteArray());
            }
            Cipher2 dec = Cipher2.getInstance(t, "hsjpki");
            dec.init(2, new SecretKeySpec(key, "RAW"), new IvParameterSpec(iv));
            // Decryption is split as well, with 16 bytes going to update and the rest to doFinal,
            // which strips the padding.
            byte[] head = dec.update(expected, 0, 16);
            byte[] tail = dec.doFinal(expected, 16, expected.length - 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head);
            out.write(tail);
            assertArrayEquals(alg, plain, out.toByteArray());
        }
    }

    @Test
    public void cipherErrorsAreReported() throws Exception {
        // fixed inputs: with random ones the altered block would now and then end in valid padding
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        // 20 bytes pad to 32, two SEED blocks; the XOR on the last byte alters the final block so
        // that its padding check fails.
        byte[] ct = hsj("SEED/CBC/PKCS5Padding", 1, key, iv, new byte[20]);
        ct[ct.length - 1] ^= 0x55;
        try {
            hsj("SEED/CBC/PKCS5Padding", 2, key, iv, ct);
            fail("bad padding");
        } catch (PaddingException expected) {
        }
        try {
            hsj("SEED/CBC/PKCS5Padding", 2, key, iv, new byte[15]);
            fail("not a whole block");
        } catch (IllegalBlockSizeException expected) {
        }
        try {
            hsj("SEED/CBC/PKCS5Padding", 2, key, null, new byte[16]);
            fail("CBC decryption without IV");
        } catch (InvalidAlgorithmParameterException2 expected) {
        }
        try {
            hsj("DES/CBC/PKCS5Padding", 1, random(7), iv, new byte[8]);
            fail("short DES key");
        } catch (InvalidKeyException2 expected) {
        }
        try {
            // An unknown padding and an unknown algorithm are both refused at getInstance, before
            // any key is given, each with its own exception type.
            Cipher2.getInstance("SEED/CBC/ISO10126Padding", "hsjpki");
            fail("unknown padding");
        } catch (NoSuchPaddingException expected) {
        }
        try {
            Cipher2.getInstance("Blowfish/CBC/PKCS5Padding", "hsjpki");
            fail("unknown cipher");
        } catch (AlgorithmNotFoundException expected) {
        }
        // CBC encryption without IV makes one, which decryption then needs
        Cipher2 enc = Cipher2.getInstance("SEED/CBC/PKCS5Padding", "hsjpki");
        enc.init(1, new SecretKeySpec(key, "RAW"));
        // getIv returns the IV made at init, which decryption needs in order to recover the plain
        // text.
        byte[] ct2 = enc.doFinal(new byte[3]);
        assertArrayEquals(new byte[3], hsj("SEED/CBC/PKCS5Padding", 2, key, enc.getIv(), ct2));
    }

    @Test
    public void keyGeneratorsMakeKeysTheirCiphersTake() throws Exception {
        String[][] cases = { { "SEED", "16" }, { "DES", "8" }, { "DESede", "24" }, { "RC4", "16" } };
        for (String[] c : cases) {
            KeyGenerator2 gen = KeyGenerator2.getInstance(c[0], "hsjpki");
            gen.init(RANDOM);
            SecretKey key = gen.generateKey();
            assertEquals(c[0], Integer.parseInt(c[1]), key.getEncoded().length);
            // RC4 is a stream cipher and takes its bare name; the block ciphers use ECB with
            // padding.
            String t = c[0].equals("RC4") ? "RC4" : c[0] + "/ECB/PKCS5Padding";
            Cipher2 cipher = Cipher2.getInstance(t, "hsjpki");
            cipher.init(1, key);
            byte[] ct = cipher.doFinal("message".getBytes(StandardCharsets.US_ASCII));
            // Reinitialising the same instance switches it from encryption to decryption.
            cipher.init(2, key);
            assertEquals(c[0], "message", new String(cipher.doFinal(ct), StandardCharsets.US_ASCII));
        }
        // without init, the default size
        assertEquals(16, KeyGenerator2.getInstance("RC4", "hsjpki").generateKey().getEncoded().length);
        byte[] des = KeyGenerator2.getInstance("DES", "hsjpki").generateKey().getEncoded();
        for (byte b : des) {
            // Each DES key byte must have an odd number of set bits; 0x01, for example, has one.
            assertEquals("odd parity", 1, Integer.bitCount(b & 0xff) % 2);
        }
    }

    /** Password-based SEED: encrypt with generated parameters, decrypt with them (as EncPrivateKeyInfo does). */
    @Test
    public void pbeCiphersRoundTrip() throws Exception {
        byte[] plain = random(50);
        for (String alg : new String[] { "PBEWithHAS160AndSEED", "PBEWithSHAAndSEED", "PBES2WithSHAAndSEED" }) {
            Cipher2 enc = Cipher2.getInstance(alg, "hsjpki");
            // Parameters are generated at init from this spec and RANDOM; the PBES2 branch reads
            // 100 back as the iteration count.
            enc.init(1, new PBEKey("pass word"), new PBEGenParameterSpec(8, 100), RANDOM);
            byte[] ct = enc.doFinal(plain);
            // the parameters travel DER-encoded, as in an encrypted private key
            boolean pbes2 = alg.startsWith("PBES2");
            AlgorithmParameters read = AlgorithmParameters.getInstance(pbes2 ? "PBES2" : "PBE", "hsjpki");
            // A fresh AlgorithmParameters parses the encoding, so decryption depends only on what
            // the encoding carries.
            read.init(enc.getParameters().getEncoded());
            AlgorithmParameterSpec spec = read.getParameterSpec(pbes2 ? PBES2ParamSpec.class : PBEParamSpec.class);

            Cipher2 dec = Cipher2.getInstance(alg, "hsjpki");
            dec.init(2, new PBEKey("pass word"), spec);
            assertArrayEquals(alg, plain, dec.doFinal(ct));
            if (pbes2) {
                // PBKDF2 parameters may also carry a key length and a pseudo-random function (RFC 8018)
                ASN1Sequence p = ASN1Sequence.getInstance(enc.getParameters().getEncoded());
                ASN1Sequence kdf = (ASN1Sequence) p.getObjectAt(0);
                ASN1Sequence kdfParams = (ASN1Sequence) kdf.getObjectAt(1);
                AlgorithmIdentifier hmacSha1 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA1, DERNull.INSTANCE);
                // Two variants, the PRF alone and then key length 16 followed by the PRF; both
                // must decode and still decrypt.
                for (ASN1Encodable[] more : new ASN1Encodable[][] { { hmacSha1 }, { new ASN1Integer(16), hmacSha1 } }) {
                    ASN1EncodableVector v = new ASN1EncodableVector();
                    v.add(kdfParams.getObjectAt(0));
                    v.add(kdfParams.getObjectAt(1));
                    v.addAll(more);
                    AlgorithmParameters again = AlgorithmParameters.getInstance("PBES2", "hsjpki");
                    // Rebuilds the outer sequence from the original KDF identifier, the extended
                    // parameters and the original encryption scheme.
                    again.init(new DERSequence(new ASN1Encodable[] { new DERSequence(new ASN1Encodable[] {
                            kdf.getObjectAt(0), new DERSequence(v) }), p.getObjectAt(1) }).getEncoded());
                    PBES2ParamSpec withPrf = (PBES2ParamSpec) again.getParameterSpec(PBES2ParamSpec.class);
                    // The added fields leave the iteration count read from the encoding unchanged
                    // at 100.
                    assertEquals(100, withPrf.getIterationCount());
                    dec.init(2, new PBEKey("pass word"), withPrf);
                    assertArrayEquals(plain, dec.doFinal(ct));
                }
            }
            // A password one letter off must not reproduce the plain text; a different output or a
            // padding error are both accepted below.
            dec.init(2, new PBEKey("pass wore"), spec);
            try {
                assertFalse(alg, Arrays.equals(plain, dec.doFinal(ct)));
            } catch (PaddingException expected) {
                // a wrong key mostly shows as bad padding
            }
        }
    }

    /** PBKDF2 (KeyGenerator "PKCS#5") over the provider's HmacSHA: every block, not only the first, equals the JDK's. */
    @Test
    public void pbkdf2MatchesJdkBeyondFirstBlock() throws Exception {
        byte[] salt = random(8);
        KeyGenerator2 kg = KeyGenerator2.getInstance("PKCS#5", "hsjpki");
        // 1000 iterations and 32 bytes of output; at 20 bytes per HMAC-SHA1 block, that takes two
        // blocks.
        kg.init(new PBEKeyParameterSpec("password".getBytes(StandardCharsets.US_ASCII), salt, 1000, 32), null);
        byte[] expected = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new javax.crypto.spec.PBEKeySpec("password".toCharArray(), salt, 1000, 256)).getEncoded();
        // Equal arrays mean both blocks agree: the first 20 bytes and the second block cut to 12.
        assertArrayEquals(expected, kg.generateKey().getEncoded());
    }

    /** KISA pbeWithSHA1AndSEED-CBC: key = DK[0..15], IV = SHA-1(DK[16..19])[0..15], DK = SHA-1^c(P||S). */
    @Test
    public void pbeWithSha1AndSeedDerivesKisaKeyAndIv() throws Exception {
        byte[] salt = HSJUtil.str2bin("0123456789abcdef");
        byte[] dk = "secret".getBytes(StandardCharsets.US_ASCII);
        byte[] in = new byte[dk.length + salt.length];
        System.arraycopy(dk, 0, in, 0, dk.length);
        System.arraycopy(salt, 0, in, dk.length, salt.length);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // 2048 is the iteration count c, which is also passed to PBEParamSpec below.
        for (int i = 0; i < 2048; i++) {
            in = sha1.digest(in);
        }
        sha1.update(in, 16, 4);
        byte[] iv = Arrays.copyOf(sha1.digest(), 16);
        byte[] plain = random(33);
        // Bouncy Castle's SEED-CBC under the derived key and IV is the reference the provider must
        // match.
        byte[] expected = jdk("SEED/CBC/PKCS5Padding", new BouncyCastleProvider(), 1, "SEED",
                Arrays.copyOf(in, 16), iv, plain);

        Cipher2 cp = Cipher2.getInstance("PBEWithSHAAndSEED", "hsjpki");
        cp.init(1, new PBEKey("secret"), new PBEParamSpec(salt, 2048));
        assertArrayEquals(expected, cp.doFinal(plain));
        // Opmode 9 is accepted here and decrypts, giving back the plain text.
        cp.init(9, new PBEKey("secret"), new PBEParamSpec(salt, 2048));
        assertArrayEquals(plain, cp.doFinal(expected));
    }

    /** The E2E client's AES session cipher is AES-CBC with PKCS #5 padding. */
    @Test
    public void aesSessionCipherAgreesWithJdk() throws Exception {
        byte[] key = random(16);
        byte[] iv = random(16);
        // Five Hangul syllables at 3 bytes each plus one space make 16 bytes in UTF-8, exactly one
        // block, so PKCS #5 adds a whole padding block and the cipher text is 32 bytes.
        byte[] plain = "세션 데이터".getBytes(StandardCharsets.UTF_8);
        AES aes = new AES();
        aes.init(key, iv);
        byte[] ct = aes.encrypt(plain);
        // This AES class takes its key and IV at init and applies the padding itself, matching the
        // JDK's AES/CBC/PKCS5Padding output.
        assertArrayEquals(jdk("AES/CBC/PKCS5Padding", null, 1, "AES", key, iv, plain), ct);
        assertArrayEquals(plain, aes.decrypt(ct));
    }
}
