/*
 * Checks the E2E field encryption end to end. A 4096-bit self-signed server certificate is made
 * once, and its private key is written to a temporary file that E2ECryptoProcess is configured to
 * read. SeedSession and E2EClientCrypto encrypt with the certificate's hex, while E2ECryptoProcess
 * instances decrypt, reply, and keep the client's key set under its client id, so later messages
 * carry no key part. The key set can also move between instances as bytes. A forged message whose
 * key block the server cannot use is refused with error code 1 and leaves no key set behind.
 */
package com.normerio.hsjpki.process;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

import com.normerio.hsjpki.pki.PkiFixtures;
import com.normerio.hsjpki.toolkit.HSJProvider;
import com.normerio.hsjpki.toolkit.HSJUtil;

import stubs.server.E2EKeyServer;

/** the E2E field encryption: SeedSession and E2EClientCrypto against the library's server side */
public class E2ETest {

	static String serverCertHex;

	/** a 4096-bit server key (the clients want a certificate of 1000 bytes or more) in the server's key store */
	@BeforeClass
	public static void serverKey() throws Exception {
		HSJProvider.installProvider("hsjpki");
		KeyPair server = PkiFixtures.rsa(4096);
		String dn = "CN=E2E Server,O=Security,C=KR";
		// Both clients initialize from the hex form of this certificate's DER.
		serverCertHex = HSJUtil.bin2str(PkiFixtures.cert(dn, server, dn, server.getPrivate(), 7, false));
		File store = File.createTempFile("e2e-key", ".p8");
		store.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(store)) {
			// For an RSA private key getEncoded gives the PKCS#8 form, which is written raw into
			// the store file.
			out.write(server.getPrivate().getEncoded());
		}
		// Set once before any test so every E2ECryptoProcess created later reads this key; the
		// second argument is left null.
		E2ECryptoProcess.setConfig(store.getPath(), null);
	}

	@Test
	public void sessionTalksToServerSide() throws Exception {
		SeedSession client = SeedSession.getInstance();
		client.initialize(serverCertHex, true);
		String first = client.encrypt("안녕 hello");
		assertTrue(first.startsWith("CID:") && first.contains("#KEY:") && first.contains("#DATA:"));

		E2ECryptoProcess server = new E2ECryptoProcess();
		// Non-ASCII plaintext comes back URL-encoded, so it is decoded once more as UTF-8 before
		// comparing.
		assertEquals("안녕 hello", URLDecoder.decode(server.decryptData(first, "UTF-8"), "UTF-8"));
		assertEquals(0, server.getErrorCode());
		// the key stays with the server under the client id: later messages carry no key
		String second = client.encrypt("again");
		assertFalse(second.contains("#KEY:"));
		// A fresh instance decrypts it, so the key set is shared between instances rather than
		// held by one.
		assertEquals("again", new E2ECryptoProcess().decryptData(second, "UTF-8"));

		assertEquals("reply", client.decrypt(server.encryptData("reply", "UTF-8")));

		// the key set moves to another server instance as DER (UtilPlainText) and serves there
		byte[] keySet = server.getCurrentKeyByte();
		// Emptying the shared cache makes the next decrypt depend only on the key set handed over
		// as bytes.
		KeySetCache.keySets.clear();
		new E2ECryptoProcess().setCurrentKeyByte(keySet);
		assertEquals("third", new E2ECryptoProcess().decryptData(client.encrypt("third"), "UTF-8"));
	}

	@Test
	public void clientRegistersKeyWithServerOverHttps() throws Exception {
		E2EKeyServer.start();
		E2EClientCrypto client = E2EClientCrypto.getInstance();
		client.init(serverCertHex, true, "auth.example", Integer.getInteger("stub.port", 443), E2EKeyServer.PATH,
				"auth.example", 10, true);
		String sent = client.encrypt("E2E 필드", "UTF-8");
		// The client id here starts with an12 and has no key part, because init already registered
		// the key with the server over HTTPS.
		assertTrue(sent.startsWith("CID:an12") && !sent.contains("#KEY:"));

		E2ECryptoProcess server = new E2ECryptoProcess();
		assertEquals("E2E 필드", URLDecoder.decode(server.decryptData(sent, "UTF-8"), "UTF-8"));
		assertEquals("answer", client.decrypt(server.encryptData("answer", "UTF-8")));
	}

	@Test
	public void serverRejectsForeignKey() throws Exception {
		E2ECryptoProcess server = new E2ECryptoProcess();
		String forged = "CID:ABC#KEY:" + HSJUtil.bin2str(new byte[256]) + "#DATA:00112233445566778899AABBCCDDEEFF";
		assertNull(server.decryptData(forged, "UTF-8"));
		// Error code 1 and no key set stored under ABC show that the forged key was refused before
		// anything was kept.
		assertEquals(1, server.getErrorCode());
		assertNull(server.findKeySet("ABC"));
	}
}
