package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.keys.KeyParams;
import com.normerio.hsjpki.crypto.spec.RSAPublicKeySpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.x509.X509PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * RSA 공개키
 * @see    KeyParams
 */
public class RSAPublicKey extends X509PublicKeyInfo implements KeyParams, RSAKey, Serializable {

	/**
	 * Transient: only modulus and publicExponent are serialized, so this structure is set again
	 * only by buildEncoding or decodeDer.
	 */
	private transient ASN1Info keyInfo;

	private BigInteger modulus;
	private BigInteger publicExponent;

	/**
	 * KeyParams 객체로부터 공개키 클래스를 생성한다.
	 * @param keyparams KeyParams 인터페이스를 구현한 객체
	 */
	public RSAPublicKey(KeyParams keyparams) {
		// getSubgroupOrder is read as the public exponent, the same way this class's own
		// getSubgroupOrder returns publicExponent.
		this(keyparams.getModulus(), keyparams.getSubgroupOrder());
	}

	/**
	 * key 스펙으로 RSAPublicKey 객체를 생성한다.
	 * @param keyspec RSAPublicKeySpec 클래스의 객체
	 */
	public RSAPublicKey(RSAPublicKeySpec keyspec) {
		this(keyspec.getModulus(), keyspec.getPublicExponent());
	}

	/**
	 * ASN1 객체로부터 RSAPublicKey 객체를 생성한다.
	 * @param asn1 공개키 정보를 담은 ASN1 객체
	 */
	public RSAPublicKey(ASN1 asn1) throws InvalidKeyException2 {
		super(asn1);
	}

	/**
	 * RSA 공개키 DER 인코드 스트림으로부터 RSAPublicKey 클래스를 생성한다.
	 *
	 * @param inputstream RSA 공개키의 DER 인코딩 스트림
	 */
	public RSAPublicKey(InputStream inputstream) throws InvalidKeyException2, IOException {
		super(inputstream);
	}

	/**
	 * 모듈러스와 공개지수로 공개키 객체를 생성한다.
	 *
	 * @param modulus 모듈러스
	 * @param exponent 공개지수
	 */
	public RSAPublicKey(BigInteger modulus, BigInteger exponent) {
		// Values are stored as given; they are not checked for sign, size or consistency.
		this.modulus = modulus;
		this.publicExponent = exponent;
		buildEncoding();
	}

	/**
	 * RSA 공개키의 DER 바이트스트림으로부터 인스턴스 객체를 생성한다.
	 *
	 * @param asn1EncodedBytes RSA 공개키의 DER 바이트 스트림
	 */
	public RSAPublicKey(byte[] asn1EncodedBytes) throws InvalidKeyException2 {
		super(asn1EncodedBytes);
	}

	// SEQUENCE { modulus, publicExponent } 구조와 알고리즘 ID를 구성한다.
	private void buildEncoding() {
		try {
			// The component order is modulus, then publicExponent, which decodeDer reads back at
			// indexes 0 and 1.
			INTEGER asn1modulus = new INTEGER(modulus);
			INTEGER asn1exponent = new INTEGER(publicExponent);
			Constructed rsaInstance = new SEQUENCE();
			rsaInstance.addComponent(asn1modulus);
			rsaInstance.addComponent(asn1exponent);

			// keyInfo and algorithmID are both set before buildInfo() runs, so it sees the finished key
			// structure.
			this.keyInfo = new ASN1Info(rsaInstance);
			// Cloned so this key holds its own AlgorithmID instead of the shared static one.
			this.algorithmID = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
		} catch(ASN1Exception e) {
			// Wrapped in an unchecked exception so the BigInteger constructor needs no throws
			// clause.
			throw new HsjpkiRuntimeException(e);
		}
		buildInfo();
	}

	/**
	 * 인스턴스를 사용하여 RSA 암호화 연산을 수행한다.
	 *
	 * @param value encryption 또는 decryption되는 입력값
	 */
	@Override
	public BigInteger crypt(BigInteger value){
		// Computes value^e mod n. For example, value 2, e 3 and n 33 give 8. BigInteger.modPow
		// throws ArithmeticException if the modulus is not positive.
		return value.modPow(publicExponent, modulus);
	}

	/**
	 * 공개키 구조의 바이트 값을 반환한다.
	 */
	public byte[] getDerKey(){
		return keyInfo.getEncoded();
	}

	/**
	 * 공개키의 모듈러스 수를 얻는다.
	 *
	 * @return 키의 modulus수를 반환한다.
	 */
	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	/**
	 * 공개 지수를 얻는다.
	 *
	 * @return 키의 공개지수를 반환한다.
	 */
	@Override
	public BigInteger getSubgroupOrder() {
		return publicExponent;
	}

	/**
	 * 공개키의 알고리즘명을 얻는다.
	 *
	 * @return 공개키의 알고리즘명
	 */
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * 두 객체가 동일한지 비교한다.
	 * @param obj this 객체와 비교할 객체
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(!(obj instanceof RSAPublicKey)) {
			return false;
		} else {
			RSAPublicKey rsaPublicKey = (RSAPublicKey)obj;
			// Only the two numbers are compared, not the encoding or algid, so keys built from
			// different sources can be equal.
			return modulus.equals(rsaPublicKey.modulus) && publicExponent.equals(rsaPublicKey.publicExponent);
		}
	}

	/**
	 * 객체의 해시값을 생성한다.
	 * @return 객체 해시값
	 */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal keys always hash alike.
		return modulus.hashCode() ^ publicExponent.hashCode();
	}

	/**
	 * DER 바이트 인코딩으로부터 키 객체를 복원한다.
	 *
	 * @param encoded 키의 DER바이트 값
	 * @exception InvalidKeyException2 키 구조값이 잘못된 경우
	 */
	@Override
	protected void parseKey(byte[] encoded) throws InvalidKeyException2 {
		try {
			// Any parse failure, missing component or non-integer value falls into the catch below
			// and becomes InvalidKeyException2.
			keyInfo = new ASN1Info(encoded);
			modulus = (BigInteger) keyInfo.getComponentAt(0).getValue();
			publicExponent = (BigInteger) keyInfo.getComponentAt(1).getValue();
		} catch(Exception e) {
			throw new InvalidKeyException2("RSA 공개키가 아닙니다(NOT RSA PUBLICKEY): " + e.toString());
		}
	}

	/**
	 * RSA 공개키의 DER 바이트 인코딩을 반환한다.
	 */
	@Override
	protected byte[] encodePublicKey() {
        return keyInfo.getEncoded();
	}

    @Override
    public String getKeyType() {
        return "RSA";
    }

    /**
     * RSA 공개키의 공개지수와 모듈러스를 문자열로 변환한다.
     * @return RSA 공개키의 공개지수와 모듈러스 문자열
     */
    @Override
    public String toString() {
        // Both values print in hex with the exponent first. For example, exponent 65537 prints as
        // 10001.
        return new StringBuffer()
                .append("공개 지수(public exponent) [E]: " + publicExponent.toString(16) + "\n")
                .append("모듈러스(modulus) [N]: " + modulus.toString(16) + "\n")
                .toString();
    }
}
