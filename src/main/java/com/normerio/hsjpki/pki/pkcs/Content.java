package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;

/**
 * PKCS#7 내용 유형 (메모리 형): also read from an ASN.1 tree (ContentInfo).
 */
public interface Content extends ContentStream {

	void readFromASN1(ASN1 asn) throws PKCSException;
}
