package com.normerio.hsjpki.pki.x509;

/**
 * 확장 필드를 읽거나 만들 때의 오류.
 */
public class X509ExtensionException extends Exception {

	public X509ExtensionException(String message) {
		super(message);
	}
}
