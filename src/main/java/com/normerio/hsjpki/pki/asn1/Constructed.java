/*
 * Holds child elements in a growable array shared by the add, get and set methods. Decoding passes
 * each child TLV to DERCoder.decodeTlv. Encoding passes each child back to DERCoder: in reverse
 * for the prepending stream, and in order on the forward path taken by write(os, true).
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 구성요소를 갖는 ASN.1 객체 (SEQUENCE, SET, 문맥 태그, ...).
 */
public class Constructed extends ASN1 {

	protected ASN1[] content = new ASN1[4];
	protected int componentCount;

	public Constructed() {
		constructed = true;
	}

	public void addComponent(ASN1 component) {
		if (componentCount == content.length) {
			ASN1[] grown = new ASN1[content.length * 2];
			System.arraycopy(content, 0, grown, 0, componentCount);
			content = grown;
		}
		content[componentCount++] = component;
	}

	public void addComponent2(ASN1 component) {
		addComponent(component);
	}

	@Override
	public int countComponents() {
		return componentCount;
	}

	@Override
	public ASN1 getComponentAt(int index) {
		if (index < 0 || index >= componentCount)
			throw new ArrayIndexOutOfBoundsException(index);
		return content[index];
	}

	/**
	 * Reads components until len bytes are used, or up to the end-of-contents octets when len is
	 * -1 (indefinite length).
	 */
	@Override
	protected void decodeContent(InputStream in, int len) throws ASN1Exception, IOException {
		componentCount = 0;
		int[] used = new int[1];
		if (len < 0) {
			DERDecodeInputStream din = (DERDecodeInputStream) in;
			// Indefinite length needs a DERDecodeInputStream so the next octet can be peeked; a
			// zero starts the 00 00 terminator, and a negative value means the stream ended first.
			while (din.peek() != 0) {
				if (din.peek() < 0)
					throw new ASN1Exception("무한 길이 객체의 끝(00 00)이 없습니다.");
				addComponent(DERCoder.decodeTlv(in, used));
			}
			// These two reads consume the end-of-contents octets, so the parent resumes after
			// them.
			in.read();
			in.read();
		} else {
			int rest = len;
			while (rest > 0) {
				addComponent(DERCoder.decodeTlv(in, used));
				// decodeTlv stores each child's full TLV size in used[0], which is subtracted from
				// the remaining length.
				rest -= used[0];
			}
		}
	}

	/**
	 * Components go last to first, because DEREncodeOutputStream puts each write in front.
	 */
	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		for (int i = componentCount - 1; i >= 0; i--) {
			DERCoder.writeEncoded(content[i], out, false);
		}
	}

	@Override
	void write(OutputStream os, boolean forward) throws IOException {
		if (!forward) {
			super.write(os, false);
			return;
		}
		for (int i = 0; i < componentCount; i++) {
			DERCoder.encodeIndefinite(content[i], os, false);
		}
	}

	@Override
	public void setValue(Object value) {
		ASN1[] values = (ASN1[]) value;
		componentCount = 0;
		for (int i = 0; i < values.length; i++)
			addComponent(values[i]);
	}

	@Override
	public Object getValue() {
		ASN1[] values = new ASN1[componentCount];
		System.arraycopy(content, 0, values, 0, componentCount);
		return values;
	}

	@Override
	public Object clone() {
		Constructed copy = (Constructed) super.clone();
		// The array is duplicated so adding components to the copy leaves the original's array
		// alone, but both still share the same child elements.
		copy.content = content.clone();
		return copy;
	}
}
