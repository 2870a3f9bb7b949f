package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.util.Vector;

/**
 * A list of byte strings written as a DER SEQUENCE OF OCTET STRING. Strings and numbers go in as
 * their text's bytes.
 */
public class UtilPlainText {

	private final Vector items = new Vector();

	public void add(byte[] item) {
		items.addElement(item);
	}

	public void add(String item) {
		add(item.getBytes());
	}

	public void add(long item) {
		add(String.valueOf(item));
	}

	public void clear() {
		items.removeAllElements();
	}

	public int count() {
		return items.size();
	}

	public byte[] getBytes(int index) {
		return (byte[]) items.elementAt(index);
	}

	public ByteArray get(int index) {
		return new ByteArray(getBytes(index));
	}

	public ByteArray toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < items.size(); i++)
			seq.addComponent(new OctetString(getBytes(i)));
		return new ByteArray(DERCoder.encode(seq));
	}

	/**
	 * @return 0 when read, 1 when the bytes are no DER SEQUENCE, 2 when an item is no OCTET STRING
	 */
	public int fromASN1Object(ByteArray der) {
		ASN1 seq;
		try {
			seq = DERCoder.decode(der.getBuffer());
		} catch (RuntimeException e) {
			return 1;
		}
		if (seq == null || !seq.isType(ASN1Type.sequenceType))
			return 1;
		Vector read = new Vector();
		for (int i = 0; i < seq.countComponents(); i++) {
			ASN1 item = seq.getComponentAt(i);
			if (!item.isType(ASN1Type.octetStringType))
				return 2;
			read.addElement(item.getValue());
		}
		items.removeAllElements();
		items.addAll(read);
		return 0;
	}
}
