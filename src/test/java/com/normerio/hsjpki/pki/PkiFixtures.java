/*
 * Builds the inputs the pki tests parse: JDK RSA key pairs, plus X.509 v3 certificates and v2 CRLs
 * signed with SHA256withRSA through Bouncy Castle, each returned as DER bytes. Validity windows
 * are set from the clock at call time and start one day back, so the objects are current when a
 * test checks them right away. A certificate is self-signed when the caller passes the subject's
 * own name and private key as the issuer.
 */
package com.normerio.hsjpki.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates and CRLs made with the JDK and Bouncy Castle for the pki tests (DER bytes). */
public final class PkiFixtures {

	/**
	 * Milliseconds in a day. The long literal makes the product long, so 365 * DAY (about 3.15e10,
	 * far above the int range) does not overflow.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	private PkiFixtures() {
	}

	public static KeyPair rsa(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		return g.generateKeyPair();
	}

	/** the library's form of a JDK public key */
	public static com.normerio.hsjpki.crypto.PublicKey2 publicKeyOf(KeyPair keys) throws Exception {
		// Reads the JDK key's SubjectPublicKeyInfo encoding into the library's public key type.
		return com.normerio.hsjpki.pki.x509.X509PublicKeyInfo.fromDer(keys.getPublic().getEncoded());
	}

	/** a certificate of subject's key signed by issuerKey with SHA256withRSA */
	public static byte[] cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey, long serial,
			boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		// Valid from one day before now to 365 days after.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
				new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(subject),
				SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()));
		// Both extensions are critical. A CA certificate gets keyCertSign and cRLSign; an
		// end-entity certificate gets digitalSignature and keyEncipherment.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
	}

	/** a CRL of issuer revoking serial, valid from a day ago to nextUpdateDays from now */
	public static byte[] crl(String issuer, PrivateKey issuerKey, long serial, int nextUpdateDays) throws Exception {
		long now = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date(now - DAY));
		// nextUpdateDays * DAY is computed as a long; a negative count gives a nextUpdate that has
		// already passed.
		b.setNextUpdate(new Date(now + nextUpdateDays * DAY));
		// The single entry revokes serial with a revocation date one day ago and the reason
		// keyCompromise.
		b.addCRLEntry(BigInteger.valueOf(serial), new Date(now - DAY), CRLReason.keyCompromise);
		X509CRLHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey));
		return h.getEncoded();
	}
}
