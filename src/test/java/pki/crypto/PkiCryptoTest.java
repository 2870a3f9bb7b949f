package pki.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import com.normerio.hsjpki.pki.PkiFixtures;
import com.normerio.hsjpki.process.SeedSession;
import com.normerio.hsjpki.toolkit.HSJUtil;

/** The pki.crypto facade: SEED-CBC through SeedCipher, and the SEED session that PkiProvider starts. */
public class PkiCryptoTest {

    static KeyPair server;
    static String serverCert;

    /** A 4096-bit RSA key's self-signed certificate in hex, made once: the sessions want 1000 bytes or more. */
    public static String serverCert() throws Exception {
        if (server == null) {
            server = PkiFixtures.rsa(4096);
            String dn = "CN=Session Server,O=Security,C=KR";
            serverCert = HSJUtil.bin2str(PkiFixtures.cert(dn, server, dn, server.getPrivate(), 5, false));
        }
        return serverCert;
    }

    /** RSA PKCS#1 v1.5 decryption with the JDK under that key. */
    public static byte[] rsaDecrypt(byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        return rsa.doFinal(data);
    }

    @Test
    public void seedCipherGivesTheStandardSeedBlockAndRoundTrips() throws Exception {
        byte[] zero = new byte[16], plain = new byte[16];
        for (int i = 0; i < 16; i++) {
            plain[i] = (byte) i;
        }
        byte[] enc = new SeedCipher().encrypt(plain, zero, zero);
        assertEquals(32, enc.length);
        // RFC 4269 B.1: with a zero IV the first CBC block is the plain SEED block
        assertArrayEquals(HSJUtil.str2bin("5EBAC6E0054E166819AFF1CC6D346CDB"), Arrays.copyOf(enc, 16));
        assertArrayEquals(plain, new SeedCipher().decrypt(enc, zero, zero));

        assertThrows(CryptoException.class, () -> new SeedCipher().decrypt(new byte[5], zero, zero));
    }

    @Test
    public void pkiProviderStartsASeedSessionUnderTheCertificate() throws Exception {
        PkiProvider.getInstance().init(serverCert(), true);
        String msg = SeedSession.getInstance().encrypt("본인확인 1234");
        assertTrue(msg, msg.matches("CID:[0-9A-Fa-f]{30}#KEY:[0-9A-Fa-f]+#DATA:[0-9A-Fa-f]+"));

        byte[] keyIv = rsaDecrypt(HSJUtil.str2bin(msg.split("#")[1].substring(4)));
        byte[] data = HSJUtil.str2bin(msg.split("#")[2].substring(5));
        byte[] plain = new SeedCipher().decrypt(data, Arrays.copyOf(keyIv, 16), Arrays.copyOfRange(keyIv, 16, 32));
        assertEquals("본인확인 1234", new String(plain, "UTF-8"));
        assertEquals("본인확인 1234", SeedSession.getInstance().decrypt(msg.split("#")[2].substring(5)));

        assertThrows(Exception.class, () -> PkiProvider.getInstance().init("", false));
    }
}
