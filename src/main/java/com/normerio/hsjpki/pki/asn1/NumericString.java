package com.normerio.hsjpki.pki.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NumericString extends ASN1 {

	private String value;

	public NumericString() {
		type = ASN1Type.numericStringType;
	}

	public NumericString(String value) {
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException {
		byte[] buff = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(buff, off, len - off);
			if (n < 0)
				throw new IOException("NumericString이 끝나기 전에 스트림이 끝났습니다.");
			off += n;
		}
		value = new String(buff, "US-ASCII");
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		out.write(value.getBytes("US-ASCII"));
	}

	@Override
	public void setValue(Object obj) {
		value = (String) obj;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return super.toString() + "\"" + value + "\"";
	}
}
