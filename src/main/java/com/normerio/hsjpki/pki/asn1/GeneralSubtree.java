/*
 * Represents one name-constraints subtree: a base GeneralName plus a minimum and an optional
 * maximum distance. toAsn1 writes a SEQUENCE of the base followed by [0] minimum and [1] maximum,
 * and it includes each of those two only when it differs from its default. fromAsn1 reads the same
 * shape back.
 */
package com.normerio.hsjpki.pki.asn1;

import java.math.BigInteger;

public class GeneralSubtree implements ASN1Structure {

	private GeneralName base;
	private int minimum;
	/**
	 * -1 marks an absent maximum; toAsn1 then omits [1] and toString skips it.
	 */
	private int maximum = -1;

	public GeneralSubtree() {
	}

	public GeneralSubtree(GeneralName name) {
		base = name;
	}

	@Override
	public ASN1 toAsn1() {
		Constructed retValue = new SEQUENCE();
		// base must be set first; the no-arg constructor leaves it null.
		retValue.addComponent2(base.toAsn1());
		ASN1 innerVar;
		// A minimum of 0 is never written, so setting 0 explicitly encodes the same as never
		// setting it.
		if (minimum != 0) {
			innerVar = new INTEGER(minimum);
			retValue.addComponent2(new ConSpec(0, innerVar));
		}
		if (maximum != -1) {
			innerVar = new INTEGER(maximum);
			retValue.addComponent2(new ConSpec(1, innerVar));
		}
		return retValue;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	@Override
	public void fromAsn1(ASN1 asn1) {
		base = new GeneralName(asn1.getComponentAt2(0));
		ConSpec curVar;
		// Every component after the base is cast to ConSpec and dispatched on its tag number;
		// other tags are ignored. BigInteger.intValue keeps only the low 32 bits.
		for (int i = 1; i < asn1.countComponents2(); i++) {
			curVar = (ConSpec) asn1.getComponentAt2(i);
			switch (curVar.getType().tagNumber) {
			case 0:
				minimum = ((BigInteger) ((ASN1) curVar.getValue()).getValue()).intValue();
				break;

			case 1:
				maximum = ((BigInteger) ((ASN1) curVar.getValue()).getValue()).intValue();
				break;
			}
		}

	}

	public int getMaximum() {
		return maximum;
	}

	public GeneralName getBase() {
		return base;
	}

	public int getMinimum() {
		return minimum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("기저 = " + base);
		sb.append(" | 최소 거리 = " + minimum);
		if (maximum != -1)
			sb.append(" | 최대 거리 = " + maximum);
		sb.append("\n");
		// Removes the newline appended just above, so the result has no line break at the end.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
