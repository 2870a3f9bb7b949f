/*
 * Holds a string whose content uses four octets per character. decodeContent keeps only the last
 * octet of each group of four. encodeContent writes each byte of value's platform-default encoding
 * as three zero octets followed by that byte.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ByteArrayUtil;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MSString extends ASN1 {

	private String value;

	protected MSString() {
		super();
		type = ASN1Type.msStringType;
	}

	public MSString(String value) {
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException {
		byte buff[] = new byte[len];
		ArrayUtils.readFully(buff, in);
		// Integer division drops any leftover octets. With len 10, two characters come from
		// buff[3] and buff[7], and the final two octets are ignored.
		int m_len = len / 4;
		byte dec_buff[] = new byte[m_len];
		for (int i = 0; i < m_len; i++)
			dec_buff[i] = buff[i * 4 + 3];

		value = new String(dec_buff);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		byte buff[] = value.getBytes();
		// A new byte[4] starts all zero, and only index 3 is ever written, so the three leading
		// octets of every group stay zero.
		byte tmp_buff[] = new byte[4];
		for (int i = buff.length; i > 0; i--) {
			ByteArrayUtil.clear(tmp_buff);
			tmp_buff[3] = buff[i - 1];
			out.write(tmp_buff);
		}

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
