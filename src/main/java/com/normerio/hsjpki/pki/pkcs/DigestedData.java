/*
 * Holds a digested-data value whose content is kept whole in a ContentInfo, unlike its streaming
 * parent, which leaves the digest unread until asked. readFrom reads version, algorithm, content
 * and digest in that order. toASN1 writes the same four fields back as a SEQUENCE, and both
 * getEncoded and the inherited writeTo DER-encode that result. The parent's content field stays
 * unset here, so every member that touches content is overridden to use contentInfo2.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DigestedData extends DigestedDataStream implements Content {
	/**
	 * Takes the place of the parent's stream content; it is set by the constructors and by
	 * readFrom.
	 */
	private ContentInfo contentInfo2;
	protected DigestedData() {
		super();
	}
	
	public DigestedData(ASN1 asn) throws PKCSException {
		readFromASN1(asn);
	}
	
	/**
	 * Version keeps the int default 0, which toASN1 then writes.
	 */
	public DigestedData (ObjectID contentInfo2, AlgorithmID algorithm, byte[] digest) {
		this.contentInfo2 = new ContentInfo(contentInfo2);
		this.algorithm = algorithm;
		this.digest = digest;
	}
	
	public DigestedData (Content contentInfo2, AlgorithmID algorithm, byte[] digest) {
		this.contentInfo2 = new ContentInfo(contentInfo2);
		this.algorithm = algorithm;
		this.digest = digest;
	}

	public DigestedData(InputStream is) throws PKCSException, IOException {
		readFrom(is);
	}
	@Override
	public Object getContentInfo() {
		return contentInfo2;
	}

	public byte[] getEncoded() throws PKCSException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DERCoder.encodeTo(toASN1(), baos);
			
			return baos.toByteArray();
		} catch (IOException e) {
			throw new PKCSException(e.getMessage());
		}
	}

	@Override
	public String describe(boolean verbose) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("\ubc84\uc804: " + this.version + "\n");
		
		if (algorithm != null)
			sb.append("\ub2e4\uc774\uc81c\uc2a4\ud2b8 \uc54c\uace0\ub9ac\uc998: " + algorithm.getOidNumber());
		
		sb.append("\ub0b4\uc6a9 \uc815\ubcf4: " + this.contentInfo2).append("\n");
		sb.append("\ub2e4\uc774\uc81c\uc2a4\ud2b8: " + ArrayUtils.toString(digest));
		
		return sb.toString();
	}

	@Override
	public void readFromASN1(ASN1 asn) throws PKCSException {
		try {
			// Re-encodes the tree to DER and parses it back, so readFrom is the single decoding
			// path.
			readFrom(new ByteArrayInputStream(DERCoder.encode(asn)));
		} catch (IOException e) {
			throw new PKCSException(e.getMessage());
		}
	}
	
	@Override
	public void readFrom(InputStream is) throws PKCSException, IOException {
		DERInputStream dis;
		
		// An existing DERInputStream is reused, so the caller's read position carries on after
		// this structure.
		if (is instanceof DERInputStream)
			dis = (DERInputStream) is;
		else {
			dis = new DERInputStream(is);
		}
		
		dis = dis.readSequence();
		version = dis.readInteger().intValue();
		algorithm = new AlgorithmID(dis);
		contentInfo2 = new ContentInfo(dis);
		// Unlike the parent, the digest is read at once, so the inherited getDigest returns it
		// without touching any stream.
		digest = dis.readOctetStringBytes();
	}
	
	@Override
	public ASN1 toASN1() throws PKCSException {
		Constructed data = new SEQUENCE();
		data.addComponent2(new INTEGER(this.version));
		data.addComponent2(algorithm.toAsn1());
		data.addComponent2(contentInfo2.toASN1());
		data.addComponent2(new OctetString (digest));
		
		return data;
	}
}
