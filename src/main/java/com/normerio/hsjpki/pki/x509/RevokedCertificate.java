/*
 * Holds one entry of a CRL's revoked-certificate list: a serial number, a revocation time and
 * optional extensions. An entry is built either from a decoded ASN.1 record or from a serial
 * number (or a certificate) and a date. toASN1 writes the fields back in the order the ASN.1
 * constructor reads them, and getEncoded DER-encodes that result. The extension queries delegate
 * to X509Extensions and return null, false or 0 while no extensions are held.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.certificate.CRLException;
import com.normerio.hsjpki.crypto.certificate.X509CRLEntry;
import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ChoiceOfTime;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

/** X.509 v2 취소된 사용자 인증서.
 */
public class RevokedCertificate extends X509CRLEntry {

	private BigInteger serialNumber;
	private ChoiceOfTime revocationDate;
	private X509Extensions extensions;				// optional

	/**
	 * Constructs this certificate revocation information from 
	 * the constructed record that contains RevokedCertificates.
	 * @param asn constructed record to read data from
	 * @throws CRLException if the record cannot be decoded
	 */
	public RevokedCertificate(ASN1 asn) throws CRLException {
		// Decoding failures from either the ASN.1 layer or the extension list are rethrown as
		// CRLException, and only the message is kept.
		try {
			// Component 0 is expected to decode to a BigInteger; any other value type fails the
			// cast, and that failure is not caught here.
			serialNumber = (BigInteger) asn.getComponentAt2(0).getValue();
			revocationDate = new ChoiceOfTime(asn.getComponentAt2(1));
			
			// The extensions are read only when a third component exists; otherwise the field
			// stays null, and every accessor below treats null as having no extensions.
			if (asn.countComponents2() > 2) {
				extensions = new X509Extensions(asn.getComponentAt2(2));
			}
		} catch (ASN1Exception e) {
			throw new CRLException(e.getMessage());
		} catch (X509ExtensionException e) {
			throw new CRLException(e.getMessage());
		}
	}

	/** Constructs CRL entry from certificate
	 * @param caCert the revoked certificate 
	 * @param date date of certificate revocation
	 */
	public RevokedCertificate(X509Certificate caCert, 
					Date date) {
		// Only the certificate's serial number is kept, together with the given date.
		serialNumber = caCert.getSerialNumber();
		revocationDate = new ChoiceOfTime(date);
	}

	/** Constructs CRL entry from the given information 
	 * @param serialNum serial number of the certificate 
	 * @param date date of revocation
	 */
	public RevokedCertificate(BigInteger serialNum, Date date) {
		serialNumber = serialNum;
		revocationDate = new ChoiceOfTime(date);
	}

	// extension..
	public void addExtension(X509BasicExtension ext) throws X509ExtensionException {

		// The extension list is created on the first addition, so an entry built without
		// extensions encodes as just two components.
		if (extensions == null) {
			extensions = new X509Extensions();
		}
		
		extensions.setExtension(ext);
	}

	@Override
	public boolean hasExtensions() {
		return (extensions == null) ? false : extensions.hasExtensions();
	}

	@Override
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public Date getRevocationDate() {
		return revocationDate.getDate();
	}

	public int getExtensionCount() {
		return (extensions==null) ? 0 : extensions.size();
	}

	public Enumeration getExtensionEnumeration() {
		// This returns null rather than an empty enumeration when there are no extensions, so
		// callers must check for null.
		return (extensions==null) ? null : extensions.getExtensions();
	}

	public ASN1 toASN1() throws CRLException {
		try {
			// Builds SEQUENCE { serial INTEGER, revocation time, optional extensions }, the same
			// component order the ASN.1 constructor reads.
			Constructed p6 = new SEQUENCE();
	
			p6.addComponent2(new INTEGER(serialNumber));
			p6.addComponent2(revocationDate.toASN1());
	
			if (extensions != null) {
				p6.addComponent2(extensions.toAsn1());
			}
	
			return p6;
		} catch (X509ExtensionException e) {
			throw new CRLException(e.getMessage());
		}
	}

	public void clearEncodedCache() {
		// X509Extensions keeps no encoding of its own to clear.
	}

	@Override
	public ObjectIdentifierSet getCriticalExtensionOIDs() {
		// Returns null, not an empty set, when the entry has no extensions; the same holds for the
		// non-critical set.
		return (extensions == null) ? null : extensions.getCriticalOids();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return (extensions == null) ? false : extensions.hasUnknownExtensions();
	}

	@Override
	public ObjectIdentifierSet getNonCriticalExtensionOIDs() {
		return (extensions == null) ? null : extensions.getNonCriticalOids();
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return DERCoder.encode(toASN1());
	}

	public String describe(boolean isDetailDisplay) {
		StringBuffer ret = new StringBuffer();
	
		ret.append("폐지된 인증서: ");
		ret.append("일련번호: " + serialNumber + "\n");
		ret.append("폐지시각: " + revocationDate.getDate() + "\n");
		// hasExtensions is false whenever the field is null, so the calls to extensions below are
		// reached only with a non-null list.
		if (hasExtensions()) {
			if (isDetailDisplay) {
				ret.append(extensions);
			} else {
				ret.append("확장필드: " + extensions.size());
			}
		}
	
		return ret.toString();
	}
	
	@Override
	public byte[] getExtensionValue(String oid) {
		// Returns null when there are no extensions; otherwise the lookup by OID string is passed
		// to the extension list.
		if (extensions == null)
			return null;
		else
			return extensions.getExtensionBytes(oid);
	}

	public X509BasicExtension
	getExtension(ObjectID oid) 
	throws X509ExtensionInitException 
	{
		return (extensions == null)
				? null
				: extensions.getExtension(oid);
	}
	/**
	 * returns the short description
	 */
	@Override
	public String toString() {
		return describe(false);
	}

	public boolean hasExtension(ObjectID oid) {
		return (extensions == null) ? false : extensions.hasExtension(oid);
	}

}
