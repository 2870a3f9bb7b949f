package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.crypto.certificate.X509Certificate2;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.exts.AuthorityKeyID;
import com.normerio.hsjpki.pki.x509.exts.BasicConstraints;
import com.normerio.hsjpki.pki.x509.exts.CRLDistributionPoints;
import com.normerio.hsjpki.pki.x509.exts.CRLNumber;
import com.normerio.hsjpki.pki.x509.exts.CertificatePolicies;
import com.normerio.hsjpki.pki.x509.exts.ExtendedKeyUsage;
import com.normerio.hsjpki.pki.x509.exts.IssuerAltName;
import com.normerio.hsjpki.pki.x509.exts.KeyUsage;
import com.normerio.hsjpki.pki.x509.exts.PolicyConstraints;
import com.normerio.hsjpki.pki.x509.exts.PolicyMappings;
import com.normerio.hsjpki.pki.x509.exts.ReasonCode;
import com.normerio.hsjpki.pki.x509.exts.SubjectAltName;
import com.normerio.hsjpki.pki.x509.exts.SubjectKeyID;

import java.util.Enumeration;
import java.util.Vector;

public abstract class ChainVerifier {

	protected ChainVerifier() {}

	/** builds the chain from the entity certificate up to a self-signed certificate,
	 *  taking the issuers from the given certificates. */
	public static X509Certificate[] buildChain(
			X509Certificate entity, X509Certificate[] inCerts) throws CertificateException2 {
		
		X509Certificate[] buf = inCerts.clone();
		Vector certs = new Vector();
		
		certs.addElement(entity);
		
		Enumeration e = certs.elements();
		for (;;) {
			X509Certificate cert = (X509Certificate) e.nextElement();
			Named user = cert.getSubjectX500Principal();
			Named issr = cert.getIssuerX500Principal();
			
			if (user.equals(issr)) // chain 이 앵커까지 연결됨 
				break;
			
			// issr 에 대한 인증서 찾음... 
			int j;
			for (j=0; j<buf.length; j++) {
				if (buf[j] == null)
					continue;
				Named subj = (buf[j]).getSubjectX500Principal();
				if (subj.equals(issr)) {	// found!!!
					certs.addElement(buf[j]);
					buf[j] = null;
					break;
				}
			}
			if (j == inCerts.length) {
				throw new CertificateException2("인증서 체인이 불완전합니다. "
						+ "발급자 " + issr + "에 대한 인증서를 찾을 수 없습니다.");
			}
		}
		
		X509Certificate[] chain = new X509Certificate[certs.size()];
		certs.copyInto(chain);
		return chain;
	}

	protected void checkExtensions(X509Certificate[] inCerts, int i) 
		throws CertificateException2 
	{
		if (!(inCerts[i] instanceof X509Certificate)) {		// skip null entries
			return ;
		}
		
		boolean bcFound = false;
		Enumeration extEnum = inCerts[i].getExtensionOids();	
		if (extEnum == null)	// extension 없음
			extEnum = new Vector().elements();
		while (extEnum.hasMoreElements()) {
			X509BasicExtension ext;
			ext = (X509BasicExtension) extEnum.nextElement();
			ObjectID oid = ext.getObjectID();

			// 이름 제약이 있는 지 여부는 체크하지 않음.
			if (oid.equals(BasicConstraints.OID)) {
				bcFound = true;
				BasicConstraints bc = (BasicConstraints) ext;
				if (bc.isCA()) {
					if (i == 0) {
						throw new CertificateException2("확장필드 오류: 인덱스"
							+ " 0의 인증서가 CA 인증서로 표시되어 있습니다.");
					}
					
					int checkLen = bc.getPathLenConstraint();	// path length
					if (checkLen == -1)		// no check
						continue;
						
					if (checkLen < (i - 1)) {
						throw new CertificateException2("확장필드 오류: 경로"
								+ " 길이(pathLenConstraint)가 잘못 되었습니다.");
					}
				}
				else if (i != 0) {
					throw new CertificateException2(
						"확장필드 오류: 인덱스 " + i + "의 인증서가 "
						+ "CA 인증서가 아닌 것으로 표시되어 있습니다.");
				}
			}
			else if (oid.equals(KeyUsage.OID)) {
				KeyUsage ku = (KeyUsage) ext;
				// 0x20: keyCertSign
				if (i > 0 && (ku.getUsage() & 0x20)==0) {
					throw new CertificateException2("확장필드 오류: 키 용도"
						+ "(keyUsage)에 인증서 서명이 허용되지 않았습니다.");
				}
			}
			else if (
				oid.equals(AuthorityKeyID.OID)
				|| oid.equals(CRLDistributionPoints.OID)
				|| oid.equals(CRLNumber.OID) 	
				|| oid.equals(ExtendedKeyUsage.OID)
				|| oid.equals(IssuerAltName.OID)
				|| oid.equals(PolicyMappings.OID)
				|| oid.equals(ReasonCode.OID)
				|| oid.equals(PolicyConstraints.OID)
				|| oid.equals(SubjectAltName.OID)
				|| oid.equals(SubjectKeyID.OID)
				|| oid.equals(CertificatePolicies.OID)
			)		// accepted -- 구현만 되어 있으면..
				;
			else {
				if (ext.isCritical()) {
					throw new CertificateException2("처리할 수 없는 주요"
						+ "(CRITICAL) 확장필드: " + ext.getObjectID());
				}
			}
		} // while 놈... 
		if (i > 0 && !bcFound && !isTrusted(inCerts[i])) {
			throw new CertificateException2(
				"확장필드 오류: 인덱스 " + i + "의 인증서에 "
				+ "기본 제약(basicConstraints) 확장필드가 없습니다.");
		}
}

	/** chain verification check if the given argument is a trusted certificate. 
	 *  @param cert the certificate to verify
	 *  @return true if the argument is a trusted certificate, false otherwise
	 */ 
	public abstract boolean isTrusted(X509Certificate2 cert);

	/** verifies the given certification path, starting with the end-entity
	 *  certificate, and checks the validity periods.
	 * @param inCerts the certification path to verify
	 * @throws CertificateException2 if the chain cannot be verified
	 * @return true if verification has passed. 
	 */
	public boolean verify(X509Certificate[] inCerts) throws CertificateException2 {
		return verifyChain(inCerts,
					false,	// end entity first
					true	// check dates
				);
	}
		
/*
@param inCerts certification path to verify
@param reverse true if the path ends with the end-entity certificate, false if it starts with it
@param checkDate check if validity period is within range or not
*/
	public boolean verifyChain(X509Certificate[] inCerts, boolean reverse, boolean checkDate) 
			throws CertificateException2 {

		int l = inCerts.length;		 
		if (reverse) {
			X509Certificate[] v = new X509Certificate[l];
			for (int i=0; i<l; i++)
				v[i] = inCerts[l - i - 1];
	
			inCerts = v;
		}
		
		for (int i=0; i<l; i++) {
			try {
				if (i > 0) {
					if (inCerts[i].getSubjectX500Principal().equals(
						inCerts[i-1].getIssuerX500Principal())) {
						inCerts[i-1].verify(
							inCerts[i].getPublicKey());
					} else {
						throw new CertificateException2(
						"인증서 체인이 손상되어 제대로 연결할 수 없습니다.");
					}
				}
		
				// self-signed: verify with its own key
				if (inCerts[i].getSubjectX500Principal().equals(
					inCerts[i].getIssuerX500Principal())) {
						inCerts[i].verify(inCerts[i].getPublicKey());
				}
				
				checkExtensions(inCerts, i);
		
				if (isTrusted(inCerts[i])) {
					return true;
				}
				if (checkDate) {
					inCerts[i].checkValidity();
				}
	
			} catch (Exception e) {
				throw new CertificateException2(
						"인증서 체인 오류 발생!\n" + e.toString());
			}
		} // for
	
		return false;
	}

}
