/*
 * Keeps the KeyUsage BIT STRING as a text of '0' and '1' characters, where the first character is
 * bit 0. It turns that text back into a BitString, into an int mask or into a boolean array.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * KeyUsage ::= BIT STRING; bit n (digitalSignature = 0, ..., decipherOnly = 8) is 1 << n in getUsage().
 */
public class KeyUsage extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.15", "KeyUsage");

	private String bits = "";

	public KeyUsage() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.bitStringType))
			throw new X509ExtensionException(OID.getName() + " 값은 BIT STRING이어야 합니다.");
		bits = ((BitString) value).getBinaryString();
	}

	@Override
	public ASN1 getValue() {
		return new BitString(bits);
	}

	/**
	 * Character i sets bit 1 << i. For "101", bits 0 and 2 are set and the result is 1 | 4 = 5;
	 * the empty default gives 0.
	 */
	public int getUsage() {
		int usage = 0;
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1')
				usage |= 1 << i;
		}
		return usage;
	}

	public boolean[] getBits() {
		// The array always has at least nine entries, one per named usage up to decipherOnly, so
		// callers can index 0 to 8 even for a short text. For "11", the entries past index 1 stay
		// false.
		boolean[] b = new boolean[Math.max(9, bits.length())];
		for (int i = 0; i < bits.length(); i++)
			b[i] = bits.charAt(i) == '1';
		return b;
	}

	@Override
	public int hashCode() {
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "KeyUsage: " + bits;
	}
}
