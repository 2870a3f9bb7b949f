/*
 * Implements KCDSA signing and verification over a prime-order subgroup. initSign or initVerify
 * caches p, q, g and the key value, update buffers the whole message, and sign or verify consumes
 * and clears that buffer. Signing draws a nonce k, sets R to the secondaryHash of g^k mod p, and
 * sets S = x(k − E) mod q, where E mixes R with a primaryHash over y's low bits and the message.
 * Verification rebuilds g^k from y, S and E and compares its primaryHash with R. A subclass
 * supplies both hash objects.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.crypto.InvalidParameterException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.BitString;

import java.math.BigInteger;
import java.security.SecureRandom;

public class KcdsaSignature extends Signature implements KcdsaSigner {
	/**
	 * Created anew by each init call and used for every nonce draw.
	 */
	SecureRandom random;
	private BigInteger keyParam;
	/**
	 * Holds y. initVerify sets it from the public key; sign recomputes it from x as g^(x⁻¹ mod q)
	 * mod p.
	 */
	private BigInteger commitment;
	private BigInteger modulus;
	private BigInteger order;
	private BigInteger generator;
	private BigInteger nonce;
	/**
	 * randomPoint is W = g^k mod p, messageDigest is R, challenge is E = (R xor H) mod q, and
	 * hashedValue is the low part of y that starts H.
	 */
	private BigInteger randomPoint;
	private BigInteger messageDigest;
	private BigInteger signatureS;
	private BigInteger recoveredValue;
	private BigInteger challenge;
	private BigInteger privateValue;
	private BigInteger hashedValue;
	private byte[] message;
	private AlgorithmID algorithmId;
	/**
	 * primaryHash builds H and checks the rebuilt W; secondaryHash derives R from W. Both must be
	 * set before sign or verify runs.
	 */
	protected MessageDigest2 primaryHash;
	protected MessageDigest2 secondaryHash;
	KeyHolder key;
	byte[] digest;
	/**
	 * Bit size of the candidates drawn in regenerateNonce; sign draws order.bitLength() bits
	 * instead.
	 */
	int nonceBits = 160;
	int keySize = 1024;
	int iterations = 5;
	int maxAttempts = 400;
	/**
	 * Number of low bits of y kept as the prefix hashed into H.
	 */
	int truncateBits = 512;
	final static char[] HEX_DIGITS;

	static {
		char[] DIGITS = {
			     '0', '1', '2', '3', '4', '5', '6', '7',
			     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		HEX_DIGITS = DIGITS;
	}

	/**
	 * Per-instance constants for the range checks and the 2^truncateBits modulus.
	 */
	BigInteger zero = new BigInteger("0");
	BigInteger one = new BigInteger("1");
	BigInteger two = new BigInteger("2");
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. Masking before the unsigned
	 * shift keeps negative bytes in range; example: byte -1 gives "ff".
	 */
	public static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xf]);
		}

		return sb.toString();
	}
	private KcdsaSignature() {
		super("KCDSA Signature");
	}
	public KcdsaSignature(AlgorithmID algorithmId) {
		super(algorithmId.getOidNumber() + "/RSA");
		this.algorithmId = algorithmId;
	}
	/**
	 * Drops a leading zero sign byte so R is written as its unsigned magnitude, and otherwise
	 * returns the encoding unchanged. Example: a 160-bit R with its top bit set encodes to 21
	 * bytes and comes back as 20.
	 */
	private byte[] toMagnitudeBytes(BigInteger a) {
		byte[] aBytes = a.toByteArray();
		if (aBytes[0] != 0 || aBytes[1] < -128)
			return aBytes;
		byte[] result = new byte[aBytes.length - 1];
		System.arraycopy(aBytes, 1, result, 0, aBytes.length - 1);
		return result;
	}
	/**
	 * Rejects S = 0, then rebuilds W' = y^S·g^E mod p and accepts only if the primaryHash of its
	 * trimmed bytes equals R. R itself came from secondaryHash over W's untrimmed bytes, so a
	 * round passes only when both routes give the same digest.
	 */
	private boolean checkSignature() {
		if (signatureS.compareTo(zero) == 0)
			return false;
		BigInteger recovered = commitment.modPow(signatureS, modulus)
		     .multiply(generator.modPow(challenge, modulus))
		     .mod(modulus);
		BigInteger recoveredDigest = new BigInteger(
		     1,
		     primaryHash.digest(trimLeadingZero(recovered
		          .toByteArray())));
		if (messageDigest.compareTo(recoveredDigest) == 0)
			return true;
		else
			return false;
	}
	/**
	 * Removes the single zero byte that toByteArray prepends to a positive value whose top bit is
	 * set; example: 00 80 becomes 80.
	 */
	private static byte[] trimLeadingZero(byte[] a) {
		if (a[0] == 0) {
			byte[] result = new byte[a.length - 1];
			System.arraycopy(a, 1, result, 0, result.length);
			return result;
		}
		return a;
	}
	/**
	 * Parameters are not supported; this and the other unsupported overrides below always throw
	 * InvalidParameterException.
	 */
	@Override
	protected Object getParameter(String param) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	@Override
	public void initSign(PrivateKey2 key) {
		this.random = new SecureRandom();
		this.message = null;
		this.key = (KcdsaPrivateKey)key;
		privateValue = ((KcdsaPrivateKey)this.key).getPrivateValue();
		modulus = this.key.getParams().getPrime();
		order = this.key.getParams().getSubgroupOrder();
		generator = this.key.getParams().getGenerator();
		keySize = modulus.bitLength();
	}
	@Override
	protected void setParameter(String param, Object value) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	@Override
	public void initMode(boolean mode, Object random) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	@Override
	public boolean verifyRaw(byte[] digest, byte[] keyBytes, BigInteger loops) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	/**
	 * Decodes R from the bit string and S from the integer, then rebuilds H from y's low
	 * truncateBits bits and the buffered message. It accepts only if 0 < S < q and the primaryHash
	 * of y^S·g^E mod p equals R. A malformed encoding becomes SignatureException; once decoding
	 * succeeds, the buffer is cleared before the range check.
	 */
	@Override
	public boolean verify(byte[] asn1signature)
	     throws SignatureException {
		SignatureValue sigValue = null;
		try {
			ASN1Info asn1Info = new ASN1Info(asn1signature);
			sigValue = new SignatureValue(asn1Info);
		} catch (ASN1Exception asn1Exception) {
			asn1Exception.printStackTrace();
			throw new SignatureException("sig error:"
			     + asn1Exception);
		}
		BitString messageDigestValue = sigValue.getRValue();
		messageDigest = new BigInteger(
		     1,
		     (byte[])messageDigestValue.getValue());

		signatureS = (BigInteger)sigValue.getSValue().getValue();

		hashedValue = commitment
		     .mod(two.pow(truncateBits));

		primaryHash.reset();

		primaryHash.update(trimLeadingZero(hashedValue.toByteArray()));

		primaryHash.update(message);
		message = null;
		if (signatureS.compareTo(zero) > 0
		     && signatureS.compareTo(order) < 0) {
			byte[] digest = primaryHash.digest();
			challenge = messageDigest.xor(new BigInteger(1, digest))
			     .mod(order);
			recoveredValue = commitment.modPow(signatureS, modulus)
			     .multiply(generator.modPow(challenge, modulus))
			     .mod(modulus);
			BigInteger hashedRecoveredValue = new BigInteger(1,
				     primaryHash
				          .digest(trimLeadingZero(recoveredValue
				               .toByteArray())));
			if (messageDigest.compareTo(hashedRecoveredValue) == 0)
				return true;
			else
				return false;
		}
		return false;
	}
	/**
	 * Draws nonceBits-bit candidates until one lies in 1..q−1 and is coprime to q, then recomputes
	 * W and R from it.
	 */
	void regenerateNonce() {
		for (int index = 1; true; index++) {
			System.out.println(index);
			nonce = new BigInteger(nonceBits, random);
			if (nonce.compareTo(order) >= 0)
				continue;
			if (nonce.compareTo(zero) == 0)
				continue;
			if (nonce.gcd(order).compareTo(one) != 0)
				continue;
			randomPoint = generator.modPow(nonce, modulus);
			messageDigest = new BigInteger(
			     secondaryHash.digest(randomPoint.toByteArray()));
			return;
		}
	}
	@Override
	public Object[] getSignatureParts(byte[] asn1signature) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	@Override
	public void update(byte in) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}
	@Override
	public void initVerify(PublicKey2 key) {
		// Same caching as initSign, but from a KcdsaPublicKey, and y is stored as the commitment
		// used by verify.
		this.random = new SecureRandom();
		this.message = null;
		this.key = (KcdsaPublicKey)key;
		commitment = ((KcdsaPublicKey)this.key).getY();
		modulus = this.key.getParams().getPrime();
		order = this.key.getParams().getSubgroupOrder();
		generator = this.key.getParams().getGenerator();
		keySize = modulus.bitLength();
	}
	/**
	 * Appends by copying into a new array; the third argument is used as a length, not an end
	 * index. Example: update(buf, 4, 10) appends buf[4] through buf[13].
	 */
	@Override
	public void update(byte[] message, int begin, int end) {
		int prior = this.message == null ? 0 : this.message.length;
		byte[] data = new byte[prior + end];
		if (prior > 0)
			System.arraycopy(this.message, 0, data, 0, prior);
		System.arraycopy(message, begin, data, prior, end);
		this.message = data;
	}
	@Override
	public byte[] sign() throws SignatureException {
		// repeat until the produced signature verifies
		do {
			// Rejection sampling: draws order.bitLength() bits and retries while k ≥ q, so k falls
			// in 0..q−1; each draw succeeds with probability above one half.
			int lengthOfOrder = order.bitLength();
			do
				nonce = new BigInteger(lengthOfOrder, random);
			while (nonce.compareTo(order) >= 0);
			// Derives y as g^(x⁻¹ mod q) mod p, the relation verify relies on. modInverse throws
			// ArithmeticException if x shares a factor with q.
			BigInteger newPrivateValue = privateValue.modInverse(order);
			commitment = generator.modPow(newPrivateValue, modulus);

			randomPoint = generator.modPow(nonce, modulus);
			digest = secondaryHash.digest(randomPoint.toByteArray());
			messageDigest = new BigInteger(1, digest);

			// Keeps the low truncateBits bits of y; with 512, at most 64 bytes reach the hash
			// after trimming.
			hashedValue = commitment
			     .mod(two.pow(truncateBits));

			primaryHash.reset();
			primaryHash.update(trimLeadingZero(hashedValue.toByteArray()));
			primaryHash.update(message);
			try {
				// Any failure while computing E, which hashes the y prefix followed by the
				// buffered message, is rethrown as SignatureException.
				challenge = messageDigest.xor(new BigInteger(1,
				     primaryHash.digest())).mod(order);
			} catch (Exception exception) {
				throw new SignatureException(exception.toString());
			}

			// With g of order q, y^S·g^E = g^(x⁻¹·x(k−E))·g^E = g^k = W, which is what
			// checkSignature and verify recompute.
			signatureS = privateValue.multiply(
			     nonce.subtract(challenge))
			     .mod(order);
			// regenerateNonce leaves S at zero, so checkSignature fails and the whole round
			// repeats with a new k.
			if (signatureS.compareTo(zero) == 0) {
				try {
					regenerateNonce();
				} catch (Exception exception) {
					exception.printStackTrace();
					throw new SignatureException("xxx:" + exception.toString());
				}
			}
		} while (!checkSignature());
		// Clears the buffer so the next signature starts empty; R is encoded as magnitude bytes
		// together with S.
		message = null;
		SignatureValue sigValue = new SignatureValue(toMagnitudeBytes(messageDigest),
		     signatureS);
		try {
			// the encoder declares no ASN1Exception; this keeps the handler below legal
			if (false) {
				throw (ASN1Exception) null;
			}
			return sigValue.toAsn1().getEncoded();
		} catch (ASN1Exception asn1Exception) {
			asn1Exception.printStackTrace();
			throw new SignatureException("KCDSASigatureValue encoding.");
		}
	}
}
