/*
 * Keeps an ordered Vector of GeneralName entries and converts it to or from a SEQUENCE of their
 * tagged encodings. Insertion order is kept by both toAsn1 and toString.
 */
package com.normerio.hsjpki.pki.asn1;

import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames implements ASN1Structure {

	private Vector names;

	public GeneralNames() {
		names = new Vector();
	}

	public GeneralNames(ASN1 asn1) {
		names = new Vector();
		fromAsn1(asn1);
	}

	public GeneralNames(GeneralName name) {
		names = new Vector();
		names.addElement(name);
	}

	@Override
	public ASN1 toAsn1() {
		Constructed retValue = new SEQUENCE();
		for (int i = 0; i < names.size(); i++) {
			GeneralName curVar = (GeneralName) names.elementAt(i);
			retValue.addComponent2(curVar.toAsn1());
		}

		return retValue;
	}

	@Override
	public void fromAsn1(ASN1 asn1) {
		// A bare context-specific element is taken as a single name. Anything else is read as a
		// sequence of names. Either way, entries are appended to the existing list, so call clear
		// first if the list should be replaced.
		if (asn1.isType(ASN1Type.contextSpecificTag128Type)) {
			GeneralName curVar = new GeneralName(asn1);
			names.addElement(curVar);
		} else {
			for (int i = 0; i < asn1.countComponents2(); i++) {
				ASN1 asn = asn1.getComponentAt2(i);
				GeneralName curVar = new GeneralName(asn);
				names.addElement(curVar);
			}

		}
	}

	public void addName(GeneralName name) {
		names.addElement(name);
	}

	public void clear() {
		names.removeAllElements();
	}

	public Enumeration elements() {
		return names.elements();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			Object curVar = names.elementAt(i);
			sb.append(curVar + "\n");
		}

		// Removes the trailing newline; an empty list gives "".
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
