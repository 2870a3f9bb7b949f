/*
 * Wraps the source so a decoder can tell how many bytes it has taken and can inspect the next byte
 * without taking it. A peeked byte waits in a one-byte slot until the next read, which counts it
 * then, so position counts bytes handed out rather than bytes pulled from the source.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read, for DERCoder's consumed-length out-parameter, and can look one byte
 * ahead, for the end-of-contents test of indefinite-length elements.
 */
final class DERDecodeInputStream extends FilterInputStream {

	private int position;
	/**
	 * -2 marks an empty slot; a stored -1 keeps a peeked end of stream.
	 */
	private int peeked = -2;

	DERDecodeInputStream(InputStream in) {
		super(in);
	}

	int getPosition() {
		return position;
	}

	int peek() throws IOException {
		if (peeked == -2)
			peeked = in.read();
		return peeked;
	}

	@Override
	public int read() throws IOException {
		int b;
		if (peeked != -2) {
			b = peeked;
			peeked = -2;
		} else {
			b = in.read();
		}
		if (b >= 0)
			position++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (peeked != -2) {
			int first = read();
			if (first < 0)
				return -1;
			b[off] = (byte) first;
			return 1;
		}
		int n = in.read(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long done = 0;
		while (done < n && read() >= 0)
			done++;
		return done;
	}

	@Override
	public int available() throws IOException {
		return (peeked >= 0 ? 1 : 0) + in.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
