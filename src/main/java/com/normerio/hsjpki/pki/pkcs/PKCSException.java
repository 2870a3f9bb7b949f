package com.normerio.hsjpki.pki.pkcs;

/**
 * PKCS 문서를 만들거나 해석할 때의 오류.
 */
public class PKCSException extends Exception {

	public PKCSException(String message) {
		super(message);
	}
}
