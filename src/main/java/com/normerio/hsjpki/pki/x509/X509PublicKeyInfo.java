/*
 * Models an X.509 SubjectPublicKeyInfo, a SEQUENCE of an algorithm identifier and the key in a BIT
 * STRING, whose key format is left to subclasses. Parsing constructors and deserialization build
 * info from an ASN.1 tree, a stream or bytes, then parseInfo reads the AlgorithmID and passes the
 * bit string bytes to parseKey. Subclasses building from key material set algorithmID and call
 * buildInfo, which encodes through encodePublicKey. Encoding, equality, hashing and serialization
 * all read info. fromDer and decodePublicKey pick a KeyFactory2 from the "hsjpki" provider by
 * algorithm name.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.X509EncodedKeySpec;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.KeyFactory2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 인증서의 공개키 정보를 나타낸다.
 */
public abstract class X509PublicKeyInfo implements ASN1Structure, Serializable,
		PublicKey2 {

	/**
	 * Set by parseInfo, or by a subclass before it calls buildInfo.
	 */
	protected AlgorithmID algorithmID;

	/**
	 * Cached structure behind getEncoded, toAsn1 and write; it stays null after the no-argument
	 * constructor until buildInfo or fromAsn1 runs.
	 */
	private ASN1Info info;

	protected X509PublicKeyInfo() {
	}

	public X509PublicKeyInfo(ASN1 rootAsn) throws InvalidKeyException2 {
		try {
			info = new ASN1Info(rootAsn);
			parseInfo();
		} catch (ASN1Exception e) {
			// Only ASN.1 errors are wrapped here; errors from parseInfo already arrive as
			// InvalidKeyException2.
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		}
	}

	public X509PublicKeyInfo(InputStream source) throws InvalidKeyException2,
			IOException {
		try {
			info = new ASN1Info(source);
			parseInfo();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		}
	}

	public X509PublicKeyInfo(byte[] source) throws InvalidKeyException2 {
		try {
			info = new ASN1Info(source);
			parseInfo();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		}
	}

	/**
	 * DER 형식의 데이터에서 공개키 정보를 추출한다.
	 */
	public static PublicKey2 fromDer(byte[] der) throws InvalidKeyException2 {
		try {
			// The key comes from the provider's factory, so its class is picked by algorithm
			// rather than by the caller.
			return decodePublicKey(DERCoder.decode(der));
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\ub97c \ud30c\uc2f1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		}
	}

	/**
	 * Reads back exactly the DER that writeObject wrote and reparses it, so the key fields are
	 * rebuilt instead of deserialized.
	 */
	private void readObject(ObjectInputStream in) throws IOException {

		try {
			info = new ASN1Info(in);
			parseInfo();
		} catch (ASN1Exception e) {
			throw new IOException(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\ub97c \ubcf5\uad6c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		} catch (InvalidKeyException2 e) {
			throw new IOException(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\ub97c \ubcf5\uad6c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes only the encoded bytes, with no default field data, to match readObject.
		out.write(getEncoded());
	}

	/**
	 * Any exception, including a failed cast of the second component to byte[], is printed and
	 * reported as InvalidKeyException2.
	 */
	private void parseInfo() throws InvalidKeyException2 {
		try {
			algorithmID = new AlgorithmID(info.getComponentAt(0));
			byte[] key = (byte[]) info.getComponentAt(1).getValue();
			parseKey(key);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: "
							+ e.toString());
		}
	}

	public static PublicKey2 decodePublicKey(ASN1 rootAsn)
			throws InvalidKeyException2 {

		AlgorithmID algorithmID = null;

		try {
			// The whole structure is re-encoded and handed to the factory as the key spec.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(DERCoder
					.encode(rootAsn));

			algorithmID = new AlgorithmID(rootAsn.getComponentAt2(0));
			KeyFactory2 keyFactory = KeyFactory2.getInstance(algorithmID
					.getAlgorithmName(), "hsjpki");

			return keyFactory.generatePublic(keySpec);

		} catch (AlgorithmNotFoundException e) {
			// algorithmID is already assigned here, because the factory lookup that throws this
			// runs after it.
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc54c\uace0\ub9ac\uc998 "
							+ algorithmID.getOidNumber()
							+ "\uc774 \uad6c\ud604\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
		} catch (ProviderNotFoundException e) {
			throw new InvalidKeyException2(
					"hsjpki \uc81c\uacf5\uc790\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\ub97c \ud30c\uc2f1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2(
					"\uacf5\uac1c\ud0a4 \uc815\ubcf4\ub97c \ud30c\uc2f1\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		}
	}

	/* ASN1Structure 재정의 */

	public ASN1 toAsn1() {
		// Returns the stored tree, not one rebuilt from algorithmID and the key fields.
		return info.getRoot();
	}

	public void fromAsn1(ASN1 rootAsn) {
		try {
			try {
				info = new ASN1Info(rootAsn);
				parseInfo();
			} catch (InvalidKeyException2 e) {
				// Key errors are turned into ASN1Exception so both kinds of failure leave through
				// the same catch below.
				throw new ASN1Exception(e.toString());
			}
		} catch (Throwable t) {
			// the interface method declares no checked exception, so ASN1Exception is passed on unchecked
			throw sneakyThrow(t);
		}
	}

	public void write(OutputStream out) throws IOException {
		info.write(out);
	}

	/**
	 * Hashes only the subclass key bytes from encodePublicKey, not the full SubjectPublicKeyInfo
	 * encoding.
	 */
	public byte[] computeMd5() {

		MessageDigest2 digest = null;

		try {
			digest = MessageDigest2.getInstance("MD5", "hsjpki");
		} catch (AlgorithmNotFoundException e) {
			throw new RuntimeException(
					"MD5 \uc54c\uace0\ub9ac\uc998\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		} catch (ProviderNotFoundException e) {
			throw new RuntimeException(
					"hsjpki \uc81c\uacf5\uc790\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		}

		digest.update(encodePublicKey());
		return digest.digest();
	}

	/**
	 * @return 공개키 유형을 반환함.
	 */
	public abstract String getKeyType();

	@Override
	public boolean equals(Object o) {
		// Matches any PublicKey2 whose encoding is byte-for-byte the same, whatever its class.
		if (!(o instanceof PublicKey2))
			return false;
		return ByteArrayUtil.isEqual(getEncoded(), ((PublicKey2) o)
				.getEncoded());
	}

	@Override
	public int hashCode() {
		// Hashes the same bytes that equals compares, so equal instances of this class hash alike.
		return Arrays.hashCode(getEncoded());
	}

	public byte[] getEncoded() {
		return info.getEncoded();
	}

	public String getFormat() {
		return "X.509";
	}

	protected abstract void parseKey(byte[] key) throws InvalidKeyException2;

	protected abstract byte[] encodePublicKey();

	public String toString() {

		// Reads algorithmID, so it needs a parsed or built instance.
		return "현재 공개키 정보는 "

		+ (algorithmID.getOidNumber().equals(AlgorithmID.rsaEncryption
				.getOidNumber()) ? "RSA \uacf5\uac1c\ud0a4\ub97c \ud3ec\ud568\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4."
				: algorithmID.getOidNumber() + " 키를 포함하고 있습니다.");
	}

	/**
	 * Replaces info so that getEncoded and toAsn1 reflect the current algorithmID and key. A
	 * subclass must call it after setting both.
	 */
	protected void buildInfo() {
		try {
			Constructed root = new SEQUENCE();
			root.addComponent2(algorithmID.toAsn1());
			root.addComponent2(new BitString(encodePublicKey()));
			info = new ASN1Info(root);
		} catch (ASN1Exception e) {
			throw new HsjpkiRuntimeException("ASN1Exception 발생!");
		}
	}

	/**
	 * The unchecked cast to T lets any Throwable leave without a throws clause. The
	 * RuntimeException return type lets callers write "throw sneakyThrow(t)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
