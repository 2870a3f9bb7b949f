/*
 * Reports an extension that could not be initialised, keeping its object identifier and
 * criticality along with the reason message.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.pki.asn1.ObjectID;

public class X509ExtensionInitException extends X509ExtensionException
{
	private ObjectID oid;
	private boolean critical;

	public X509ExtensionInitException(ObjectID oid, boolean critical, String reason)
	{
		super(reason);
		this.oid = oid;
		this.critical = critical;
	}
	public boolean isCritical() { return critical; }

	public ObjectID getOid() { return oid; }
}
