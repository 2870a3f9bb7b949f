package com.normerio.hsjpki.pki.asn1;

/**
 * ASN.1 구조로 바꾸고 ASN.1 구조에서 읽어 들이는 객체.
 */
public interface ASN1Structure {

	ASN1 toAsn1() throws ASN1Exception;

	void fromAsn1(ASN1 asn);
}
