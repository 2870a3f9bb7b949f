/*
 * Extension queries shared by certificates, revocation lists and their entries, with each
 * extension looked up by an object identifier string.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;

public interface X509Extension {

	ObjectIdentifierSet getCriticalExtensionOIDs();
	
	boolean hasUnsupportedCriticalExtension();
	
	ObjectIdentifierSet getNonCriticalExtensionOIDs();
	
	byte[] getExtensionValue(String oid);
	
}
