/*
 * Records the OID, the criticality and the error text of an extension whose value failed to
 * decode. Both setValue and getValue throw an X509ExtensionException reading "<dotted OID>:
 * <message>", so any code that reads or re-encodes the extension meets the error instead of a
 * value.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * Stands for an extension whose value could not be decoded; it has no value of its own.
 */
public class ErrorExtension extends X509BasicExtension {

	private final ObjectID oid;
	private final String message;

	public ErrorExtension(ObjectID oid, boolean critical, String message) {
		this.oid = oid;
		// critical is the field inherited from X509BasicExtension; setting it lets callers still
		// see whether the undecodable extension was marked critical.
		this.critical = critical;
		this.message = message;
	}

	@Override
	public ObjectID getObjectID() {
		return oid;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		throw new X509ExtensionException(oid.getID() + ": " + message);
	}

	@Override
	public ASN1 getValue() throws X509ExtensionException {
		throw new X509ExtensionException(oid.getID() + ": " + message);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return "오류 확장필드 " + oid.getID() + ": " + message;
	}
}
