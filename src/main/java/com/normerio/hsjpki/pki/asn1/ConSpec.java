package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A context-specific tag [n]. EXPLICIT: a constructed element holding its components. IMPLICIT:
 * the tag replaces the inner element's own tag and the inner element's content is written.
 * Decoded primitive content stays raw bytes until setType() re-reads it as a universal type.
 */
public class ConSpec extends Constructed {

	private boolean implicit;
	private byte[] raw;

	public ConSpec() {
		// each instance has its own type: ASN1Type.create sets the tag number on it
		type = new ASN1Type(0, "CONTEXT-SPECIFIC", 128);
	}

	/** EXPLICIT [tag] holding value. */
	public ConSpec(int tag, ASN1 value) {
		this(tag, value, false);
	}

	/** [tag] holding value, IMPLICIT when implicit is true. */
	public ConSpec(int tag, ASN1 value, boolean implicit) {
		this();
		type.tagNumber = tag;
		this.implicit = implicit;
		if (value != null)
			addComponent(value);
		if (implicit && value != null) {
			constructed = value.isConstructed();
			indefinite = value.isIndefinite();
		}
	}

	/**
	 * Re-reads the IMPLICIT content as universal type t. The tag number stays [n]; getValue()
	 * then gives the element of type t.
	 */
	public void setType(ASN1Type t) throws ASN1Exception {
		ASN1 inner;
		try {
			inner = ASN1Type.create(t);
		} catch (InstantiationException e) {
			throw new ASN1Exception(e.getMessage());
		}
		if (raw != null) {
			try {
				inner.decodeContent(new ByteArrayInputStream(raw), raw.length);
			} catch (IOException e) {
				throw new ASN1Exception(e.getMessage());
			}
		} else if (implicit) {
			return;
		} else {
			for (int i = 0; i < componentCount; i++)
				((Constructed) inner).addComponent(content[i]);
		}
		raw = null;
		componentCount = 0;
		addComponent(inner);
		implicit = true;
		constructed = inner.isConstructed();
	}

	public void setImplicitType(ASN1Type t) throws ASN1Exception {
		setType(t);
	}

	public void setInnerType(ASN1Type t) throws ASN1Exception {
		setType(t);
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws ASN1Exception, IOException {
		if (constructed) {
			super.decodeContent(in, len);
			return;
		}
		raw = new byte[len];
		ArrayUtils.readFully(raw, in);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		if (raw != null) {
			out.write(raw);
		} else if (implicit && componentCount > 0) {
			content[0].write(out, false);
		} else {
			super.encodeContent(out);
		}
	}

	@Override
	void write(OutputStream os, boolean forward) throws IOException {
		if (forward && implicit && raw == null && componentCount > 0) {
			content[0].write(os, true);
			return;
		}
		super.write(os, forward);
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof byte[]) {
			raw = (byte[]) value;
			componentCount = 0;
		} else {
			componentCount = 0;
			addComponent((ASN1) value);
		}
	}

	/**
	 * The first (inner) component, or the raw bytes of undecoded primitive content.
	 */
	@Override
	public Object getValue() {
		if (raw != null)
			return raw;
		return componentCount > 0 ? content[0] : null;
	}

	@Override
	public String toString() {
		return "[" + type.getTagNumber() + "] " + (raw != null ? raw.length + " bytes" : componentCount + " 개의 구성요소");
	}
}
