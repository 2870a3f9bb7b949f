package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * PKCS#7 내용 유형 (스트림 형). ContentInfoStream reads and writes its content through it.
 */
public interface ContentStream {

	ObjectID getContentType();

	String describe(boolean verbose);

	void readFrom(InputStream in) throws PKCSException, IOException;

	ASN1 toASN1() throws PKCSException;
}
