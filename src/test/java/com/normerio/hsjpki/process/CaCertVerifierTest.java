/*
 * Writes a self-signed CA certificate, a user certificate it issues with serial 77, and CRLs to
 * temporary DER files. It then checks that CaCertVerifier accepts the user certificate against the
 * CA file and refuses a copy with a flipped signature bit. It also checks that CrlLoader loads a
 * CRL, verifies it only with the CA's key, finds the revoked serial, and tells a current CRL from
 * one whose next update has passed.
 */
package com.normerio.hsjpki.process;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

import com.normerio.hsjpki.pki.PkiFixtures;
import com.normerio.hsjpki.pki.x509.X509Certificate;
import com.normerio.hsjpki.toolkit.HSJProvider;

/** CaCertVerifier and CrlLoader on certificate and CRL files written by the test */
public class CaCertVerifierTest {

	static final String CA = "CN=File CA,O=Security,C=KR";
	static KeyPair caKeys, userKeys;
	static byte[] caDer, userDer;

	@BeforeClass
	public static void make() throws Exception {
		HSJProvider.installProvider("hsjpki");
		caKeys = PkiFixtures.rsa(2048);
		userKeys = PkiFixtures.rsa(2048);
		caDer = PkiFixtures.cert(CA, caKeys, CA, caKeys.getPrivate(), 1, true);
		userDer = PkiFixtures.cert("CN=File User,O=Security,C=KR", userKeys, CA, caKeys.getPrivate(), 77, false);
	}

	/**
	 * Each call makes a new temporary file, deleted when the JVM exits, and returns its path
	 * because the classes under test take paths.
	 */
	static String write(byte[] data) throws Exception {
		File f = File.createTempFile("pki", ".der");
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	@Test
	public void verifiesUserCertificateAgainstCaFile() throws Exception {
		// One instance registers the CA file and a second one verifies, so the test relies on the
		// CA information outliving the instance that set it.
		new CaCertVerifier().setCaInfosByPath(new String[] { write(caDer) });
		CaCertVerifier verifier = new CaCertVerifier();
		verifier.verifyUserCertByPath2(write(userDer));
		// The result text doubles as the failure message, so a failed run shows what the verifier
		// reported.
		assertTrue(verifier.getResult(), verifier.getResult().contains("OK"));

		// a certificate whose signature was changed is refused
		byte[] bad = userDer.clone();
		bad[bad.length - 1] ^= 1;
		try {
			verifier.verifyUserCertByPath2(write(bad));
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void loadsAndChecksCrlFile() throws Exception {
		CrlLoader loader = new CrlLoader();
		// Serial 77 is the user's; 7 places the next update in the future.
		assertTrue(loader.loadCrl(write(PkiFixtures.crl(CA, caKeys.getPrivate(), 77, 7))));
		X509Certificate ca = new X509Certificate(caDer);
		assertTrue(loader.verifyWithKey(ca.getPublicKey()));
		assertFalse(loader.verifyWithKey(new X509Certificate(userDer).getPublicKey()));
		assertTrue(loader.isRevoked(new X509Certificate(userDer)));
		assertFalse(loader.isRevoked(ca));
		assertTrue(loader.isCurrentTimeValid());

		CrlLoader stale = new CrlLoader();
		// With -1 the next update lies in the past: loading still succeeds, but the time check
		// fails.
		assertTrue(stale.loadCrl(write(PkiFixtures.crl(CA, caKeys.getPrivate(), 77, -1))));
		assertFalse(stale.isCurrentTimeValid());
	}
}
