/*
 * Identifies a certificate by its issuer name and serial number, the pair PKCS#7 uses to point at
 * a recipient's certificate. An instance can be built from a certificate, from its ASN.1 SEQUENCE
 * or from the two values. It encodes back to SEQUENCE { issuer, INTEGER serial }. It compares with
 * certificates and other instances by issuer equality and numeric serial equality.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.certificate.X509Certificate2;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.Name;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;

public class IssuerAndSerialNumber {
	private Name issuer;
	private BigInteger serialNumber;

	public IssuerAndSerialNumber(X509Certificate2 cert) {
		// The cast requires the certificate's issuer principal to be a Name; any other type throws
		// ClassCastException.
		this.issuer = (Name) cert.getIssuerX500Principal();
		this.serialNumber = cert.getSerialNumber();
	}

	public IssuerAndSerialNumber(ASN1 asn1) {
		this.issuer = new Name(asn1.getComponentAt(0));
		// Expects the issuer at component 0 and the serial INTEGER at component 1, in the same
		// order toASN1 writes them.
		this.serialNumber = (BigInteger) asn1.getComponentAt(1).getValue();
	}

	public IssuerAndSerialNumber(Name issuer, BigInteger serial) {
		this.issuer = issuer;
		this.serialNumber = serial;
	}

	public ASN1 toASN1() {
		Constructed asn1 = new SEQUENCE();
		asn1.addComponent(issuer.toAsn1());
		asn1.addComponent(new INTEGER(serialNumber));

		return asn1;
	}

	public boolean matches(X509Certificate2 cert) {
		// compareTo compares by value, so serials that are numerically equal match.
		return (issuer.equals(cert.getIssuerX500Principal()) && (serialNumber
				.compareTo(cert.getSerialNumber()) == 0));
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IssuerAndSerialNumber) {
			return (issuer.equals(((IssuerAndSerialNumber) obj).issuer) && (serialNumber.compareTo(((IssuerAndSerialNumber) obj).serialNumber) == 0));
		} else {
			return false;
		}
	}

	public Name getIssuer() {
		return issuer;
	}

	@Override
	public String toString() {
		return new StringBuffer().append("\uc77c\ub828\ubc88\ud638: " + serialNumber + "\n")
				.append("\ubc1c\uae09\uc790: " + issuer + "\n").toString();
	}
}
