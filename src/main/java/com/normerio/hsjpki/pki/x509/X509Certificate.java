/*
 * Models one X.509 certificate that can either be parsed from DER input or assembled field by
 * field and signed. Parsing fills certInfo, the outer certificate SEQUENCE, and parseFields then
 * reads the typed fields from its first component, the to-be-signed part. Building goes the other
 * way: the setters fill the fields, and sign calls encodeTbs to check them and produce tbsInfo.
 * sign then wraps the TBS, the algorithm and the signature into a new certInfo. verify,
 * getSignature, getEncoded and writeTo all read certInfo, so on a built certificate they depend on
 * sign having run first.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.certificate.CertificateExpiredException;
import com.normerio.hsjpki.crypto.certificate.CertificateNotYetValidException;
import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.crypto.certificate.CertificateEncodingException;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;
import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.ChoiceOfTime;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.Name;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.x509.exts.BasicConstraints;
import com.normerio.hsjpki.pki.x509.exts.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

public class X509Certificate
    extends com.normerio.hsjpki.crypto.certificate.X509Certificate2
    implements ASN1Structure,Serializable
{
	/**
	 * Holds the version as the human number 1 to 3, while the DER field stores it minus one.
	 * Parsing overwrites it, and encodeTbs raises it to 2 or 3 depending on which optional fields
	 * are present.
	 */
	private int            		   version = 1;
	private BigInteger             serialNumber;
	private AlgorithmID 		   signatureAlgorithm;
	private Name         		   issuer;
	private ChoiceOfTime  		   notBefore;
	private ChoiceOfTime  		   notAfter;
	private Name        		   subject;
	private PublicKey2             publicKey;
	/**
	 * Both unique IDs are kept as unsigned BigIntegers built from the bit string bytes; the
	 * boolean[] accessors convert through a binary string.
	 */
	private BigInteger             issuerUniqueId;
	private BigInteger			   subjectUniqueId;
	private X509Extensions		   extensions;

	/**
	 * Holds the outer structure of TBS, algorithm and signature, which is the source of the
	 * encoded bytes, the signature and the TBS bytes; it is not serialized.
	 */
	private transient ASN1Info certInfo;
	/**
	 * Holds the TBS structure, which is either the first component of a parsed certificate or the
	 * result of encodeTbs.
	 */
	private transient ASN1Info tbsInfo;
	/**
	 * Holds the engine of the last sign or verify call; each call replaces it.
	 */
	private Signature     signatureEngine;


	public X509Certificate()
	{
		super();
		// Starts with an empty certInfo, so the fields must be set and sign called before the
		// encoding getters have data.
		certInfo = new ASN1Info();
	}

	public X509Certificate(byte[] data)
		throws CertificateException2
	{
		// Every failure, including a NullPointerException from a missing component, comes out as
		// CertificateException2 with the cause type named in the message.
		try
		{
			certInfo = new ASN1Info(data);
			if ( certInfo != null)
			{
				parseFields();
			}
		}
		catch (ASN1Exception e)
		{
			throw new  CertificateException2("X509Certificate error(ASN1Exception):" + e.toString());
		}
		catch (X509ExtensionException e)
		{
			throw new  CertificateException2("X509Certificate error(X509ExtensionException):" + e.toString());
		}
		catch (NullPointerException e)
		{
			throw new  CertificateException2("X509Certificate error(parsing error):" + e.toString());
		}
		catch (Exception e)
		{
			throw new  CertificateException2("X509Certificate error(unkown):" + e.toString());
		}
	}

	public X509Certificate(InputStream is)
		throws IOException, CertificateException2
	{
		parse(is);
	}

  	private void parseFields()
		throws CertificateException2, X509ExtensionException
	{
		int    index;
		ASN1 cfield, publicKeyASNData;

		try
		{
			// Fields are read in TBS order, starting at component 0 of the TBS.
			tbsInfo = new ASN1Info(certInfo.getComponentAt(0));
			cfield = tbsInfo.getComponentAt(0);
		}
		catch (ASN1Exception e1)
		{
			e1.printStackTrace();
			throw new CertificateException2(e1.toString());
		}

   	// The version is explicitly tagged [0] and is present only for v2 and v3, so its presence
   	// shifts every later component by one.
   	if ( cfield.isType(ASN1Type.contextSpecificTag128Type) )
    	{
			// The tagged value wraps an INTEGER, so an encoded 2 becomes version 3.
			this.version = ((BigInteger) ((ASN1) cfield.getValue()).getValue()).intValue()+1;
    		//컴포넌트를 가리키는 인덱스를 1증가시킨다.
    		index = 1;
    	}
    	else
    	{
    		//인덱스는 그대로 0
    		index = 0;
    	}

		try
		{
			this.serialNumber = (BigInteger) tbsInfo.getComponentAt(index).getValue();
			this.signatureAlgorithm = new AlgorithmID(tbsInfo.getComponentAt(index + 1));
			this.issuer = new Name(tbsInfo.getComponentAt(index + 2));
			ASN1Info validityInfo = new ASN1Info(tbsInfo.getComponentAt(index+3));
			this.notBefore = new ChoiceOfTime(validityInfo.getComponentAt(0));
			this.notAfter= new ChoiceOfTime(validityInfo.getComponentAt(1));
			this.subject= new Name(tbsInfo.getComponentAt(index + 4));
			publicKeyASNData = tbsInfo.getComponentAt(index + 5);
			// Components after the public key are optional and identified by context tag: 1 is the
			// issuer UID, 2 the subject UID and 3 the extensions; any other tag is skipped.
			for(int i = (index + 6); i < tbsInfo.countComponents(); i++)
			{
				ConSpec conspec = (ConSpec) tbsInfo.getComponentAt(i);
				if (conspec.getType().getTagNumber() == 1)
				{
					// conspec 타입을 변경시켜주어 값을 디코딩할 수 있도록 한다.
					conspec.setType(ASN1Type.bitStringType);
					// BigInteger(1, …) reads the bytes as unsigned, so a leading 1 bit does not
					// produce a negative value.
					this.issuerUniqueId = new BigInteger(1,(byte[]) ((ASN1) conspec.getValue()).getValue());
				}
				else if(conspec.getType().getTagNumber() ==  2)
				{
					conspec.setType(ASN1Type.bitStringType);
					this.subjectUniqueId = new BigInteger(1, (byte[]) ((ASN1) conspec.getValue()).getValue());
				}
				else if(conspec.getType().getTagNumber() == 3)
				{
					this.extensions = new X509Extensions((ASN1)conspec.getValue());
				}
			}

		}
		catch (ASN1Exception e1)
		{
			e1.printStackTrace();
			throw new CertificateException2(e1.toString());
		}

		try
		{
			// The key is decoded after the loop, so a key failure is reported with its own
			// message.
			this.publicKey = X509PublicKeyInfo.decodePublicKey(publicKeyASNData);

		}
		catch (InvalidKeyException2 e)
		{
			e.printStackTrace();
			throw new CertificateException2(e.getMessage());
		}
	}

	private void encodeTbs()
		throws CertificateEncodingException
	{

		// All seven mandatory fields are checked before any encoding, so a failure here leaves
		// tbsInfo unchanged.
		if (this.serialNumber == null)
			throw new CertificateEncodingException("일련번호가 설정되지 않았습니다.");
		if(this.signatureAlgorithm == null)
			throw new CertificateEncodingException("서명 알고리즘이 설정되지 않았습니다.");
		if(this.issuer == null)
			throw new CertificateEncodingException("발급자가 설정되지 않았습니다.");
		if(this.notBefore == null)
			throw new CertificateEncodingException("유효기간 시작시각이 설정되지 않았습니다.");
		if(this.notAfter == null)
			throw new CertificateEncodingException("유효기간 종료시각이 설정되지 않았습니다.");
		if(this.subject == null)
			throw new CertificateEncodingException("소유자가 설정되지 않았습니다.");
		if(this.publicKey == null)
			throw new CertificateEncodingException("공개키가 설정되지 않았습니다.");

		// 버전을 자동 설정한다.
		if (subjectUniqueId != null || issuerUniqueId != null)
			version = 2;
		// Any extension, critical or not, makes the certificate version 3 and is encoded.
		if (extensions != null)
		{
			version = 3;
		}


    	try
		{
			Constructed certInfoSeq = new SEQUENCE();

			//X509 버전 2 이상인 경우에만 버전필드를 생성한다.
			if (version > 1)
			{
				// 컴포넌트로 버전 생성과 할당
				INTEGER ver = new INTEGER(version-1);
				ConSpec context0 = new ConSpec(0,ver);
				certInfoSeq.addComponent2(context0);
			}
			// 컴포넌트로 일련번호와 할당.
			certInfoSeq.addComponent2(new INTEGER(serialNumber));
		 // 서명 알고리즘 ID를 생성한다.
		 certInfoSeq.addComponent2(signatureAlgorithm.toAsn1());
		 // 발급자를 생성한다.
		 certInfoSeq.addComponent2(issuer.toAsn1());

		 // 유효기간을 생성한다.
		 Constructed validityStructure = new SEQUENCE();
		 validityStructure.addComponent2(notBefore.toAsn1());
		 validityStructure.addComponent2(notAfter.toAsn1());
		 certInfoSeq.addComponent2(validityStructure);

		 certInfoSeq.addComponent2(subject.toAsn1());
		 // 공개키 정보를 생성한다.
		 certInfoSeq.addComponent2(DERCoder.decode(publicKey.getEncoded()));


		 if (issuerUniqueId != null)
		 {
			 // toByteArray uses two's complement, so a value such as 128 gives the bytes 00 80;
			 // the unsigned read in parseFields turns these back into 128.
			 BitString bit = new BitString( issuerUniqueId.toByteArray() );
			 certInfoSeq.addComponent2(new ConSpec(1, bit, true) );
		 }


		 if (subjectUniqueId != null)
		 {
			 BitString bit = new BitString( subjectUniqueId.toByteArray() );
			 certInfoSeq.addComponent2(new ConSpec(2, bit, true) );
		 }

		 if ( extensions != null)
			 certInfoSeq.addComponent2(new ConSpec(3, extensions.toAsn1()) );


		 // Replaces any earlier TBS; sign hashes the encoding of this structure.
		 tbsInfo = new ASN1Info(certInfoSeq);


		}
		catch (ASN1Exception e)
		{
			throw new CertificateEncodingException(e.getMessage());
		}
		catch (X509ExtensionException e)
		{
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	/**
	 * Maps each flag to '1' or '0', so {true,false,true} becomes "101", which the setters parse in
	 * base 2 and store as 5. An empty array yields "", which BigInteger rejects with
	 * NumberFormatException.
	 */
	private String bitsToString(boolean[] bitsB)
	{
		int bLen = bitsB.length;
		StringBuffer bitsS = new StringBuffer();
		for(int i = 0;i < bLen ;i++)
		{
			if ( bitsB[i] ) bitsS.append((char)0x31);
			else bitsS.append((char)0x30);
		}
		return bitsS.toString();
	}

    /**
     * Reverses bitsToString for the getters, which pass in BigInteger.toString(2). That string has
     * no leading zeros, so leading false flags given to a setter come back dropped: {false,true}
     * returns {true}.
     */
    private boolean[] stringToBits(String bitsS)
	{
		int bLen = bitsS.length();
		boolean[] bitsB = new boolean[bLen];
		for(int i=0; i < bLen ;i++)
		{
			if ( bitsS.charAt(i) == 0x31) bitsB[i] = true;
			else bitsB[i] = false;
		}
		return bitsB;
	}

	@Override
	public ASN1 toAsn1()
	{
		// Returns the root of the whole outer certificate, not just the TBS.
		return certInfo.getRoot();
	}

	@Override
    public void verify(PublicKey2 key) throws CertificateException2, SignatureException, InvalidKeyException2
	{
		// A null provider selects the "hsjpki" provider in the overload below.
		verify(key,null);

	}

	@Override
	public void verify(PublicKey2 key, String provider) throws CertificateException2, SignatureException, InvalidKeyException2
	{
		byte[]     baSignature = null;
		byte[] 	   baTbs = null;

		if(provider == null)
			signatureEngine = Signature.getInstance(signatureAlgorithm.getOidName(),"hsjpki");
		else
			signatureEngine = Signature.getInstance(signatureAlgorithm.getOidName(),provider);

		try
		{
			// The signed data is the TBS bytes taken from certInfo, the same bytes
			// getTBSCertificate returns when certInfo has a root.
			baSignature = (byte[]) ( (BitString) certInfo.getComponentAt(2)).getValue();
			baTbs = certInfo.getSequenceBytes();
		}
		catch (ASN1Exception atx)
		{
			throw new CertificateException2(atx.toString());
		}
		signatureEngine.initVerify(key);
		signatureEngine.update(baTbs);
		// A mismatch is reported by exception rather than by return value, so a normal return
		// means the signature verified.
		if (!signatureEngine.verify(baSignature))
			throw new com.normerio.hsjpki.crypto.SignatureException("서명 검증 오류 발생!");

	}

	@Override
  	public void fromAsn1(ASN1 the_asn)
  	{
		// Parse failures become ASN1Exception and are then rethrown unchanged through
		// sneakyRethrow, so callers can receive a checked exception that this method does not
		// declare.
		try
		{
			certInfo = new ASN1Info(the_asn);
			if ( certInfo != null)
			{
				try
				{
					parseFields();
				}
				catch ( Exception x )
				{
					throw new ASN1Exception(x.toString());
				}
			}
		}
		catch (Throwable t)
		{
			// 선언되지 않은 검사 예외를 그대로 다시 던진다.
			throw sneakyRethrow(t);
		}
	}

	/**.
	 * 인증서를 주어진 값을 기반하여 지정된 알고리즘에 따라 서명한다.
	 */
	public void sign(AlgorithmID aid, PrivateKey2 d) throws CertificateException2, AlgorithmNotFoundException, InvalidKeyException2
	{

		// Assigned before encodeTbs so that the same algorithm ID is written both inside the TBS
		// and in the outer sequence.
		this.signatureAlgorithm = aid;
		this.signatureEngine = (Signature) aid.findEngine();
		// Throws if any mandatory field is unset, before the private key is used.
		encodeTbs();
		signatureEngine.initSign(d);
		try
		{
			signatureEngine.update(tbsInfo.getEncoded());
			// 인증서 전체를 생성한다.
			BitString b = new BitString(signatureEngine.sign());
			Constructed certSeq = new SEQUENCE();



			// The outer order is TBS, algorithm, signature. verify and getSignature rely on the
			// signature being at index 2.
			certSeq.addComponent2(tbsInfo.getRoot());
			certSeq.addComponent2(this.signatureAlgorithm.toAsn1());
			certSeq.addComponent2(b);

			// DER 인코딩을 수행하도록 한다.
			certInfo = new ASN1Info(certSeq);
		}
		catch (ASN1Exception e)
		{
			throw new CertificateException2(e.getMessage());
		}
		catch (SignatureException e)
		{
			throw new CertificateException2(e.getMessage());
		}
	}

	/**.
	 * 리더로 부터 인증서 데이터를 파싱한다.
	 */
	public void parse(InputStream dataIn)
		throws CertificateException2, IOException
	{
		try
		{
			// Reads one DER object from the stream; extension errors come out as RuntimeException
			// rather than CertificateException2.
			certInfo = new ASN1Info(dataIn);
			parseFields();
		}
		catch (ASN1Exception e)
		{
			throw new CertificateException2(e.toString());
		}
		catch (X509ExtensionException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setSubjectUniqueId(boolean[] bits)
	{
		// For example, {true,false,true} is stored as 5 (see bitsToString).
		subjectUniqueId = new BigInteger(bitsToString(bits),2);
	}

	@Override
	public byte[] getSigAlgParams()
	{
		try
		{
			// Returns null when the algorithm has no parameters; otherwise returns their DER
			// encoding.
			ASN1 prms = this.signatureAlgorithm.getParameters();
			if (prms == null)
				return null;
			else
				return new ASN1Info(prms).getEncoded();
		}
		catch (ASN1Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public java.util.Date getNotAfter()
	{
		return notAfter.getDate();
	}

	@Override
	public boolean[] getIssuerUniqueID()
	{
		if (issuerUniqueId == null) return null;

		// The binary string of the stored value, so the array length is its bit length without
		// leading zeros.
		String bitStr = issuerUniqueId.toString(2);
		return stringToBits(bitStr);
	}

	@Override
	public String getSigAlgName()
	{
		return signatureAlgorithm.getOidName();
	}

	@Override
	public java.util.Date getNotBefore()
	{
		return notBefore.getDate();
	}

	@Override
	public PublicKey2 getPublicKey()
	{
		return publicKey;
	}

	@Override
	public byte[] getEncoded() {
		return getEncodedInternal();

	}


	@Override
	public ObjectIdentifierSet getCriticalExtensionOIDs()
	{
		if (extensions==null) return null;
		return extensions.getCriticalOids();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension()
	{
		if (extensions==null) return false;
		else return extensions.hasUnknownExtensions();
	}


	@Override
	public ObjectIdentifierSet getNonCriticalExtensionOIDs()
	{
		if (extensions==null) return null;
		return extensions.getNonCriticalOids();
	}

	@Override
	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	@Override
	public String getSigAlgOID()
	{
		return signatureAlgorithm.getOidNumber();
	}

  	/**.
	 * DER 인코딩 된 TBS를 반환한다.
	 */
	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		try
		{
			// 인증서 정보가 있는 경우
			if (certInfo != null && certInfo.getRoot() != null)
				return certInfo.getSequenceBytes();

			// 없는 경우
			encodeTbs();
			return tbsInfo.getEncoded();
		}
		catch (ASN1Exception e)
		{
			throw new CertificateEncodingException(e.toString());
		}
	}

	@Override
	public Named getIssuerX500Principal()
	{
		return issuer;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getBasicConstraints()
	{
		// Returns -1 when there are no extensions, when BasicConstraints is absent or when reading
		// it fails; otherwise returns the path length constraint.
		if (extensions==null)
			return -1;

		try
		{
			BasicConstraints constraints = (BasicConstraints) extensions.getExtension(BasicConstraints.OID);

			if (constraints != null)
			{
				return constraints.getPathLenConstraint();
			}
		}
		catch (Exception e)
		{
		   return -1;
		}

		return -1;
	}

	@Override
	public boolean[] getSubjectUniqueID()
	{

	  	if (subjectUniqueId == null) return null;

		// As with the issuer ID, leading false bits are not returned.
		String bitStr = subjectUniqueId.toString(2);
		return stringToBits(bitStr);
	}


	@Override
	public byte[] getSignature()
	{
		try
		{

			BitString bitstr = (BitString) certInfo.getComponentAt(2);
			return (byte[]) bitstr.getValue();
		}
		catch (ASN1Exception e)
		{
			throw new RuntimeException(e.toString());
		}

	}

	@Override
	public Named getSubjectX500Principal()
	{
		return subject;
	}

	@Override
	public boolean[] getKeyUsage()
	{
		// 확장필드에서 값을 구한다.

		if (extensions==null)
			return null;

		try
		{
			// Any error while reading the extension gives null, the same result as an absent
			// KeyUsage.
			KeyUsage ku =  (KeyUsage) extensions.getExtension(KeyUsage.OID);
			if (ku != null) return ku.getBits();
		}
		catch (Exception e) {}

		return null;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		checkValidity(new java.util.Date());
	}

	public byte[] getEncodedInternal()
	{
		return certInfo.getEncoded();
	}

	public java.util.Enumeration getExtensionOids()
	{
		if (extensions==null)
			return null;

		return extensions.getExtensions();
	}

	public byte[] getTbsBytes()
	{
		// describe prints this value as the fingerprint.
		return certInfo.computeMd5();

	}

	public AlgorithmID getSigAlgId()
	{
		return signatureAlgorithm;
	}

	public boolean hasCriticalExtensions()
	{
		if (extensions == null) return false;
		return extensions.hasCriticalExtensions();
	}

    public void verify() throws CertificateException2, SignatureException, InvalidKeyException2
	{
		// Checks the signature against the certificate's own public key, so it succeeds only when
		// the same key pair signed it.
		verify(publicKey);
	}

	public int getExtensionCount()
	{
		if (extensions == null) return 0;
		else return extensions.size();
	}

	public void removeExtensions()
	{
		// Clearing and then nulling means a later encodeTbs writes no [3] field and no longer sets
		// version 3 because of extensions.
		if (extensions != null) extensions.clear();
		extensions = null;
	}

	public void setPublicKey(PublicKey2 key)
	{
		publicKey = key;
	}

	public void setIssuerDN(Named key)
	{
		try
		{
			// A ClassCastException from an argument that is not a Name becomes
			// IllegalArgumentException; null passes the cast and clears the issuer.
			issuer = (Name) key;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("발급자가 Name의 인스턴스가 아닙니다.");
		}
	}

	public void addExtension(X509BasicExtension x) throws X509ExtensionException
	{
		// The set is created on first use, and any extension added makes the next encoding version
		// 3.
		if (extensions == null)
			extensions = new X509Extensions();
		extensions.setExtension(x);
	}

	@Override
	public void checkValidity(java.util.Date d) throws CertificateExpiredException, CertificateNotYetValidException
	{
		// Both comparisons are strict, so a date equal to notBefore or to notAfter still counts as
		// valid.
		if (d.before(notBefore.getDate()))
			throw new CertificateNotYetValidException("Validity Error:yet");
		if (d.after(notAfter.getDate()))
			throw new CertificateExpiredException("Validity Error:Expired");
	}

	public X509BasicExtension getExtension(ObjectID oid) throws X509ExtensionInitException
	{
		if (extensions == null) return null;
		else return extensions.getExtension(oid);
	}

  	public void setNotBefore(java.util.Date d)
	{
		notBefore = new ChoiceOfTime(d);
	}

	@Override
	public byte[] getExtensionValue(String oid)
	{
		if (extensions == null) return null;
		else return extensions.getExtensionBytes(oid);
	}


	/**.
	 * 지정된 멤버 표준 또는 확장 필드가 인증서에 포함되었는지 알려준다.
	 */
	public boolean hasExtension(ObjectID oid)
	{
		if (extensions ==null) return false;
		else return extensions.hasExtension(oid);
	}

	public void setSubjectDN(Named key)
	{
		try
		{
			// As in setIssuerDN, a non-Name gives IllegalArgumentException and null clears the
			// subject.
			subject = (Name) key;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("소유자가 Name의 인스턴스가 아닙니다.");
		}
	}

	/**.
	 * 발급자 고유번호(Issuer Unique ID) 필드를 수정한다.
	 */
	public void setIssuerUniqueId(boolean[] v)
	{
		issuerUniqueId = new BigInteger(bitsToString(v),2);
	}

	public void writeTo(OutputStream os) throws IOException
	{
		certInfo.write(os);
	}

	public void setNotAfter(java.util.Date d)
	{
		notAfter = new ChoiceOfTime(d);
	}

	public String describe(boolean verboseMode)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("버전: X.509 " + "v" + version + "\n");
		if (serialNumber != null)
			sb.append("일련번호: " + serialNumber + "\n");
		if (signatureAlgorithm != null) {
			try
			{
				sb.append("서명 알고리즘: " + signatureAlgorithm.getAlgorithmName() + "\n");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.toString());
			}
        }
		if (issuer != null)
			sb.append("발급자: " + issuer + "\n");
		if (notBefore != null)
			sb.append("유효기간 시작시각: " + notBefore + "\n");
		if (notAfter != null)
			sb.append("유효기간 종료시각: " + notAfter + "\n");
		if (subject != null)
			sb.append("소유자: " + subject + "\n");
		if (publicKey != null)
			sb.append(publicKey.toString());
		if (issuerUniqueId != null)
			sb.append( "발급자 UID: " + issuerUniqueId + "\n");
		if (subjectUniqueId != null)
			sb.append("소유자 UID: " + subjectUniqueId + "\n");
		sb.append("\n");
		if (extensions != null)
		{
			if (verboseMode)
				sb.append(extensions);
			else
				sb.append("확장필드: " + this.extensions.size() + "개\n");
		}
		// The fingerprint comes from getTbsBytes, which reads certInfo, so it reflects the last
		// parsed or signed encoding.
		sb.append("인증서 Fingerprint: " + ArrayUtils.toHexString(getTbsBytes()) + "\n");
		return sb.toString();
	}

	public void setSerialNumber(BigInteger value)
	{
		serialNumber = value;
	}

	@Override
	public String toString() {
		return describe(false);
	}

	/**
	 * The cast to T is erased, so the compiler treats the throw as unchecked and any Throwable
	 * passes through as it is; the RuntimeException return type only lets callers write throw and
	 * is never actually returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
