/*
 * Handles a PKCS#7 signed-data message whose content is read as a stream. Digests build up through
 * a wrapper from DigestAlgorithms while the caller reads. readFrom parses the version, digest
 * algorithms and content info, then wraps the content stream in a digesting stream inside a
 * NotifyEOFInputStream. When the caller reads the content to its end, onEndOfFile parses the
 * certificates, CRLs and signer infos from the same reader. Signer infos, and so verification and
 * signer lookup, are only available after the content has been consumed. encode builds the
 * SEQUENCE, and signers get their digests back through computeDigest. verifySignature and
 * onEndOfFile rethrow checked exceptions unchecked through sneakyThrow.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Attribute;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;
import com.normerio.hsjpki.pki.x509.X509CRL;
import com.normerio.hsjpki.pki.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class SignedDataStream implements ContentStream,DigestProvider,EOFListener {
	public static final int CONTENT_INCLUDED=1;
	public static final int CONTENT_DETACHED=2;

	/**
	 * Shared cache for the AlgorithmID class; null until a subclass first looks it up through
	 * classForName.
	 */
	public static Class algorithmIdClass;

	protected X509CRL[] crls;
	protected X509Certificate[] certificates;
	protected ObjectID contentType;
	protected int version=1;
	/**
	 * Keeps the digest algorithm ids together with their computed digests; package-private so the
	 * subclass can reach it directly.
	 */
	DigestAlgorithms digestAlgorithms = new DigestAlgorithms(this);
	protected Vector<SignerInfo> signerInfos = new Vector<SignerInfo>();
	protected int mode=CONTENT_INCLUDED;
	/**
	 * Positioned inside the parsed SEQUENCE and kept after readFrom, so onEndOfFile can go on
	 * reading past the content.
	 */
	protected DERInputStream reader;
	protected InputStream contentStream;
	protected ContentInfoStream contentInfo;

	protected SignedDataStream() {}

	public SignedDataStream(ObjectID contentType) {
		this();
		this.contentType = contentType;
	}

	public SignedDataStream(InputStream in)throws PKCSException, IOException {
		this();
		this.readFrom(in);
	}

	public SignedDataStream(InputStream cont, int mode) {
		this();
		this.contentType = ObjectID.pkcs7_data;
		this.contentStream = cont;
		this.mode = mode;
	}

	/**
	 * Detached content: the caller's stream is wrapped at once so that reading it feeds the given
	 * digest algorithms.
	 */
	public SignedDataStream(InputStream cont, AlgorithmID[] digestAlgs)throws IOException {
		this();
		this.contentStream = cont;
		this.mode = CONTENT_DETACHED;
		this.digestAlgorithms = new DigestAlgorithms(this,digestAlgs);
		try {
			this.contentStream = this.digestAlgorithms.wrapStream(contentStream,true);
		} catch (AlgorithmNotFoundException n) {
			throw new IOException("다이제스트 알고리즘이 구현되지 않았습니다: "+n.getMessage());
		}
	}

	/**
	 * Tries the system class loader first and falls back to Class.forName; returns null instead of
	 * throwing if both fail.
	 */
	public static Class classForName(String name) {
		try {
			return ClassLoader.getSystemClassLoader().loadClass(name);
		} catch (Exception e) {
			try {
				return Class.forName(name);
			} catch (Exception e2) {
				return(null);
			}
		}
	}

    @Override
	public ObjectID getContentType() {
		return ObjectID.pkcs7_signedData;
	}

	/**
	 * Linear search by issuer and serial number; it throws when there are no certificates or none
	 * match, so it never returns null.
	 */
	public X509Certificate findCertificate(IssuerAndSerialNumber target) throws PKCSException {
		int i;

		if (certificates == null)
			throw new PKCSException("인증서를 찾을 수 없습니다.");

		for (i=0;i<this.certificates.length;i++) {
			if (target.matches(this.certificates[i]))
				break;
		}
		if (i==this.certificates.length)
			throw new PKCSException("인증서를 찾을 수 없습니다.");

		return(this.certificates[i]);
	}

    @Override
	public String describe(boolean detailed) {
		StringBuffer data = new StringBuffer();
		AlgorithmID [] theIds;

		data.append("버전: "+this.version+"\n");

		theIds = this.digestAlgorithms.getAlgorithmIDs();
		if (theIds.length > 0) {
			data.append("다이제스트 알고리즘: ");
			for (int i=0;i<theIds.length;i++)
				data.append(theIds[i].getOidNumber() + ",");
			data.setLength(data.length()- 1);
			data.append("\n");
		}
		data.append("내용 정보: {\n" + (contentInfo != null ? contentInfo.describe(detailed) : ""));
		data.append("\n}\n");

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
				data.append(SignerInfolink.nextElement().describe(true) + "}");
			}
		} else {
			data.append("서명자 정보 " + this.signerInfos.size() + "\n");
		}
		return(data.toString());
	}

	/**
	 * With authenticated attributes, the content digest must equal the messageDigest attribute,
	 * and the value checked against the signature becomes a digest of the DER-encoded attribute
	 * SET. Without them, the content digest itself is compared with recoverDigest(desiredKey). The
	 * method returns normally on success and throws SignatureException otherwise.
	 */
	public void verifySignature(PublicKey2 desiredKey, int signerNumber) {
		Attribute[] authenticatedAttributes;
		MessageDigest2 c;
		byte[] computedDigest;
		byte[] msgDigest;
		AlgorithmID digestAlg;
		SET set;

		try {
			// signerInfos is empty until onEndOfFile has run, so calling this before the content
			// is fully read fails here.
			if (signerNumber < 0 || signerNumber >= this.signerInfos.size()) {
				throw new SignatureException("서명자 정보(SignerInfo)가 존재하지 않거나 잘못된 인덱스입니다.");
			}

			authenticatedAttributes=this.signerInfos.elementAt(signerNumber).getAuthenticatedAttributes();
			computedDigest=null;
			try {
				digestAlg = this.signerInfos.elementAt(signerNumber).getDigestAlgorithm();
				// For streamed content this digest is only complete once the content stream has
				// been read to its end.
				computedDigest = this.computeDigest(digestAlg);
				if (authenticatedAttributes!=null) {
					msgDigest = this.getMessageDigestAttribute(signerNumber);
					if (!ByteArrayUtil.isEqual(computedDigest,msgDigest)) {
						throw new SignatureException("서명 검증 오류 발생!");
					}
					c = MessageDigest2.getInstance(digestAlg.getAlgorithmName(),"hsjpki");
					set=new SET(authenticatedAttributes);
					computedDigest=c.digest(DERCoder.encode(set));
				}

				if(!ByteArrayUtil.isEqual(computedDigest,this.signerInfos.elementAt(signerNumber).recoverDigest(desiredKey))) {
					throw new SignatureException("서명 검증 오류 발생!");
				}
			} catch (SignatureException s) {
				// Its own SignatureException passes through with its message; any other failure is
				// wrapped into one.
				throw s;
			} catch (Exception a) {
				throw new SignatureException("서명 검증 오류: " + a.getMessage());
			}
		} catch (Throwable t) {
			// Lets checked throwables leave this method even though it declares none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Stores a digest computed elsewhere, as needed for detached content that this object never
	 * reads.
	 */
	public void setDigestValue(AlgorithmID digestAlgorithm, byte[] theDigest)throws AlgorithmNotFoundException {
		this.digestAlgorithms.setDigest(digestAlgorithm,theDigest);
	}

	/**
	 * Registers the signer's digest algorithm. In detached mode it re-wraps contentStream so that
	 * the updated algorithm set is applied to the content.
	 */
	public void addSignerInfo(SignerInfo addInfo) throws AlgorithmNotFoundException {
		addInfo.digestProvider = this;
		this.digestAlgorithms.addAlgorithm(addInfo.getDigestAlgorithm());
		if (this.mode == CONTENT_DETACHED)
			this.contentStream=this.digestAlgorithms.wrapStream(contentStream,false);
		this.signerInfos.addElement(addInfo);
	}

    @Override
	public void readFrom(InputStream in) throws PKCSException, IOException {
		if (!(in instanceof DERInputStream)) {
			in = new DERInputStream(in);
		}
		// The reader is kept in the field because parsing stops after the content and onEndOfFile
		// picks it up again later.
		reader = ((DERInputStream)in).readSequence();

		this.version = reader.readInteger().intValue();

		try {
			this.digestAlgorithms.addAlgorithms((AlgorithmID[])
			SEQUENCE.decodeArray(DERCoder.decode(reader),AlgorithmID.class));
		} catch (ASN1Exception e) {
			throw new IOException("다이제스트 알고리즘 파싱 오류 발생!");
		}

		contentInfo = new ContentInfoStream(reader);
		this.contentType = contentInfo.getContentType();

		// With no embedded content there is nothing to wait for, so the trailing part is parsed at
		// once and the mode switches to detached.
		if (!contentInfo.hasContent()) {
			this.mode = CONTENT_DETACHED;
			onEndOfFile();
			return;
		}

		// Only pkcs7_data content is accepted; any other inner type ends parsing with an
		// IOException.
		if (!this.contentType.equals(ObjectID.pkcs7_data))
			throw new IOException("현재 SignedData는 내용 타입 Data만 지원합니다.");

    	contentStream = ((DataStream)contentInfo.getContent()).getInputStream();

    	try {
			this.contentStream = this.digestAlgorithms.wrapStream(contentStream,true);
		} catch (Exception n) {
			throw new IOException("다이제스트 알고리즘이 구현되지 않았습니다: "+n.getMessage());
		}

    	((NotifyEOFInputStream)(this.contentStream = 
		new NotifyEOFInputStream(this.contentStream))).addListener(this);
	}

	/**
	 * Adds signers in array order; if one fails, the signers before it stay added.
	 */
	public void addSignerInfos(SignerInfo[] addInfos) throws AlgorithmNotFoundException {
		for (int i=0;i<addInfos.length;i++)
			this.addSignerInfo(addInfos[i]);
	}

	public void setCRLs(X509CRL[] theCRLs) {
		this.crls = theCRLs;
	}

	public void setCertificates(X509Certificate[] certs) {
		this.certificates = certs;
	}

    @Override
	public byte[] computeDigest(AlgorithmID digestAlgorithm)throws AlgorithmNotFoundException {
		return(this.digestAlgorithms.getDigest(digestAlgorithm));
	}

	public X509CRL[] getCRLs() {
		return crls;
	}

	public int getVersion() {
		return version;
	}

	public AlgorithmID[] getDigestAlgorithms() {
		return digestAlgorithms.getAlgorithmIDs();
	}

	/**
	 * Encodes the message with outerTag passed to DataStream; in included mode the content stream
	 * is first wrapped for digesting.
	 */
	protected ASN1 encode(int outerTag) throws PKCSException {
		Constructed resultSequence;

		if (this.signerInfos==null) {
			throw new PKCSException("명시된 서명자 정보가 없습니다.");
		}

		if (this.mode == CONTENT_INCLUDED) {
			try {
				this.contentStream = this.digestAlgorithms.wrapStream(contentStream, true);
			} catch (AlgorithmNotFoundException n) {
				throw new PKCSException("다이제스트 알고리즘이 구현되지 않았습니다: "+n.getMessage());
			}
		}

		// An included mode without a content stream still yields a type-only content info of
		// pkcs7_data.
		if (this.mode == CONTENT_INCLUDED&&contentStream!=null) {
			contentInfo = new ContentInfoStream(new DataStream(contentStream, outerTag));
		} else {
			contentInfo = new ContentInfoStream(ObjectID.pkcs7_data);
		}

		resultSequence=new SEQUENCE(true);

		try {
			resultSequence.addComponent2(new INTEGER(this.version));
			resultSequence.addComponent2(new SET(digestAlgorithms.getAlgorithmIDs()));
			resultSequence.addComponent2(this.contentInfo.toASN1());
			if (this.certificates!=null) {
				SET certSet;
                ConSpec certContSp;

				certSet = new SET(this.certificates);
				certContSp = new ConSpec(0, certSet, true);
				resultSequence.addComponent2(certContSp);
			}
			if (this.crls!=null) {
				SET crlSet;
                ConSpec crlContSp;

				crlSet = new SET(this.crls);
				crlContSp = new ConSpec(1, crlSet, true);
				resultSequence.addComponent2(crlContSp);
			}
			// Fields follow SignedData order: version, digest algorithms, content info, optional
			// [0] certificates, optional [1] CRLs, then signer infos.
			resultSequence.addComponent2(new SET(signerInfos));
		} catch (ASN1Exception e) {
			throw new PKCSException(e.toString());
		}
		return(resultSequence);
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	/**
	 * Copies the vector into a new SignerInfo array, so changes to the array do not touch this
	 * object.
	 */
	public SignerInfo[] getSignerInfos() {
		return (SignerInfo[]) ArrayUtils.toTypedArray(this.signerInfos,SignerInfo.class);
	}

	/**
	 * Finds the signer's certificate by issuer and serial number, verifies the signature with its
	 * public key and returns it. Any failure inside the try, whether a missing certificate or a
	 * failed verification, is reported with the same SignatureException.
	 */
	public X509Certificate getSignerCertificate(int signerNumber)
	throws SignatureException {
		X509Certificate signerCert;

		if (signerNumber < 0 || signerNumber >= this.signerInfos.size()) {
			throw new SignatureException("서명자 정보(SignerInfo)가 존재하지 않거나 잘못된 인덱스입니다.");
		}

		signerCert=null;
		try {
			signerCert =
			this.findCertificate(this.signerInfos.elementAt(signerNumber).getIssuerAndSerialNumber());
			if (signerCert == null)
				throw new SignatureException("서명을 검증하기 위한 인증서를 찾을 수 없습니다.");
			this.verifySignature(signerCert.getPublicKey(),signerNumber);
			return(signerCert);
		} catch (Exception e) {
			throw new SignatureException("서명자의 인증서를 찾을 수 없습니다.");
		}
	}

    @Override
	public void onEndOfFile() {
		ASN1 decodeItem;
		int tag;
		Object[] ois;
		int i;

		try {
			try {
				// Context-specific items come before the signer infos: tag 0 holds certificates
				// and tag 1 holds CRLs, and both are optional.
				while (reader.isContextSpecific()) {
					tag = reader.readContextSpecificLength(48);
					switch(tag) {
					case 0:
						try {
							decodeItem = DERCoder.decode(reader);
							this.certificates = (X509Certificate[])
							SEQUENCE.decodeArray(decodeItem,X509Certificate.class);
						} catch (ASN1Exception e) {
							System.out.println("KICA SignerCert parsing error.(SignedDataStream.java)");
							throw new ASN1Exception("KICA SignedData Certificates parsing error.(SignedDataStream.java)");
						}
						break;
					case 1:
						decodeItem = DERCoder.decode(reader);
						this.crls = (X509CRL[])
						SEQUENCE.decodeArray(decodeItem,X509CRL.class);
						break;
					}
				}

				// Each decoded signer is linked back to this object as its digest provider, so
				// verification can fetch content digests through computeDigest.
				decodeItem = DERCoder.decode(reader);
				this.signerInfos = ArrayUtils.toVector(
				SEQUENCE.decodeArray(decodeItem,SignerInfo.class));
				ois = ArrayUtils.toArray(this.signerInfos);
				for (i=0;i<ois.length;i++) {
					((SignerInfo)ois[i]).digestProvider = this;
				}
			} catch (ASN1Exception e) {
				throw new IOException("객체 파싱 오류 발생!");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

    @Override
	public ASN1 toASN1() throws PKCSException {
		// Encodes with -1 as the outer tag; writeEncoded lets the caller choose it.
		return this.encode(-1);
	}

	public void setContentStream(InputStream in) {
		this.contentStream = in;
	}

	public void writeTo(OutputStream out) throws IOException {
		try {
			DERCoder.encodeTo(this.toASN1(),out);
		} catch (PKCSException e) {
			throw new IOException(e.toString());
		}
	}

	public void writeEncoded(OutputStream out, int outerTag) throws IOException {
		try {
			DERCoder.encodeTo(this.encode(outerTag),out);
		} catch (PKCSException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Returns the first value of the first pkcs9 messageDigest attribute. It throws when the
	 * signer has no authenticated attributes or none of that type.
	 */
	public byte[] getMessageDigestAttribute(int signerNumber) throws PKCSException{
		Attribute[] theAttributes;
		
		theAttributes = 
		this.signerInfos.elementAt(signerNumber).getAuthenticatedAttributes();

		if (theAttributes==null)
			throw new PKCSException("서명자 정보에 포함된 인증 속성이 없습니다.");

		for (int i=0;i<theAttributes.length;i++) {
			if (theAttributes[i].getType().equals(ObjectID.pkcs9_messageDigest)) {
				return((byte[])theAttributes[i].getValues()[0].getValue());
			}
		}

		throw new PKCSException("인증 속성에 포함된 메시지 다이제스트가 없습니다.");
	}

	public int getMode() {
		return(this.mode);
	}

    @Override
	public String toString() {
		return(this.describe(false));
	}

	public java.io.InputStream getContent() {
		return(contentStream);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
