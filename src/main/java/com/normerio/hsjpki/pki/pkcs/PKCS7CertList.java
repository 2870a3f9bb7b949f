/*
 * Wraps a PKCS#7 SignedData used only as a carrier for certificates and CRLs. Every getter and
 * setter delegates to the single SignedData, and every output path wraps it in a fresh ContentInfo
 * before encoding. Java serialization is redirected to write and read that encoding instead of the
 * object fields.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509CRL;
import com.normerio.hsjpki.pki.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/***************************************************************************************************
  인증서와 폐지목록(인증서와 폐지목록이 포함된 PKCS#7 SignedData)
***************************************************************************************************/
public class PKCS7CertList implements Serializable {

	/**
	 * Created empty with inner content type data, or taken from a parsed ContentInfo.
	 */
	private SignedData signedData;

	//************************************************************************
	//생성자
	//************************************************************************
	public PKCS7CertList() { signedData = new SignedData(ObjectID.data); }

	//생성자
	public PKCS7CertList(InputStream source) throws PKCSException, IOException {
    // The parsed content is cast to SignedData, so any other PKCS#7 content type fails with
    // ClassCastException.
    signedData = (SignedData)(new ContentInfo(source)).getContent();
	}


	//************************************************************************
	//객체 스트림 입출력
	//************************************************************************
	//객체 스트림에서 인코딩을 읽어 복원
	private void readEncoded(ObjectInputStream in) throws IOException {
		try {
	    // Reads a full ContentInfo from the object stream, mirroring the bytes writeEncoded
	    // writes.
	    signedData = (SignedData)(new ContentInfo(in)).getContent();
    } catch(PKCSException e) { throw new IOException(e.toString()); }
  }

  //객체 스트림에 인코딩을 기록
  private void writeEncoded(ObjectOutputStream out) throws IOException {
  	// PKCSException is wrapped because serialization hooks may only throw IOException.
  	try {out.write(getEncoded()); }
  	catch(PKCSException e) { throw new IOException(e.toString()); }
	}

	/**
	 * Custom serialization hook: state is restored from the encoded PKCS#7 bytes rather than from
	 * default field data.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { readEncoded(in); }

	private void writeObject(ObjectOutputStream out) throws IOException { writeEncoded(out); }

	//************************************************************************
  //인코딩된 PKCS#7 스트림 기록
	//************************************************************************
	public void writeTo(OutputStream out) throws IOException {
    try {
      // A new ContentInfo is built on each call, so later setCRLs or setCertificates changes are
      // reflected.
      DERCoder.encodeTo((new ContentInfo(signedData)).toASN1(), out);
    } catch(PKCSException e) { throw new IOException(e.toString()); }
	}

	//************************************************************************
	//인증서 폐지목록 목록 설정
	//************************************************************************
	public void setCRLs(X509CRL[] crls) { signedData.setCRLs(crls); }

	//************************************************************************
	//인증서 설정
	//************************************************************************
	public void setCertificates(X509Certificate[] certs) { signedData.setCertificates(certs); }

	//************************************************************************
	//내장형 인증서 폐지목록
	//************************************************************************
	public X509CRL[] getCRLs() { return signedData.getCRLs(); }

	//************************************************************************
	//내장형 인증서
	//************************************************************************
	public X509Certificate[] getCertificates() { return signedData.getCertificates(); }

	//************************************************************************
	//PKCS #7 인코딩 가져오기
	//************************************************************************
	public byte[] getEncoded() throws PKCSException {
     // Re-encodes on every call, with no cached copy.
     return (new ContentInfo(signedData)).toByteArray();
  }

  //************************************************************************
  //문자열표시
	//************************************************************************
  @Override
  public String toString() { return signedData.describe(true); }
}
