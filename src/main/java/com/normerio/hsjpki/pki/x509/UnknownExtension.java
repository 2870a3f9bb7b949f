/*
 * Carries the OID and raw ASN.1 value of an extension that has no dedicated class, so it can be
 * kept and displayed without being interpreted.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ObjectID;

/** Extension instance representing undefined extension. <BR>
 */
public class UnknownExtension extends X509BasicExtension {
	private ObjectID objectId;
	private ASN1 value;

	public UnknownExtension(ObjectID id) {
		objectId = id;
	}

	@Override
	public ObjectID getObjectID() {
		return objectId;
	}

	@Override
	public void setValue(ASN1 top) { value = top; }
	
	@Override
	public String getOidString() {
		return objectId.getIdString();
	}

	/** hash code of the object identifier */
	@Override
	public int hashCode() {
		// The hash depends only on the OID, so instances with the same OID hash alike whatever
		// their values.
		return objectId.hashCode();
	}

	@Override
	public ASN1 getValue() { return value; }

	/**
	 * Returns the string description
	 */
	@Override
	public String toString() {
		// setValue must have been called first, because the value is dereferenced here.
		return "알 수 없는 확장필드:     "
			+ objectId + "\n"
			+ value.toString()
			+ "\n";
	}

	
}
