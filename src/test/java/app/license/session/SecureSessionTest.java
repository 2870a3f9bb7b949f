/*
 * Sets SecureSession's static licensed flag by reflection, as checkLicense would, and then checks
 * that LicenseGuard wraps a SEED session key under a server certificate and encrypts with it. The
 * wrapped block is opened with the test's RSA key, and its layout is read back to decrypt the
 * cipher text on its own.
 */
package app.license.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.normerio.hsjpki.toolkit.HSJProvider;
import com.normerio.hsjpki.toolkit.HSJUtil;

import app.license.LicenseGuard;
import pki.crypto.PkiCryptoTest;
import pki.crypto.SeedCipher;

/** The licence session past its gate: a SEED session key wrapped under a certificate, and encryption under it. */
@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {

    @Test
    public void theSessionKeyIsWrappedUnderTheCertificateAndEncryptsWithSeed() throws Exception {
        Field licensed = SecureSession.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        // past the licence gate: what checkLicense does once the code verifies
        HSJProvider.installProvider("mobile");
        // The field is static, so the receiver is null; the finally block resets it so other tests
        // see the locked state.
        licensed.set(null, true);
        try {
            LicenseGuard session = new LicenseGuard();
            String wrapped = session.wrapSessionKey(PkiCryptoTest.serverCert(), true);

            // The RSA plain text is itself a hex string, hence the second str2bin.
            byte[] layout = HSJUtil.str2bin(new String(PkiCryptoTest.rsaDecrypt(HSJUtil.str2bin(wrapped))));
            // 55 bytes: a 7-byte tag, the 16-byte key at offset 7, the 16-byte IV at 23, and 16
            // more bytes at 39.
            assertEquals(55, layout.length);
            assertEquals("neolook", new String(layout, 0, 7));
            assertEquals("1234567890123456", new String(layout, 39, 16));

            String hex = session.encrypt("PIN 1234".getBytes(), true);
            byte[] plain = new SeedCipher().decrypt(HSJUtil.str2bin(hex), Arrays.copyOfRange(layout, 7, 23),
                    Arrays.copyOfRange(layout, 23, 39));
            assertEquals("PIN 1234", new String(plain));
            // The true flag gives hex and false gives Base64 of the same bytes, so the same plain
            // text encrypts to the same cipher text under this session key.
            assertArrayEquals(HSJUtil.str2bin(hex), Base64.getMimeDecoder().decode(session.encrypt("PIN 1234".getBytes(), false)));
        } finally {
            licensed.set(null, false);
        }
    }
}
