package com.normerio.hsjpki.pki.asn1;

/**
 * ASN.1 부호화/복호화 오류. The crypto part's exceptions are unchecked as well, so the callers
 * that catch it and those that let it pass both hold.
 */
public class ASN1Exception extends RuntimeException {

	public ASN1Exception() {
		super();
	}

	public ASN1Exception(String message) {
		super(message);
	}
}
