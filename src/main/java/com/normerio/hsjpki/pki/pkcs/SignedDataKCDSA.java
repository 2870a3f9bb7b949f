/*
 * Holds a PKCS#7 signed-data message whose content sits in memory as a byte array. It reuses the
 * streaming parent for signer handling, verification and the trailing certificate, CRL and signer
 * parsing. readFrom reads the version, digest algorithms and content info, copies the content
 * bytes into data and digests them at once. It then calls onEndOfFile to parse what follows.
 * encode builds a ContentInfo from data when the mode is included and a type-only one otherwise.
 * Digests are taken straight from data, so data has to be set before signers are added or digests
 * updated.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class SignedDataKCDSA extends SignedDataStream implements Content {
	/**
	 * CONTENT_INCLUDED2 has the same value (1) as the parent's CONTENT_INCLUDED, and this
	 * CONTENT_DETACHED hides the parent's constant with the same value (2), so either name set can
	 * be used with mode.
	 */
	public static final int CONTENT_INCLUDED2 = 1,
			CONTENT_DETACHED = 2;

	/**
	 * Content info from the last parse or encode; describe here reports this field rather than the
	 * parent's streaming contentInfo.
	 */
	private ContentInfo contentInfo5;
	/**
	 * In-memory content that every digest of this class is computed over; null until a constructor
	 * or readFrom sets it.
	 */
	byte[] data;
	protected SignedDataKCDSA() {}

	/**
	 * Parses by re-encoding the given ASN1 object to DER and running readFrom on it.
	 */
	public SignedDataKCDSA(ASN1 decode) throws PKCSException {
			readFromASN1(decode);
	}

	public SignedDataKCDSA(ObjectID contentType) {
		this();
		this.contentType = contentType;
	}

	public SignedDataKCDSA(InputStream in)throws PKCSException, IOException {
		super(in);
	}

	/**
	 * No digest algorithms are registered here; each addSignerInfo call computes its own
	 * algorithm's digest over cont.
	 */
	public SignedDataKCDSA(byte[] cont, int mode) {
		this();
		this.data = cont;
		this.mode = mode;
		this.contentType = ObjectID.pkcs7_data;
	}

	/**
	 * Detached content: the digest for each given algorithm is computed over cont at once, so
	 * signers added later find their digests ready.
	 */
	public SignedDataKCDSA(byte[] cont, AlgorithmID[] digestAlgs)throws AlgorithmNotFoundException  {
		this.data = cont;
		this.mode = CONTENT_DETACHED;
		this.digestAlgorithms.addAlgorithms(digestAlgs);
		updateDigests();
	}

	@Override
	public String describe(boolean detailed) {
		StringBuffer data = new StringBuffer();
		AlgorithmID [] theIds;

		data.append("버전: " +
		this.version + "\n");
		theIds = this.digestAlgorithms.getAlgorithmIDs();
		if (theIds.length > 0) {
			data.append("다이제스트 알고리즘: ");
			for (int i=0;i<theIds.length;i++)
				data.append(theIds[i].getOidNumber() + ",");
			// Drops the trailing comma, so "a,b," becomes "a,b".
			data.setLength(data.length()- 1);
			data.append("\n");
		}
		if(contentInfo5==null){
			data.append("내용 정보가 아직 설정되지 않았습니다.\n");
		}
		else{
			data.append("내용 정보: {\n" + contentInfo5.describe(detailed));
			data.append("\n}\n");
		}
		if (this.certificates!=null) {
			data.append("인증서: "+this.certificates.length+"\n");
		}
		if (this.crls!=null) {
			data.append("CRL: "+this.crls.length+"\n");
		}
		if (detailed) {
			Enumeration<SignerInfo> SignerInfolink;
			int i;

			SignerInfolink = this.signerInfos.elements();
			for (i=1;SignerInfolink.hasMoreElements();i++) {
				data.append("서명자 정보 " + i + ": {\n");
				data.append(SignerInfolink.nextElement().describe(true) +
				"}\n");
			}
		} else {
			data.append("서명자 정보: " + this.signerInfos.size() + "\n");
		}
		return(data.toString());
	}

	/**
	 * Hands the whole data array to DigestAlgorithms, which recomputes the digest of each
	 * registered algorithm over it.
	 */
	protected void updateDigests() throws AlgorithmNotFoundException {
		this.digestAlgorithms.updateDigests(this.data);
	}

	@Override
	public void readFromASN1(ASN1 decode) throws PKCSException {
		try {
			// Re-encoding lets readFrom be the only parser for both entry points, and an I/O
			// failure surfaces as a PKCSException.
			this.readFrom(new ByteArrayInputStream(DERCoder.encode(decode)));
		} catch (IOException io) {
			io.printStackTrace();
			throw new PKCSException(io.getMessage());
		}
	}

	@Override
	public void addSignerInfo(SignerInfo addInfo) throws AlgorithmNotFoundException {
		MessageDigest2 dig;
		byte[] digVal;
		AlgorithmID algID;

		addInfo.digestProvider = this;
		algID = addInfo.getDigestAlgorithm();
		if (!digestAlgorithms.contains(algID)) {
			try {
				dig = MessageDigest2.getInstance(algID.getAlgorithmName(),"hsjpki");
			} catch (Exception e) {
				throw new AlgorithmNotFoundException(e.toString());
			}
			digVal = dig.digest(this.data);
			digestAlgorithms.addAlgorithmWithDigest(algID,digVal);
		}
		signerInfos.addElement(addInfo);
	}

	@Override
	public void readFrom(InputStream in) throws PKCSException, IOException {
		if (!(in instanceof DERInputStream)) {
			in = new DERInputStream(in);
		}
		reader = ((DERInputStream)in).readSequence();
		this.version = reader.readInteger().intValue();

		try {
			// The AlgorithmID class is looked up once through classForName and cached in the
			// parent's static field. Later parses, from any instance, reuse it.
			this.digestAlgorithms.addAlgorithms((AlgorithmID[])SEQUENCE.decodeArray(DERCoder.decode(reader),algorithmIdClass==null ? algorithmIdClass = classForName("com.normerio.hsjpki.pki.asn1.AlgorithmID") : algorithmIdClass));
		} catch (ASN1Exception e) {
			throw new IOException("다이제스트 알고리즘 파싱 오류 발생!");
		}

		this.contentInfo5 = new ContentInfo(reader);
		this.contentType = this.contentInfo5.getContentType();

		// Without embedded content the message is treated as detached and only the certificates,
		// CRLs and signers are read; no digest is computed here.
		if (!this.contentInfo5.hasContent()) {
			mode = SignedDataStream.CONTENT_DETACHED;
			onEndOfFile();
			return;
		}
		if (this.contentType.equals(ObjectID.pkcs7_data)) {
			// The content is read as Data and its bytes are copied into data, which updateDigests
			// then hashes.
			this.data = ((Data)this.contentInfo5.getContent()).getData();
		} else {
			this.data = ((Data)this.contentInfo5.getContent()).getData();
		}

		try {
			// Digests are ready before onEndOfFile links the parsed signer infos to this provider.
			updateDigests();
		} catch (AlgorithmNotFoundException n) {
			throw new PKCSException(n.getMessage());
		}

		// Reads the optional [0] certificates and [1] CRLs that follow the content, then the
		// signer infos, from the shared reader.
		onEndOfFile();
	}

	@Override
	protected ASN1 encode(int OuterTag) throws PKCSException {
		Constructed sequence;

		if (this.signerInfos==null) {
			throw new PKCSException("명시된 서명자 정보가 없습니다.");
		}

		// Content is embedded only when the mode is included and data is set; otherwise the
		// content info carries just a type, which defaults to pkcs7_data when contentType is null.
		if (mode == SignedDataStream.CONTENT_INCLUDED&&this.data != null) {
			contentInfo5 = (contentType != null) ?
			new ContentInfo(new Data(data,OuterTag), contentType) :
			new ContentInfo(new Data(data,OuterTag));
		} else {
			contentInfo5 = (contentType != null) ?
			new ContentInfo(contentType) :
			new ContentInfo(ObjectID.pkcs7_data);
		}

		// Fields are added in SignedData order: version, the digest algorithm set, content info,
		// optional [0] certificates, optional [1] CRLs, then signer infos.
		sequence = new SEQUENCE();
		try {
			sequence.addComponent2(new INTEGER(this.version));
			sequence.addComponent2(new SET(digestAlgorithms.getAlgorithmIDs()));
			sequence.addComponent2(this.contentInfo5.toASN1());
			if(this.certificates!=null){
				SET certSet = new SET(this.certificates);
                ConSpec certContSp = new ConSpec(0, certSet, true);
				sequence.addComponent2(certContSp);
			}
			if(this.crls!=null) {
				SET crlSet = new SET(this.crls);
                ConSpec crlContSp = new ConSpec(1, crlSet, true);
				sequence.addComponent2(crlContSp);
			}
			sequence.addComponent2(new SET(signerInfos));

		} catch (ASN1Exception e) {
			throw new PKCSException(e.toString());
		}
		return(sequence);
	}

	/**
	 * Returns the DER bytes of toASN1, that is, of encode(-1).
	 */
	public byte [] getEncoded() throws PKCSException {
		try {
			ByteArrayOutputStream o;

			o = new ByteArrayOutputStream();
			DERCoder.encodeTo(this.toASN1(),o);
			return(o.toByteArray());
		} catch (IOException e) {
			throw new PKCSException(e.getMessage());
		}
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(data);
	}
}
