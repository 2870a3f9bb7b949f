/*
 * Reads the extension value into a CA flag and a path length, -1 for an absent one, and writes
 * them back as a SEQUENCE; each setValue replaces both fields.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.BOOLEAN;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * BasicConstraints ::= SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }
 */
public class BasicConstraints extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.19", "BasicConstraints");

	private boolean ca;
	// -1: no path length constraint
	private int pathLenConstraint = -1;

	public BasicConstraints() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(OID.getName() + " 값은 SEQUENCE여야 합니다.");
		// Reset first so a value lacking a component reads as the default rather than keeping what
		// an earlier call set.
		ca = false;
		pathLenConstraint = -1;
		for (int i = 0; i < value.countComponents(); i++) {
			ASN1 c = value.getComponentAt(i);
			// Components are told apart by type, not position, so their order is not checked;
			// anything other than a BOOLEAN or INTEGER throws.
			if (c.isType(ASN1Type.booleanType))
				ca = ((Boolean) c.getValue()).booleanValue();
			else if (c.isType(ASN1Type.integerType))
				pathLenConstraint = ((java.math.BigInteger) c.getValue()).intValue();
			else
				throw new X509ExtensionException(OID.getName() + ": 알 수 없는 구성요소 " + c.getType());
		}
	}

	@Override
	public ASN1 getValue() {
		SEQUENCE seq = new SEQUENCE();
		// A false cA is left out, as DER omits DEFAULT values: cA true with length 0 gives
		// SEQUENCE { TRUE, 0 }, while false with -1 gives an empty SEQUENCE.
		if (ca)
			seq.addComponent(new BOOLEAN(true));
		if (pathLenConstraint >= 0)
			seq.addComponent(new INTEGER(pathLenConstraint));
		return seq;
	}

	public boolean isCA() {
		return ca;
	}

	/** -1 when absent */
	public int getPathLenConstraint() {
		return pathLenConstraint;
	}

	@Override
	public int hashCode() {
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "BasicConstraints: " + "cA=" + ca + ", pathLen=" + pathLenConstraint;
	}
}
