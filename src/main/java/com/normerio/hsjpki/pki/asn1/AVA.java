/*
 * Holds one attribute type and value pair, read from and written to a SEQUENCE of an ObjectID and
 * a value. fromAsn1 records which of six string or octet types the value came in as, so toAsn1
 * writes it back with that same type. Otherwise toAsn1 uses the per-OID table, and failing that
 * picks PrintableString or UTF8String from the text itself. toString, hashCode and format share
 * one text form.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.util.Hashtable;

public class AVA implements ASN1Structure {
	/**
	 * Fixed value types for OIDs whose values are not plain text; consulted only while valueKind
	 * is still -1.
	 */
	private static Hashtable typeByOid = new Hashtable();

	static {
		typeByOid.put(ObjectID.emailAddress, ASN1Type.ia5StringType);
		typeByOid.put(ObjectID.uniqueIdentifier, ASN1Type.bitStringType);
	}

	/**
	 * Stays -1 unless fromAsn1 sees one of the six recognised value types; 0 to 5 follow the order
	 * of the switch in toAsn1, and a kind set there wins over the per-OID table.
	 */
	private int valueKind = -1;
	private boolean valueIsUtf8 = false;
	private ObjectID oid;
	private Object value;

	public AVA(ASN1 val) {
		fromAsn1(val);
	}

	public AVA(ObjectID id, Object v) {
		oid = id;
		value = v;
	}

	@Override
	public ASN1 toAsn1() {
		Constructed asn = new SEQUENCE();
		asn.addComponent2(oid);
		try {
			ASN1Type valueType = (ASN1Type) typeByOid.get(oid);
			if (valueKind > -1) {
				switch (valueKind) {
				case 0:
					valueType = ASN1Type.printableStringType;
					break;
				case 1:
					valueType = ASN1Type.ia5StringType;
					break;
				case 2:
					valueType = ASN1Type.t61StringType;
					break;
				case 3:
					valueType = ASN1Type.visibleStringType;
					break;
				case 4:
					valueType = ASN1Type.utf8StringType;
					break;
				case 5:
					valueType = ASN1Type.octetStringType;
					break;
				}
			} else {
				if (valueType == null) {
					if (valueKind == -1) {
						// Scans the default-charset bytes until one has its top bit set, so
						// ASCII-only text stays PrintableString. An empty string has no r[0], and
						// that exception is rethrown as HsjpkiRuntimeException by the catch below,
						// as is the cast failure for a non-String value.
						byte[] r = ((String) value).getBytes();
						int count = 0;
						do {
							if ((r[count] & 0x80) == 0x80) {
								valueIsUtf8 = true;
							} else {
								valueIsUtf8 = false;
							}
						} while (!(valueIsUtf8 || (++count) >= r.length));
						if (!valueIsUtf8) {
							valueType = ASN1Type.printableStringType;
						} else {
							valueType = ASN1Type.utf8StringType;
							char[] cd = ((String) value).toCharArray();
							// Three bytes per char is enough because a surrogate pair spends two
							// chars on its four bytes. For example é (U+00E9) becomes C3 A9 and
							// U+AC00 becomes EA B0 80.
							byte[] store = new byte[cd.length * 3];
							byte[] store2 = null;
							int sc = 0, storeCount = 0;
							while (storeCount < cd.length) {
								char c = cd[storeCount];
								if (c < 0x80) {
									store[sc++] = (byte) c;
								} else if (c < 0x800) {
									store[sc] = (byte) (0xc0 | ((c >> 6) & 0x1f));
									store[sc + 1] = (byte) (0x80 | ((c) & 0x3f));
									sc = sc + 2;
								} else if (Character.isHighSurrogate(c) && storeCount + 1 < cd.length
										&& Character.isLowSurrogate(cd[storeCount + 1])) {
									int cp = Character.toCodePoint(c, cd[storeCount + 1]);
									store[sc] = (byte) (0xf0 | ((cp >> 18) & 0x07));
									store[sc + 1] = (byte) (0x80 | ((cp >> 12) & 0x3f));
									store[sc + 2] = (byte) (0x80 | ((cp >> 6) & 0x3f));
									store[sc + 3] = (byte) (0x80 | ((cp) & 0x3f));
									sc = sc + 4;
									storeCount++;
								} else {
									store[sc] = (byte) (0xe0 | ((c >> 12) & 0x0f));
									store[sc + 1] = (byte) (0x80 | ((c >> 6) & 0x3f));
									store[sc + 2] = (byte) (0x80 | ((c) & 0x3f));
									sc = sc + 3;
								}
								storeCount++;
							}
							store2 = new byte[sc];
							System.arraycopy(store, 0, store2, 0, sc);
							// value is replaced by the text decoded from these bytes, which for
							// input without unpaired surrogates equals the original string.
							value = new String(store2, "UTF8");
						}
					}

				}
			}

			ASN1 v = ASN1Type.createWithValue(valueType, value);
			asn.addComponent2(v);
		} catch (Exception e) {
			throw new HsjpkiRuntimeException(e);
		}
		return asn;
	}

	@Override
	public void fromAsn1(ASN1 val) {
		// Component 0 must be an ObjectID or the cast fails; a value of any type outside the six
		// below leaves valueKind at -1.
		oid = (ObjectID) val.getComponentAt2(0);
		ASN1 v = val.getComponentAt2(1);
		if (v.isType(ASN1Type.printableStringType)) {
			valueKind = 0;
		} else if (v.isType(ASN1Type.ia5StringType)) {
			valueKind = 1;
		} else if (v.isType(ASN1Type.t61StringType)) {
			valueKind = 2;
		} else if (v.isType(ASN1Type.visibleStringType)) {
			valueKind = 3;
		} else if (v.isType(ASN1Type.utf8StringType)) {
			valueKind = 4;
		} else if (v.isType(ASN1Type.octetStringType)) {
			valueKind = 5;
		}
		// A uniqueIdentifier that is not a PrintableString has its bytes DER-decoded. If decoding
		// fails here or for virtualId, the value is kept as read.
		if (oid.equals(ObjectID.uniqueIdentifier)&& !v.isType(ASN1Type.printableStringType)) {
			try {
				value = DERCoder.decode((byte[]) v.getValue()).getValue();
			} catch (Exception e) {
				value = v.getValue();
			}
		} else if (oid.equals(ObjectID.virtualId)) {
			try {
				value = new VirtualID(v);
			} catch (Exception e) {
				value = v.getValue();
			}
		} else {
			value = v.getValue();
		}
	}

	public ObjectID getOid() {
		return this.oid;
	}

	public Object getValue() {
		return this.value;
	}

	public String format(boolean longOid) {
		StringBuilder sb = new StringBuilder();
		// longOid chooses the dotted OID number over the short name left of '='; toString, and so
		// hashCode, use the short form.
		sb.append(longOid ? oid.getID() : oid.getShortName()).append("=").append(value);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AVA)) {
			return false;
		}
		AVA other = (AVA) o;
		if (!(this.oid.equals(other.oid))) {
			return false;
		}
		return ((this.value.equals(other.value)));
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return format(false);
	}

}
