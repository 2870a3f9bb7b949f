/*
 * Models one GeneralName as a context-specific tag number from 0 to 8 plus a Java value whose
 * class depends on the tag: a KisaName for 0, a String for 1, 2, 6 and 7, a Name for 4 and an
 * ObjectID for 8. The ASN1 constructor reads a decoded tagged element into this pair, and toAsn1
 * rebuilds the element from it. The two switch statements must stay in step whenever a tag's value
 * class changes.
 */
package com.normerio.hsjpki.pki.asn1;

import java.nio.charset.StandardCharsets;

public class GeneralName {

	private static final int UNDEFINED_TAG = -1;
	/**
	 * The tag stays UNDEFINED_TAG (-1) when the (int, Object) constructor gets a tag outside the
	 * range. The value then stays null, and toString prints only "Undefined: ".
	 */
	private int tag = UNDEFINED_TAG;
	private Object value;

	public static final int OTHER_NAME_TAG = 0;
	public static final int RFC822_NAME_TAG = 1;
	public static final int DNS_NAME_TAG = 2;
	public static final int X400_ADDRESS_TAG = 3;
	public static final int DIRECTORY_NAME_TAG = 4;
	public static final int EDI_PARTY_NAME_TAG = 5;
	public static final int URI_TAG = 6;
	public static final int IP_ADDRESS_TAG = 7;
	public static final int REGISTERED_ID_TAG = 8;

	public GeneralName(int tag, Object value) {
		// REGISTERED_ID_TAG + 1 is 9, so tags 0..8 are accepted. Any other tag leaves the object
		// undefined instead of throwing.
		if (0 <= tag && tag < REGISTERED_ID_TAG + 1) {
			this.value = value;
			this.tag = tag;
		}
	}

	public GeneralName(ASN1 asn1) {
		if (asn1.isType(ASN1Type.contextSpecificTag128Type)) {
			tag = asn1.getType().tagNumber;
			switch (tag) {
			case OTHER_NAME_TAG:
				// KisaName receives the whole tagged element rather than its inner value, because
				// KisaName.fromAsn1 reads the ObjectID and the nested [0] from that element
				// itself.
				value = new KisaName(asn1);
				break;
			case RFC822_NAME_TAG:
			case DNS_NAME_TAG:
			case URI_TAG:
				// Uses the platform default charset, which toAsn1 also uses through getBytes(), so
				// a decode followed by an encode gives back the same octets on one JVM.
				value = new String((byte[]) asn1.getValue());
				break;
			case IP_ADDRESS_TAG:
				// ISO-8859-1 maps each octet 0..255 to exactly one char, and toAsn1 reverses the
				// mapping. A 4-octet IPv4 address becomes a 4-char string and comes back
				// unchanged.
				value = new String((byte[]) asn1.getValue(), StandardCharsets.ISO_8859_1);
				break;
			case X400_ADDRESS_TAG:
				value = new String("구현 안됨!");
				break;
			case DIRECTORY_NAME_TAG:
				value = new Name((ASN1) asn1.getValue());
				break;
			case EDI_PARTY_NAME_TAG:
				value = new String("구현 안됨!");
				break;
			case REGISTERED_ID_TAG:
				value = (ObjectID) asn1.getValue();
				break;
			}
		} else {
			// Rejects any element that is not context-specific. sneakyThrow lets the checked
			// ASN1Exception escape even though the constructor declares no exceptions.
			throw sneakyThrow(new ASN1Exception("GeneralName 구조가 없습니다."));
		}

	}

	public int getTag() {
		return tag;
	}

	public ASN1 toAsn1() {
		ASN1 ret;
		boolean isExplicit = true;
		switch (tag) {
		case OTHER_NAME_TAG:
			// Returned as it is, because KisaName.toAsn1 already builds its own [0] wrapper around
			// the ObjectID and the name.
			return ((KisaName) value).toAsn1();
		case RFC822_NAME_TAG:
		case DNS_NAME_TAG:
		case URI_TAG:
			ret = new OctetString(((String) value).getBytes());
			break;
		case IP_ADDRESS_TAG:
			ret = new OctetString(((String) value).getBytes(StandardCharsets.ISO_8859_1));
			break;

		case X400_ADDRESS_TAG:
		case EDI_PARTY_NAME_TAG:
			ret = null;
			isExplicit = false;
			break;
		case DIRECTORY_NAME_TAG:
			ret = ((Name) value).toAsn1();
			isExplicit = false;
			break;
		case REGISTERED_ID_TAG:
			ret = (ObjectID) value;
			isExplicit = false;
			break;
		default:
			ret = null;
			isExplicit = false;
			break;
		}
		// The flag passed to ConSpec is true only for the three string tags and the IP-address
		// tag. For undefined tags, ret is null.
		return new ConSpec(tag, ret, isExplicit);
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuffer retValue = new StringBuffer();
		String tagStr;
		switch (tag) {
		case OTHER_NAME_TAG:
			tagStr = "Other Name: ";
			break;
		case RFC822_NAME_TAG:
			tagStr = "RFC822 Name: ";
			break;
		case DNS_NAME_TAG:
			tagStr = "DNS Name: ";
			break;
		case X400_ADDRESS_TAG:
			tagStr = "X.400 Address: ";
			break;
		case DIRECTORY_NAME_TAG:
			tagStr = "Directory Name: ";
			break;
		case EDI_PARTY_NAME_TAG:
			tagStr = "EDI Party Name: ";
			break;
		case URI_TAG:
			tagStr = "URI: ";
			break;
		case IP_ADDRESS_TAG:
			tagStr = "IP Address: ";
			break;
		case REGISTERED_ID_TAG:
			tagStr = "Registered ID: ";
			break;
		default:
			tagStr = "Undefined: ";
			break;
		}
		retValue.append(tagStr);
		// Skips the value for undefined names, whose value is null.
		if (tag >= 0)
			retValue.append(value.toString());
		return retValue.toString();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
