/*
 * Checks that message digests and HMAC-SHA1 from the "hsjpki" provider give known outputs under
 * several algorithm names, aliases and an OID. It also checks that a bad algorithm name and a bad
 * provider name fail with different exceptions. The provider is installed once before any lookup.
 * The helper hashes ASCII text and renders the digest as a hex string for comparison. A further
 * test walks the provider's property table, so a misspelled class or a dangling alias fails here
 * instead of at first use.
 */
package com.normerio.hsjpki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.normerio.hsjpki.crypto.spec.SecretKeySpec;
import com.normerio.hsjpki.toolkit.HSJProvider;
import com.normerio.hsjpki.toolkit.HSJUtil;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Digests and HMAC through the "hsjpki" provider, under the names the library's callers use. */
public class DigestMacTest {

    @BeforeClass
    public static void install() {
        // Runs once before all tests in the class, because every getInstance call below names the
        // "hsjpki" provider and needs it registered first.
        HSJProvider.installProvider("mobile");
    }

    private static String digest(String name, String text) {
        // Hashes the US-ASCII bytes of text in one call and renders the result as hex, so the
        // asserts compare readable strings; a 16-byte MD5 digest becomes 32 hex digits.
        return HSJUtil.bin2str(MessageDigest2.getInstance(name, "hsjpki")
                .digest(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void digestsMatchPublishedVectors() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", digest("MD5", "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest("SHA", "abc"));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                digest("SHA-1", "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest("SHA256", "abc"));
        // HAS160 and HAS-160 are both accepted names; the second check also covers empty input.
        assertEquals("975e810488cf2a3d49838478124afce4b1c78804", digest("HAS160", "abc"));
        assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", digest("HAS-160", ""));
    }

    @Test
    public void digestByOidAndUnknownName() {
        // The OID resolves to the provider's own name, and getAlgorithm reports that name rather
        // than the string passed in.
        assertEquals("HAS160", MessageDigest2.getInstance("1.2.410.200004.1.2", "hsjpki").getAlgorithm());
        try {
            MessageDigest2.getInstance("MD2", "hsjpki");
            // The catch below does not catch AssertionError, so reaching this line fails the test;
            // the expected exception skips it.
            throw new AssertionError("MD2 is not provided");
        } catch (AlgorithmNotFoundException expected) {
        }
        try {
            // An unknown provider raises a different exception type than an unknown algorithm, so
            // the two cases can be told apart.
            MessageDigest2.getInstance("SHA", "nosuch");
            throw new AssertionError("no such provider");
        } catch (ProviderNotFoundException expected) {
        }
    }

    /** Every class the provider table names exists, and every alias points at a registered name. */
    @Test
    public void providerTableNamesResolve() throws Exception {
        Provider2 p = Security2.getProvider("hsjpki");
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key);
            if (key.startsWith("Alg.Alias.")) {
                // Alias keys have the form "Alg.Alias.<service>.<alias>", and the service name
                // runs from index 10, just past the ten characters of "Alg.Alias.", to the next
                // dot. For example, "Alg.Alias.MessageDigest.SHA" mapped to "SHA-1" gives
                // "MessageDigest", and the lookup then requires a "MessageDigest.SHA-1" entry.
                String service = key.substring(10, key.indexOf('.', 10));
                assertNotNull(key, p.getProperty(service + "." + value));
            } else {
                // Each non-alias value is loaded as a class; Class.forName throws if the class is
                // absent, which fails the test.
                Class.forName(value);
            }
        }
    }

    /** RFC 2202 test cases 1 and 2; the same Mac is used again after doFinal and after reset. */
    @Test
    public void hmacSha1KeepsItsKeyAcrossMessages() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA", "hsjpki");
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] hiThere = "Hi There".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = HSJUtil.str2bin("b617318655057264e28bc0b6fb378c8ef146be00");
        assertArrayEquals(expected, mac.doFinal(hiThere));
        // The same input gives the same tag twice, so doFinal clears the running state but keeps
        // the key.
        assertArrayEquals(expected, mac.doFinal(hiThere));
        mac.update(new byte[] { 1, 2, 3 });
        // reset drops the three bytes fed just before it, so the next tag is again that of the
        // message alone.
        mac.reset();
        assertArrayEquals(expected, mac.doFinal(hiThere));

        // A second name for the same algorithm; here the message is split across update and
        // doFinal, and the two parts must be joined.
        Mac jefe = Mac.getInstance("HmacSHA1", "hsjpki");
        jefe.init(new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "RAW"));
        jefe.update("what do ya want ".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(HSJUtil.str2bin("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"),
                jefe.doFinal("for nothing?".getBytes(StandardCharsets.US_ASCII)));
        // 20 bytes is the SHA-1 output size, which is also the HMAC tag length.
        assertEquals(20, jefe.getMacLength());
    }
}
