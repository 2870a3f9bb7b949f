package com.normerio.hsjpki.pki.asn1;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An ASN.1 tree with its DER bytes. A tree read from bytes or a stream keeps the bytes it was read
 * from, so getEncoded() and getSequenceBytes() give the original bytes that signatures cover.
 */
public class ASN1Info {

	private ASN1 root;
	private byte[] encoded;

	public ASN1Info() {
	}

	public ASN1Info(ASN1 root) throws ASN1Exception {
		this.root = root;
	}

	public ASN1Info(byte[] der) throws ASN1Exception {
		this.root = DERCoder.decode(der);
		this.encoded = der;
	}

	public ASN1Info(InputStream in) throws ASN1Exception, IOException {
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();
		InputStream recorder = new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				int b = in.read();
				if (b >= 0)
					copy.write(b);
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n > 0)
					copy.write(b, off, n);
				return n;
			}
		};
		this.root = DERCoder.decode(recorder);
		this.encoded = copy.toByteArray();
	}

	public ASN1 getRoot() {
		return root;
	}

	public byte[] getEncoded() {
		if (encoded == null)
			encoded = DERCoder.encode(root);
		return encoded;
	}

	public ASN1 getComponentAt(int index) throws ASN1Exception {
		return root.getComponentAt(index);
	}

	public int countComponents() {
		return root.countComponents();
	}

	public void write(OutputStream os) throws IOException {
		os.write(getEncoded());
	}

	/** MD5 of the encoding */
	public byte[] computeMd5() {
		try {
			return MessageDigest.getInstance("MD5").digest(getEncoded());
		} catch (NoSuchAlgorithmException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/**
	 * The DER of the first component (the to-be-signed part), cut from the original bytes.
	 */
	public byte[] getSequenceBytes() throws ASN1Exception {
		byte[] der = getEncoded();
		int inner = headerLength(der, 0);
		int len = contentLength(der, 0);
		if (len >= 0) {
			int innerLen = contentLength(der, inner);
			if (innerLen >= 0) {
				int total = headerLength(der, inner) - inner + innerLen;
				byte[] out = new byte[total];
				System.arraycopy(der, inner, out, 0, total);
				return out;
			}
		}
		return DERCoder.encode(root.getComponentAt(0));
	}

	// tag and length octets of the element at off: returns the offset of its content
	private static int headerLength(byte[] der, int off) {
		int p = off + 1;
		if ((der[off] & 0x1F) == 0x1F) {
			while ((der[p++] & 0x80) != 0)
				;
		}
		int l = der[p++] & 0xFF;
		if (l > 0x80)
			p += l & 0x7F;
		return p;
	}

	// content length of the element at off, -1 for indefinite length
	private static int contentLength(byte[] der, int off) {
		int p = off + 1;
		if ((der[off] & 0x1F) == 0x1F) {
			while ((der[p++] & 0x80) != 0)
				;
		}
		int l = der[p++] & 0xFF;
		if (l < 0x80)
			return l;
		if (l == 0x80)
			return -1;
		int len = 0;
		for (int i = 0; i < (l & 0x7F); i++)
			len = len << 8 | der[p++] & 0xFF;
		return len;
	}

	@Override
	public String toString() {
		return String.valueOf(root);
	}
}
