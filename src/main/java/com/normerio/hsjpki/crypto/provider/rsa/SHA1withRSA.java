package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.provider.md.SHA1;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;

/**
 * SHA를 사용한 RSA전자서명 연산 클래스
 * @see	   RSASignature
 */
public class SHA1withRSA extends RSASignature {

	/**
	 * SHA를 사용한 RSA전자서명 연산 클래스 생성자
	 */
	public SHA1withRSA() {
		// The ID passed here goes into every DigestInfo, so it must name the same hash as digest.
		super(AlgorithmID.shaAlias);
		digest = new SHA1();
	}
}
