package com.normerio.hsjpki.pki.asn1;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * DERCoder writes content, then length, then tag: every write is put in front of what was
 * written before, so toByteArray() gives the bytes in wire order.
 */
final class DEREncodeOutputStream extends OutputStream {

	private byte[] buf;
	// the data occupies the last count bytes of buf
	private int count;

	DEREncodeOutputStream(int initialCapacity) {
		buf = new byte[Math.max(initialCapacity, 16)];
	}

	private void ensure(int n) {
		if (count + n > buf.length) {
			int cap = Math.max(buf.length * 2, count + n);
			byte[] nb = new byte[cap];
			System.arraycopy(buf, buf.length - count, nb, cap - count, count);
			buf = nb;
		}
	}

	@Override
	public void write(int b) {
		ensure(1);
		buf[buf.length - ++count] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(len);
		count += len;
		System.arraycopy(b, off, buf, buf.length - count, len);
	}

	int size() {
		return count;
	}

	byte[] toByteArray() {
		return Arrays.copyOfRange(buf, buf.length - count, buf.length);
	}
}
