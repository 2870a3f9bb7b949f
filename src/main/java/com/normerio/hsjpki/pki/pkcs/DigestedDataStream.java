/*
 * Models digested data for streamed parsing. readFrom consumes the SEQUENCE header, version,
 * digest algorithm and content info, then keeps the remaining sub-stream so that the trailing
 * digest octet string is read only when getDigest is called. Objects built by the constructors
 * carry the digest directly and leave the version at 0. toASN1 reassembles the four fields into a
 * SEQUENCE, and writeTo DER-encodes it to an output stream.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DigestedDataStream implements ContentStream{
	 /**
	  * Package-private; the subclass in the same package assigns it directly.
	  */
	 AlgorithmID algorithm;
	private ContentInfoStream contentInfo;
	protected byte[] digest;
	protected int version;	
	// the rest of a parsed stream: the digest follows the content, so it is read after the content
	private DERInputStream rest;
	protected DigestedDataStream() {}
	
	public DigestedDataStream (ObjectID contentInfo, AlgorithmID algorithm, byte[] digest) {
		this.contentInfo = new ContentInfoStream(contentInfo);
		this.algorithm = algorithm;
		this.digest = digest;
	}
	
	public DigestedDataStream (ContentStream contentInfo, AlgorithmID algorithm, byte[] digest) {
		this.contentInfo = new ContentInfoStream(contentInfo);
		this.algorithm = algorithm;
		this.digest = digest;
	}

	public DigestedDataStream(InputStream is) throws PKCSException, IOException {
		readFrom(is);
	}
	
	public AlgorithmID getAlgorithm() {
		return algorithm;
	}

	public Object getContentInfo() {
		return contentInfo;
	}

	public int getVersion() {
		return this.version;
	}

	@Override
	public ObjectID getContentType() {
		return ObjectID.digestedData;
	}

	@Override
	public String describe(boolean verbose) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("\ubc84\uc804: " + this.version + "\n");
		
		if (algorithm != null)
			sb.append("\ub2e4\uc774\uc81c\uc2a4\ud2b8 \uc54c\uace0\ub9ac\uc998: " + algorithm.getOidNumber());
		
		sb.append("\ub0b4\uc6a9 \uc815\ubcf4: " + this.contentInfo).append("\n");
		sb.append("\ub2e4\uc774\uc81c\uc2a4\ud2b8: " + ArrayUtils.toString(digest));
		
		return sb.toString();
	}
	
	@Override
	public void readFrom(InputStream is) throws PKCSException, IOException {
		DERInputStream dis;
		
		if (is instanceof DERInputStream)
			dis = (DERInputStream) is;
		else {
			dis = new DERInputStream(is);
		}
		
		// readSequence yields a stream over the sequence's contents, so the reads below stay
		// inside it.
		dis = dis.readSequence();
		version = dis.readInteger().intValue();
		algorithm = new AlgorithmID(dis);
		contentInfo = new ContentInfoStream(dis);
		rest = dis;
	}
	
	@Override
	public ASN1 toASN1() throws PKCSException {
		Constructed data = new SEQUENCE();
		data.addComponent2(new INTEGER(this.version));
		data.addComponent2(algorithm.toAsn1());
		data.addComponent2(contentInfo.toASN1());
		// Uses the digest field as it stands, so for a parsed stream it carries only what
		// getDigest has already loaded.
		data.addComponent2(new OctetString (digest));
		
		return data;
	}
	
	public void writeTo(OutputStream os) throws IOException {
		try {
			DERCoder.encodeTo(toASN1(), os);
		}
		catch (PKCSException e) {
			// Encoding failures surface as an IOException carrying the text of the original
			// exception.
			throw new IOException ( e.toString() );
		}
	}
	
	@Override
	public String toString() {
		// describe ignores its flag, so this output equals describe(true).
		return describe(false);
	}

	/** For a parsed stream, ask after the content has been read. */
	public byte[] getDigest() {
		// Reads at most once, because after a successful read the cached digest short-circuits
		// this test. For constructed objects rest is null, so the given digest is returned.
		if (this.digest == null && this.rest != null) {
			try {
				this.digest = rest.readOctetStringBytes();
			} catch (IOException e) {
				// The getter declares no exceptions, so an I/O failure is rethrown unchecked.
				throw new com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException(e);
			}
		}
		return this.digest;
	}
}
