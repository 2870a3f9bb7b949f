/*
 * Checks KeyStoreCipher over the provider that install() registers. An alias has no key until its
 * first encrypt creates one. Encrypting the same text twice gives two different ciphertexts, and a
 * value decrypts only under the alias that sealed it.
 */
package kr.co.talsalin.easyauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Values that the screens keep encrypted under the device key store (pattern, OTP serial, error counts). */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreCipherTest {

    @Test
    public void roundTripUnderItsAliasOnly() throws Exception {
        stubs.keystore.AndroidKeyStoreProvider.install();
        KeyStoreCipher cipher = new KeyStoreCipher(RuntimeEnvironment.getApplication());
        String alias = Utils2.keystoreKey("PATTERN", "u1");
        assertFalse(cipher.hasKey(alias));

        String sealed = cipher.encrypt(alias, "0123");
        assertTrue(cipher.hasKey(alias));
        assertNotEquals("0123", sealed);
        assertNotEquals(sealed, cipher.encrypt(alias, "0123"));
        assertEquals("0123", cipher.decrypt(alias, sealed));

        cipher.encrypt(Utils2.keystoreKey("MOTP", "u1"), "SN");
        // Decryption must fail both for another type under the same user and for the same type
        // under another user. Any exception counts as a failure, so the test does not fix which
        // one is thrown.
        for (String wrong : new String[]{Utils2.keystoreKey("MOTP", "u1"), Utils2.keystoreKey("PATTERN", "u2")}) {
            try {
                cipher.decrypt(wrong, sealed);
                fail("decrypted under " + wrong);
            } catch (Exception expected) {
            }
        }
    }
}
