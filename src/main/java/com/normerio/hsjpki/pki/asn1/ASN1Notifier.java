package com.normerio.hsjpki.pki.asn1;

/**
 * ASN1 객체가 부호화되기 직전에 불린다. 값을 늦게 채우는 데 쓴다.
 */
public interface ASN1Notifier {

	void notifyEvent(ASN1 asn, int id) throws ASN1Exception;
}
