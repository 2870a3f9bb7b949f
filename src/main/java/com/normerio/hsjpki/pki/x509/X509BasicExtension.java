package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * Superclass of all X509 extensions. <BR>
 * A X509 v3 extension needs to be bound by the following constraints <BR>   
 * 1. An object identifier -> getObjectID() <BR>  
 * 2. Value that needs to be encoded if asked to -> getValue() <BR>
 * 
 */
public abstract class X509BasicExtension {
	protected boolean critical = false;

// Methods that MUST be implemented by extensions
	/** returns the Object identifier that uniquely identifies the extension */
	public abstract ObjectID getObjectID();

	/** Sets extension value (asn1 encoded) */
	public abstract void setValue(ASN1 value) throws X509ExtensionException;

	/** Sets criticality */
	public void setCritical(boolean crtc) { critical = crtc; }

	/** Returns string notation of this object */
	public String getOidString() {
		return getObjectID().getOidString();
	}

	/** Returns whether this extension is marked critical, i.e. must not be
	 * ignored if the processor doesn't understand it. 
	 */
	public boolean isCritical() {
		return critical;
	}

	@Override
	public abstract int hashCode();
	/** returns the ASN1 structure that could be encoded 
	 * */
	public abstract ASN1 getValue() throws X509ExtensionException;
}
