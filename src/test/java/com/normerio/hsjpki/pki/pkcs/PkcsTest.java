/*
 * Round-trips each PKCS structure the library writes, and also runs it through Bouncy Castle's
 * verifier where that library reads the format. This covers password-encrypted PKCS #8 keys; PKCS
 * #7 signed, enveloped, encrypted and digested data in both in-memory and stream forms; and PKCS
 * #10 requests. All tests share one self-signed RSA certificate and its private key, set up once.
 * The KCDSA test builds its own domain parameters and still names the shared certificate as
 * signer. The stream forms read content from an InputStream, so the content must be consumed
 * before any value that follows it in the encoding.
 */
package com.normerio.hsjpki.pki.pkcs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaParameters;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.crypto.provider.wrappers.KcdsaPrivateKeyWrapper;
import com.normerio.hsjpki.crypto.provider.wrappers.KcdsaPublicKeyWrapper;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.pki.PkiFixtures;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.SET;
import com.normerio.hsjpki.pki.x509.X509Certificate;
import com.normerio.hsjpki.toolkit.HSJProvider;

/** PKCS #8, #7 and #10 through the library, cross-checked with the JDK and Bouncy Castle where they read the format */
public class PkcsTest {

	static final String DN = "CN=Signer,O=Security,C=KR";
	static final byte[] CONTENT = "PKCS#7 content".getBytes();
	/**
	 * Set once in make() and shared by all tests: the JDK pair, its self-signed certificate as DER
	 * and in parsed form, and the private key parsed from the JDK's PKCS #8 bytes.
	 */
	static KeyPair keys;
	static byte[] certDer;
	static X509Certificate cert;
	static PrivateKey2 key;

	@BeforeClass
	public static void make() throws Exception {
		HSJProvider.installProvider("hsjpki");
		keys = PkiFixtures.rsa(2048);
		// Issuer and subject share one DN and the certificate is signed with its own key; its
		// serial is 42 and it is not a CA.
		certDer = PkiFixtures.cert(DN, keys, DN, keys.getPrivate(), 42, false);
		cert = new X509Certificate(certDer);
		key = PrivateKeyInfo.fromBytes(keys.getPrivate().getEncoded());
	}

	@Test
	public void privateKeyInfoPlainAndPasswordEncrypted() throws Exception {
		// Re-encoding the parsed key must reproduce the JDK's PKCS #8 bytes exactly.
		assertArrayEquals(keys.getPrivate().getEncoded(), key.getEncoded());

		EncPrivateKeyInfo enc = new EncPrivateKeyInfo(key);
		enc.encrypt("secret".toCharArray(), AlgorithmID.pbes2, new SecureRandom());
		byte[] encDer = enc.getEncoded();
		// Only the DER and the password are given to decrypt, so the PBES2 parameters must travel
		// inside the encoding.
		PrivateKey2 back = new EncPrivateKeyInfo(encDer).decrypt("secret".toCharArray());
		assertArrayEquals(key.getEncoded(), back.getEncoded());
		try {
			// A wrong password only has to fail with some RuntimeException; the test does not pin
			// the exact type.
			new EncPrivateKeyInfo(encDer).decrypt("wrong".toCharArray());
			fail();
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Builds a SignedData over CONTENT with one certificate and one SHA-1 RSA signer; mode
	 * controls how the content is carried, and the result is wrapped in a ContentInfo.
	 */
	static byte[] signedRsa(int mode) throws Exception {
		SignedData sd = new SignedData(CONTENT, mode);
		sd.setCertificates(new X509Certificate[] { cert });
		sd.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha, key));
		return new ContentInfo(sd).getEncoded();
	}

	@Test
	public void signedDataRsaSignAndVerify() throws Exception {
		byte[] der = signedRsa(SignedData.ATTACHED);
		// Bouncy Castle reads and verifies it (SHA-1 signer, as the SignerInfo declares)
		SignerInformation bcSigner = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
		assertTrue(bcSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(keys.getPublic())));

		SignedData back = (SignedData) new ContentInfo(new ByteArrayInputStream(der)).getContent();
		assertArrayEquals(CONTENT, back.getContent2());
		// Index 0 selects the first and only signer; a key from a fresh, unrelated pair must make
		// verification throw.
		back.verifySignature(cert.getPublicKey(), 0);
		assertEquals(cert, back.getSignerCertificate(0));
		try {
			back.verifySignature(PkiFixtures.publicKeyOf(PkiFixtures.rsa(2048)), 0);
			fail();
		} catch (Exception expected) {
		}

		// the stream form reads the content first, then the signers
		ContentInfoStream ci = new ContentInfoStream(new ByteArrayInputStream(der));
		SignedDataStream stream = (SignedDataStream) ci.getContent();
		assertArrayEquals(CONTENT, readAll(stream.getContent()));
		stream.verifySignature(cert.getPublicKey(), 0);
	}

	@Test
	public void signedDataKcdsaSignsAttributesThatVerify() throws Exception {
		SecureRandom rnd = new SecureRandom();
		BigInteger q = BigInteger.probablePrime(160, rnd), p, k;
		do {
			// k has bit 863 set, so kq falls between 2^1022 and 2^1024 and p = 2kq + 1 comes out
			// near 1024 bits; the loop draws a new k until p is probably prime.
			k = new BigInteger(1024 - 160, rnd).setBit(1023 - 160);
			p = k.multiply(q).shiftLeft(1).add(BigInteger.ONE);
		} while (!p.isProbablePrime(40));
		// Since p - 1 = 2kq, g^q = 2^(2kq) = 2^(p-1) = 1 mod p, so g has order q unless g is 1.
		BigInteger g = BigInteger.valueOf(2).modPow(k.shiftLeft(1), p);
		KcdsaParameters params = new KcdsaParameters(p, q, g);
		// Setting bit 158 of a 159-bit number makes x exactly 159 bits, so it is non-zero and
		// below the 160-bit q, and its inverse mod q exists.
		BigInteger x = new BigInteger(159, rnd).setBit(158);
		BigInteger y = g.modPow(x.modInverse(q), p);

		SignedData sd = new SignedData(CONTENT, SignedData.ATTACHED);
		sd.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha,
				new KcdsaPrivateKeyWrapper(x, params)));
		// The bare SignedData encoding is parsed back directly, without a ContentInfo wrapper.
		byte[] der = sd.encode();

		SignerInfo signer = new SignedData(new ByteArrayInputStream(der)).getSignerInfos()[0];
		// The SignerInfo records the KCDSA algorithm identifier for a KCDSA key, although only
		// SHA-1 was named.
		assertEquals(AlgorithmID.kcdsaAlgorithm, signer.getSignatureAlgorithm());
		Signature verifier = Signature.getInstance("SHA-1/KCDSA", "hsjpki");
		verifier.initVerify(new KcdsaPublicKeyWrapper(y, params));
		// The signature covers the DER of the authenticated attributes encoded as a SET, so the
		// verifier is fed that same encoding, not the content.
		verifier.update(DERCoder.encode(new SET(signer.getAuthenticatedAttributes())));
		assertTrue(verifier.verify(signer.getEncryptedDigest()));
	}

	@Test
	public void envelopedDataEncryptAndDecrypt() throws Exception {
		EnvelopedData env = new EnvelopedData(CONTENT, AlgorithmID.seedCbc);
		// The content-encryption key is sent to the certificate's RSA key; decryption below uses
		// the matching private key.
		env.addRecipient(new RecipientInfo(cert, AlgorithmID.rsaEncryption));
		byte[] der = new ContentInfo(env).getEncoded();

		EnvelopedData back = (EnvelopedData) new ContentInfo(new ByteArrayInputStream(der)).getContent();
		// Before decryptWithRecipient, getEncryptedContent returns ciphertext; after it, the same
		// call returns the plaintext.
		assertFalse(java.util.Arrays.equals(CONTENT, back.getEncryptedContent()));
		back.decryptWithRecipient(key, 0);
		assertArrayEquals(CONTENT, back.getEncryptedContent());

		// The stream form is fed the bare EnvelopedData encoding, without a ContentInfo.
		EnvelopedDataStream stream = new EnvelopedDataStream(new ByteArrayInputStream(env.getEncoded()));
		stream.decryptWithRecipient(key, 0);
		assertArrayEquals(CONTENT, readAll(stream.getContentStream()));
	}

	@Test
	public void encryptedAndDigestedData() throws Exception {
		RawSecretKey seedKey = new RawSecretKey(new byte[16], "SEED");
		EncryptedContentInfo eci = new EncryptedContentInfo(com.normerio.hsjpki.pki.asn1.ObjectID.data, CONTENT);
		eci.setupCipher(AlgorithmID.seedCbc, seedKey, new IvParameterSpec(new byte[16]));
		byte[] der = new ContentInfo(new EncryptedData(eci)).getEncoded();

		ContentInfo ci = new ContentInfo(new ByteArrayInputStream(der));
		assertEquals(com.normerio.hsjpki.pki.asn1.ObjectID.encryptedData, ci.getContentType());
		EncryptedContentInfo back = (EncryptedContentInfo) ((EncryptedData) ci.getContent()).getContentInfo();
		// The IV is read from the parameters in the encoding, so only the key is supplied on this
		// side.
		back.initCipherFromParams(seedKey);
		assertArrayEquals(CONTENT, back.getContent());
		EncryptedDataStream stream = (EncryptedDataStream) new ContentInfoStream(new ByteArrayInputStream(der)).getContent();
		EncryptedContentInfoStream streamInfo = (EncryptedContentInfoStream) stream.getContentInfo();
		streamInfo.initCipherFromParams(seedKey);
		assertArrayEquals(CONTENT, readAll(streamInfo.openStream()));

		byte[] digest = MessageDigest2.getInstance("SHA", "hsjpki").digest(CONTENT);
		// The digest is computed here and passed in, and the parsed copy must return it unchanged.
		DigestedData dd = new DigestedData(new Data(CONTENT), AlgorithmID.sha, digest);
		DigestedData parsed = new DigestedData(new ByteArrayInputStream(dd.getEncoded()));
		assertArrayEquals(digest, parsed.getDigest());
		assertEquals(AlgorithmID.sha, parsed.getAlgorithm());
		// the stream form gives the digest that follows the content once the content is read
		DigestedDataStream ds = new DigestedDataStream(new ByteArrayInputStream(dd.getEncoded()));
		assertArrayEquals(CONTENT, readAll(((DataStream) ((ContentInfoStream) ds.getContentInfo()).getContent()).getInputStream()));
		assertArrayEquals(digest, ds.getDigest());
	}

	@Test
	public void pkcs10RequestSignAndVerify() throws Exception {
		com.normerio.hsjpki.pki.asn1.Name subject = (com.normerio.hsjpki.pki.asn1.Name) cert.getSubjectX500Principal();
		PKCS10CertRequest req = new PKCS10CertRequest(cert.getPublicKey(), subject);
		req.sign(AlgorithmID.sha256WithRsa, key);
		// Bouncy Castle must accept the signature under the JDK public key.
		byte[] der = req.getEncoded();
		assertTrue(new PKCS10CertificationRequest(der)
				.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));

		PKCS10CertRequest back = new PKCS10CertRequest(der);
		assertTrue(back.verify());
		// The signature value ends the encoding, so flipping the low bit of the last byte alters
		// it; a false result and a SignatureException both count as rejection.
		der[der.length - 1] ^= 1;
		try {
			assertFalse(new PKCS10CertRequest(der).verify());
		} catch (com.normerio.hsjpki.crypto.SignatureException expected) {
		}
	}

	/**
	 * Copies the stream into a byte array until read reports no more bytes.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
