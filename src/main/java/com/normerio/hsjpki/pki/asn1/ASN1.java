package com.normerio.hsjpki.pki.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 모든 ASN.1 객체의 기반 클래스. A primitive keeps its own value; Constructed keeps components.
 */
public abstract class ASN1 implements Cloneable, ASN1Constant {

	protected ASN1Type type;
	protected boolean constructed;
	protected boolean indefinite;

	private ASN1Notifier notifier;
	private int notifierId;

	protected abstract void decodeContent(InputStream in, int len) throws ASN1Exception, IOException;

	protected abstract void encodeContent(OutputStream out) throws IOException;

	public abstract void setValue(Object value);

	public abstract Object getValue();

	public ASN1Type getType() {
		return type;
	}

	/**
	 * ASN1Type.contextSpecificTag128Type (tag class 128, number 128) matches any context-specific
	 * tag; any other type matches by tag number and class.
	 */
	public boolean isType(ASN1Type t) {
		if (t.getTagClass() == 128 && t.getTagNumber() == 128)
			return type.getTagClass() == 128;
		return type.equals(t);
	}

	public boolean isConstructed() {
		return constructed;
	}

	public boolean isIndefinite() {
		return indefinite;
	}

	public void setIndefinite(boolean indefinite) {
		this.indefinite = indefinite;
	}

	public int countComponents() {
		return 0;
	}

	public int countComponents2() {
		return countComponents();
	}

	public ASN1 getComponentAt(int index) {
		return null;
	}

	public ASN1 getComponentAt2(int index) {
		return getComponentAt(index);
	}

	/**
	 * notifier.notifyEvent(this, id) is called each time this object is about to be encoded.
	 */
	public void addNotifier(ASN1Notifier notifier, int id) {
		this.notifier = notifier;
		this.notifierId = id;
	}

	/**
	 * Writes the content. forward == false: a DEREncodeOutputStream that puts each write in front
	 * of the earlier ones (DERCoder.writeEncoded); forward == true: plain wire order
	 * (DERCoder.encodeIndefinite).
	 */
	void write(OutputStream os, boolean forward) throws IOException {
		if (notifier != null) {
			try {
				notifier.notifyEvent(this, notifierId);
			} catch (ASN1Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		encodeContent(os);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() {
		return (type == null ? "ASN.1" : type.getTypeName()) + ": ";
	}
}
