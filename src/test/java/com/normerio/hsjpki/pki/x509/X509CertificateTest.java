/*
 * Exercises the library's X.509 certificate and CRL classes on DER that PkiFixtures builds once
 * before any test: a self-signed CA certificate, a user certificate signed by the CA with serial
 * 0x1234, and a CRL from the CA that the tests expect to list that serial. The tests parse these
 * bytes and check fields, signatures and re-encoding. They verify a two-certificate chain with
 * SimpleChainVerifier in both array orders, sign a new certificate and reread it through the JDK's
 * CertificateFactory, and expect a flipped signature bit or the wrong key to make verification
 * throw. The static arrays are shared by all tests, so the one test that alters bytes works on a
 * clone.
 */
package com.normerio.hsjpki.pki.x509;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.pki.PkiFixtures;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Name;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.pkcs.PrivateKeyInfo;
import com.normerio.hsjpki.pki.x509.exts.BasicConstraints;
import com.normerio.hsjpki.pki.x509.exts.SubjectKeyID;
import com.normerio.hsjpki.toolkit.HSJProvider;

public class X509CertificateTest {

	/**
	 * The CA's subject and issuer are the same name, which makes its certificate self-signed.
	 */
	static final String CA = "CN=Test CA,O=Security,C=KR", USER = "CN=User,O=Security,C=KR";
	static KeyPair caKeys, userKeys;
	static byte[] caDer, userDer, crlDer;

	@BeforeClass
	public static void make() throws Exception {
		// Runs first so the provider is in place before any key is generated or certificate built.
		HSJProvider.installProvider("hsjpki");
		caKeys = PkiFixtures.rsa(2048);
		userKeys = PkiFixtures.rsa(2048);
		// The CA's own private key signs its certificate; the true flag is what
		// parsesAndVerifiesCertificatesAndChain later finds as isCA in BasicConstraints.
		caDer = PkiFixtures.cert(CA, caKeys, CA, caKeys.getPrivate(), 1, true);
		// Serial 0x1234 is the value the serial assertion and the CRL below both refer to.
		userDer = PkiFixtures.cert(USER, userKeys, CA, caKeys.getPrivate(), 0x1234, false);
		// The last argument shifts the next update; 7 puts it after now, as parsesAndVerifiesCrl
		// checks.
		crlDer = PkiFixtures.crl(CA, caKeys.getPrivate(), 0x1234, 7);
	}

	@Test
	public void parsesAndVerifiesCertificatesAndChain() throws Exception {
		X509Certificate ca = new X509Certificate(caDer);
		X509Certificate user = new X509Certificate(userDer);
		assertEquals(BigInteger.valueOf(0x1234), user.getSerialNumber());
		assertEquals(ca.getSubjectX500Principal(), user.getIssuerX500Principal());
		assertTrue(ca.getSubjectX500Principal().getName().contains("CN=Test CA"));
		// Re-encoding must return the exact input bytes, so the parsed object keeps the original
		// DER.
		assertArrayEquals(userDer, user.getEncoded());
		user.verify(ca.getPublicKey());
		ca.verify(ca.getPublicKey());

		// key usage: digitalSignature (bit 0) and keyEncipherment (bit 2); the signature value is the last
		// 256 bytes of the certificate
		boolean[] ku = user.getKeyUsage();
		assertTrue(ku[0] && !ku[1] && ku[2] && !ku[5]);
		assertNull(user.getSubjectUniqueID());
		byte[] sig = user.getSignature();
		// A 2048-bit RSA key gives 2048 / 8 = 256 signature bytes.
		assertEquals(256, sig.length);
		assertArrayEquals(sig, java.util.Arrays.copyOfRange(userDer, userDer.length - 256, userDer.length));
		assertTrue(((BasicConstraints) ca.getExtension(BasicConstraints.OID)).isCA());

		SimpleChainVerifier chain = new SimpleChainVerifier();
		chain.addTrusted(ca);
		// The second flag tells the verifier which end of the array the trusted CA sits at: false
		// means the end entity comes first, true means the CA comes first.
		assertTrue(chain.verifyChain(new X509Certificate[] { user, ca }, false, true));
		assertTrue(chain.verifyChain(new X509Certificate[] { ca, user }, true, true));
		// in the wrong order the CA would be the end entity and the user certificate its issuer
		try {
			chain.verifyChain(new X509Certificate[] { ca, user }, false, true);
			fail();
		} catch (CertificateException2 expected) {
		}
	}

	@Test
	public void signingKeepsNonCriticalExtensions() throws Exception {
		X509Certificate ca = new X509Certificate(caDer);
		X509Certificate issued = new X509Certificate();
		issued.setSerialNumber(BigInteger.valueOf(99));
		issued.setIssuerDN((Name) ca.getSubjectX500Principal());
		issued.setSubjectDN((Name) new X509Certificate(userDer).getSubjectX500Principal());
		issued.setNotBefore(new Date());
		issued.setNotAfter(new Date(System.currentTimeMillis() + PkiFixtures.DAY));
		issued.setPublicKey(PkiFixtures.publicKeyOf(userKeys));
		SubjectKeyID keyId = new SubjectKeyID();
		keyId.setValue(new OctetString(new byte[] { 1, 2, 3 }));
		issued.addExtension(keyId);
		// Signing comes after every field and the extension are set; the CA key goes in as its
		// PKCS#8 encoding through PrivateKeyInfo.
		issued.sign(AlgorithmID.sha256WithRsa, PrivateKeyInfo.fromBytes(caKeys.getPrivate().getEncoded()));

		// Parsing with the JDK's own factory checks the encoding outside the library, and the JDK
		// verify checks the signature against the CA's public key.
		java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(new ByteArrayInputStream(issued.getEncoded()));
		jdk.verify(caKeys.getPublic());
		// Extensions only exist in version 3 certificates, and the SubjectKeyID added above must
		// come back under its OID.
		assertEquals(3, jdk.getVersion());
		assertNotNull(jdk.getExtensionValue(SubjectKeyID.OID.getID()));
	}

	@Test
	public void rejectsTamperedSignature() throws Exception {
		byte[] bad = userDer.clone();
		// Flipping the low bit of the last byte alters the signature value at the end of the DER;
		// the exception may come from parsing or from verify, and either passes.
		bad[bad.length - 1] ^= 1;
		try {
			new X509Certificate(bad).verify(new X509Certificate(caDer).getPublicKey());
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void parsesAndVerifiesCrl() throws Exception {
		X509CRL crl = new X509CRL(crlDer);
		crl.verify(new X509Certificate(caDer).getPublicKey());
		// The user certificate's serial 0x1234 is on the list; the CA's serial 1 is not.
		assertTrue(crl.isRevoked(new X509Certificate(userDer)));
		assertFalse(crl.isRevoked(new X509Certificate(caDer)));
		assertTrue(crl.getNextUpdate().getTime() > System.currentTimeMillis());
		try {
			// The user's key did not sign the CRL, so verify has to throw.
			crl.verify(new X509Certificate(userDer).getPublicKey());
			fail();
		} catch (Exception expected) {
		}
	}
}
