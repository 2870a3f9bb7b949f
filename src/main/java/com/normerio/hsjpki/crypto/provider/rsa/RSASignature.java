package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.InvalidParameterException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.security.MessageDigest;

/**
 * RSA전자서명 연산을 위한 추상 클래스
 */
public abstract class RSASignature extends Signature {

	protected MessageDigest2 digest;
	private RSAPrivateKey privateKey;
	private RSAPublicKey publicKey;
	private AlgorithmID algorithmId;

	private RSASignature() {
		super("RSA Signature");
	}

	protected RSASignature(AlgorithmID algid) {
		super(algid.getOidNumber() + "/RSA");
		algorithmId = algid;
	}

	/**
	 * 매개변수를 반환한다.
	 * @param algparam 매개변수 이름
	 * @return 매개변수 객체를 반환한다.
	 */
	@Override
	protected Object getParameter(String algparam) {
		// No algorithm parameters are supported, so every name is rejected.
		throw new InvalidParameterException("부적당한 매개변수입니다.(InvalidParameterException)");
	}

	/**
	 * 개인키로 초기화 한다.
	 * @param privatekey 서명생성에 사용할 개인키
	 * @see RSASignature#getParameter
	 */
	@Override
	public void initSign(PrivateKey2 privatekey) throws InvalidKeyException2 {
		// The key is rebuilt from its encoded bytes, so any PrivateKey2 with an RSA encoding can
		// be used.
		privateKey = new RSAPrivateKey(privatekey.getEncoded(), null);
	}

	/**
	 * 매개변수를 설정한다.
	 * @param algparam 매개변수 이름
	 * @param algparamobj 매개변수 객체
	 */
	@Override
	protected void setParameter(String algparam, Object algparamobj) {
		throw new InvalidParameterException("부적당한 매개변수입니다.(InvalidParameterException)");
	}

	/**
	 * audata의 전자서명을 확인한다.
	 * @param audata 검증할 전자서명값
	 * @return 검증 결과 (true: 성공, false: 검증 실패)
	 * @see RSASignature#update
	 */
	@Override
	public boolean verify(byte[] audata) throws SignatureException {
		// The hash covers every byte given to update before this call.
		byte[] digestvalue = digest.digest();
		Cipher2 cipher;
		byte[] temp;

		try {
			cipher = Cipher2.getInstance("RSA/1/PKCS1Padding", "hsjpki");
			// 2: 복호화 모드
			cipher.init(2, publicKey);
			temp = cipher.doFinal(audata);
		} catch(Exception exception) {
			// A signature that cannot be processed is reported as an exception, not as a false
			// result.
			throw new SignatureException("복호화 오류(DEC ERROR): " + exception.toString());
		}

		byte[] expected;

		try {
			// The expected DigestInfo is rebuilt and compared byte for byte. A different encoding
			// of the same hash therefore fails.
			Constructed digestinfo = new SEQUENCE();
			digestinfo.addComponent(algorithmId.toAsn1());
			digestinfo.addComponent(new OctetString(digestvalue));
			expected = new ASN1Info(digestinfo).getEncoded();
		} catch(Exception e) {
			throw new SignatureException(e.toString());
		}

		// Both content and length must match.
		return MessageDigest.isEqual(expected, temp);
	}

	/**
	 * 전자서명할 메시지를 해시함수의 입력으로 해시값을 생성한다.
	 * @param b 해시 연산을 위한 메시지
	 */
	@Override
	public void update(byte b) {
		digest.update(b);
	}

	/**
	 * 공개키로 초기화한다.
	 * @param publickey 전자서명의 검증에 사용할 개인키의 공개키
	 */
	@Override
	public void initVerify(PublicKey2 publickey) throws InvalidKeyException2 {
		// Decoded from the encoded form, the same way as initSign.
		publicKey = new RSAPublicKey(publickey.getEncoded());
	}

	/**
	 * 전자서명할 메시지를 해시함수의 입력으로 해시값을 생성한다.
	 * @param input 해시연산을 위한 메시지
	 * @param offset 메시지 시작위치(offset)
	 * @param length 메시지의 길이
	 */
	@Override
	public void update(byte[] input, int offset, int length) {
		digest.update(input, offset, length);
	}

	/**
	 * initSign()에 의해 초기화된 키와 sign의 입력 메시지로 서명을 생성한다.
	 * @return 전자서명값
	 */
	@Override
	public byte[] sign() throws SignatureException {
		// digest is set only by subclass constructors, so it is null only for a subclass that did
		// not set one.
		if(digest == null) {
			throw new SignatureException("내부 오류 발생!(Intenal Error)");
		}

		byte[] digestvalue = digest.digest();
		// DigestInfo is SEQUENCE { algorithm ID, OCTET STRING hash }, the same layout verify
		// rebuilds.
		Constructed digestinfo = new SEQUENCE();
		digestinfo.addComponent(algorithmId.toAsn1());
		digestinfo.addComponent(new OctetString(digestvalue));

		try {
			Cipher2 cipher = Cipher2.getInstance("RSA/1/PKCS1Padding", "hsjpki");
			// 1: 암호화 모드
			cipher.init(1, privateKey);
			return cipher.doFinal(new ASN1Info(digestinfo).getEncoded());
		} catch(Exception e) {
			throw new SignatureException("암호화 오류(ENC ERROR): " + e.toString());
		}
	}
}
