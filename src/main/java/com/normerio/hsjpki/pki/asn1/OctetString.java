package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OCTET STRING. Made from an InputStream it is a constructed, indefinite-length OCTET STRING whose
 * segments hold blockSize bytes each; the stream is read when the element is written.
 */
public class OctetString extends ASN1 {

	private byte[] value;
	private InputStream stream;
	private int blockSize = 1024;

	public OctetString() {
		type = ASN1Type.octetStringType;
	}

	public OctetString(byte[] value) {
		this();
		this.value = value;
	}

	public OctetString(InputStream stream) {
		this(stream, 1024);
	}

	public OctetString(InputStream stream, int blockSize) {
		this();
		this.stream = stream;
		if (blockSize > 0)
			this.blockSize = blockSize;
		constructed = true;
		indefinite = true;
	}

	/**
	 * Primitive content is read as is; constructed (BER) content is the concatenation of its
	 * segments, and the element is then written back as primitive DER.
	 */
	@Override
	protected void decodeContent(InputStream in, int len) throws ASN1Exception, IOException {
		if (constructed) {
			Constructed segments = new Constructed();
			segments.decodeContent(in, len);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int i = 0; i < segments.countComponents(); i++)
				all.write((byte[]) segments.getComponentAt(i).getValue());
			value = all.toByteArray();
			constructed = false;
			return;
		}
		value = new byte[len];
		ArrayUtils.readFully(value, in);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		byte[] all = readAll();
		if (!constructed) {
			out.write(all == null ? new byte[0] : all);
			return;
		}
		// reverse order writer: the segments go last to first
		int last = all.length == 0 ? 0 : (all.length - 1) / blockSize * blockSize;
		for (int off = last; off >= 0; off -= blockSize) {
			byte[] seg = new byte[Math.min(blockSize, all.length - off)];
			System.arraycopy(all, off, seg, 0, seg.length);
			DERCoder.writeEncoded(new OctetString(seg), out, false);
		}
	}

	@Override
	void write(OutputStream os, boolean forward) throws IOException {
		if (!forward || !constructed) {
			super.write(os, forward);
			return;
		}
		if (stream == null)
			stream = new java.io.ByteArrayInputStream(value == null ? new byte[0] : value);
		byte[] buf = new byte[blockSize];
		int n;
		while ((n = readBlock(buf)) > 0) {
			byte[] seg = new byte[n];
			System.arraycopy(buf, 0, seg, 0, n);
			os.write(DERCoder.encode(new OctetString(seg)));
		}
	}

	private int readBlock(byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = stream.read(buf, off, buf.length - off);
			if (n < 0)
				break;
			off += n;
		}
		return off;
	}

	private byte[] readAll() throws IOException {
		if (stream != null) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[blockSize];
			int n;
			while ((n = stream.read(buf)) > 0)
				all.write(buf, 0, n);
			value = all.toByteArray();
			stream = null;
		}
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = (byte[]) value;
	}

	/** 내용 바이트. A stream is read up at this point. */
	@Override
	public Object getValue() {
		try {
			return readAll();
		} catch (IOException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}

	public byte[] getOctets() throws IOException {
		return readAll();
	}

	public byte[] getBytes() {
		return (byte[]) getValue();
	}

	@Override
	public String toString() {
		return super.toString() + (value == null ? "(stream)" : value.length + " bytes");
	}
}
