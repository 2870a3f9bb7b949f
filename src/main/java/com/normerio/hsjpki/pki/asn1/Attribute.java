/*
 * Models an attribute as an ObjectID type with an array of ASN.1 values, encoded as a SEQUENCE of
 * the type and a SET holding the values in array order. fromAsn1 reads the same layout back.
 */
package com.normerio.hsjpki.pki.asn1;

public class Attribute implements ASN1Structure {
	/**
	 * Leaves type and values null until fromAsn1 fills them.
	 */
	public Attribute() {}

	public Attribute(ASN1 value) {
		fromAsn1(value);
	}

	public Attribute(ObjectID type, ASN1[] values) {
		this.type = type;
		this.values = values;
	}

	@Override
	public ASN1 toAsn1() {
		Constructed c = new SEQUENCE();
		c.addComponent2(type);
		SET c2 = new SET();
		for (int i = 0; i < values.length; i++) {
			c2.addComponent2(values[i]);
		}
		c.addComponent2(c2);
		return c;
	}

	@Override
	public void fromAsn1(ASN1 asn) {
		type = (ObjectID)asn.getComponentAt2(0);
		// The second component must be a SET or the cast throws.
		SET c2 = (SET)asn.getComponentAt2(1);
		values = new ASN1[c2.countComponents2()];
		for (int i = 0; i < c2.countComponents2(); i++) {
			values[i] = c2.getComponentAt2(i);
		}
	}

	public ObjectID getType() {
		return type;
	}

	public ASN1[] getValues() {
		return values;
	}

	private ObjectID type;
	private ASN1[] values;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute a = (Attribute)o;
		if (!(this.type.equals(a.type))) {
			return false;
		}
		if (this.values.length != a.values.length) {
			return false;
		}
		// Compared position by position, so the same values in another order are unequal.
		for (int i = 0; i < this.values.length; i++) {
			if (!(this.values[i].equals(a.values[i]))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append(type.getID()).append(" = ");
			for (int i = 0; i < values.length; i++) {
				// Each value is rendered through ASN1Info and appended with no separator.
				buf.append(new ASN1Info(values[i]).toString());
			}
			return buf.toString();
		} catch (ASN1Exception x) {
			throw new RuntimeException(x.toString());
		}
	}
}
