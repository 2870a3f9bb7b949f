package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.Signature;

import java.io.IOException;
import java.util.Hashtable;

/**
 * <pre>
 * 
 * AlgorithmIdentifier ::= SEQUENCE {
 * 			algorithm				OBJECT IDENTIFIER,
 * 			parameters				ANY DEFINED BY algorithm OPTIONAL }
 * 
 * 알고리즘 식별자를 표현한다. 
 * </pre> 
 */

public class AlgorithmID implements ASN1Structure {

	// 알고리즘 OID 별 엔진 이름, 아래 상수들보다 먼저 초기화되어야 한다.
	private static Hashtable oidNames = new Hashtable();

	/** 1.2.410.200004.1.21 : KCDSA Algorithm */
	public static AlgorithmID kcdsaAlgorithm = new AlgorithmID(
			"1.2.410.200004.1.21", "KCDSA Algorithm", "KCDSA");

	/** 1.2.840.113549.1.1.1 : RSA Encryption */
	public static AlgorithmID rsaEncryption = new AlgorithmID(
			"1.2.840.113549.1.1.1", "RSA Encryption", "RSA");

	/** 1.2.840.113549.1.1.2 : MD2withRSA Encryption */
	public static AlgorithmID md2WithRsa = new AlgorithmID(
			"1.2.840.113549.1.1.2", "MD2withRSA Encryption", "MD2withRSA");

	/** 1.2.840.113549.1.1.4 : MD5withRSA Encryption */
	public static AlgorithmID md5WithRsa = new AlgorithmID(
			"1.2.840.113549.1.1.4", "MD5withRSA Encryption", "MD5withRSA");

	/** 1.2.840.113549.1.1.5 : SHA1withRSA Encryption */
	public static AlgorithmID sha1WithRsa = new AlgorithmID(
			"1.2.840.113549.1.1.5", "SHA1withRSA Encryption", "SHA1withRSA");

	/** 1.2.410.200004.1.9 : SHA1withKCDSA */
	public static AlgorithmID sha1WithKcdsa = new AlgorithmID(
			"1.2.410.200004.1.9", "SHA1withKCDSA", "SHA1withKCDSA");

	/** 1.2.840.113549.1.1.11 : SHA256withRSA Encryption */
	public static AlgorithmID sha256WithRsa = new AlgorithmID(
			"1.2.840.113549.1.1.11", "SHA256withRSA Encryption", "SHA256withRSA");

	/** 1.2.410.200004.1.27 : SHA256withKCDSA */
	public static AlgorithmID sha256WithKcdsa = new AlgorithmID(
			"1.2.410.200004.1.27", "SHA256withKCDSA", "SHA256withKCDSA");

	/** 1.2.840.113549.1.1.7 : id-RSAES-OAEP */
	public static AlgorithmID rsaesOaep = new AlgorithmID(
			"1.2.840.113549.1.1.7", "id-RSAES-OAEP", "RSA-OAEP");

	/** 1.3.14.3.2.29 : SHA1WithRSAEncryption */
	public static AlgorithmID oiwSha1WithRsa = new AlgorithmID(
			"1.3.14.3.2.29", "SHA1withRSA Encryption", "SHA1withRSA");

	/** 1.2.840.113549.1.5.3 : PBEwithMD5andDES-CBC */
	public static AlgorithmID pbeMd5AndDes = new AlgorithmID(
			"1.2.840.113549.1.5.3", "PBEwithMD5andDES-CBC", "PBEWithMD5AndDES");

	/** 1.2.410.200004.13.1.5 : PBEwithHAS160andSEED-CBC */
	public static AlgorithmID pbeHas160AndSeed = new AlgorithmID(
			"1.2.410.200004.13.1.5", "PBEwithHAS160andSEED-CBC", "PBEWithHAS160AndSEED");

	/** 1.2.410.200004.1.15 : PBEwithSHA1andSEED-CBC */
	public static AlgorithmID pbeSha1AndSeed = new AlgorithmID(
			"1.2.410.200004.1.15", "PBEwithSHA1andSEED-CBC", "PBEWithSHA1AndSEED");

	/** 1.2.840.113549.1.5.13 : PBES2 */
	public static AlgorithmID pbes2 = new AlgorithmID(
			"1.2.840.113549.1.5.13", "PBES2", "PBES2WithSHAAndSEED");

	/** 1.2.840.113549.1.12.1.3 : PBEwithSHAand3KeyTripleDES-CBC */
	public static AlgorithmID pbeShaAnd3Des = new AlgorithmID(
			"1.2.840.113549.1.12.1.3", "PBEwithSHAand3KeyTripleDES-CBC", "PBEWithSHAAnd3DES");

	/** 2.5.8.1.1 : Rsa Algorithm */
	public static AlgorithmID rsaAlgorithm = new AlgorithmID(
			"2.5.8.1.1", "RSA", "RSA");

	/** 1.2.840.113549.3.4 : Rc4 Algorithm */
	public static AlgorithmID rc4 = new AlgorithmID("1.2.840.113549.3.4",
			"RC4", "RC4/ECB/PKCS5Padding");

	/** 1.2.840.113549.3.7 : DES-EDE3-CBC */
	public static AlgorithmID desEde3Cbc = new AlgorithmID(
			"1.2.840.113549.3.7", "DES-EDE3-CBC",
			"DESede/CBC/PKCS5Padding");

	/** 1.3.14.3.2.7 : DES-CBC */
	public static AlgorithmID desCbc = new AlgorithmID("1.3.14.3.2.7",
		"DES-CBC", "DES/CBC/PKCS5Padding");

	/** 1.2.410.200004.1.4 : SEED-CBC */
	public static AlgorithmID seedCbc = new AlgorithmID("1.2.410.200004.1.4",
			"SEED-CBC", "SEED/CBC/PKCS5Padding");

	/** 1.2.410.200004.1.2 : HAS-160 Algorithm */
	public static AlgorithmID has160 = new AlgorithmID("1.2.410.200004.1.2",
			"HAS160", "HAS160");

	/** 1.2.840.113549.2.5 : Md5 Algorithm */
	public static AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5",
		"MD5", "MD5");

	/**  1.3.14.3.2.26 : Sha Algorithm */
	public static AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA",
		"SHA");

	/**
	 * SHA 에 대한 별칭이다.
	 */
	public static AlgorithmID shaAlias = sha;

	/** 2.16.840.1.101.3.4.2.1 : SHA-256 Algorithm */
	public static AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1",
			"SHA-256", "SHA256");

	/****************************************************************************
	 *
	 *									ATTRIBUTES
	 *
	 ****************************************************************************/
	private ObjectID oid;
	/**
	 * null means the parameters are absent. toAsn1() replaces that with an ASN.1 NULL.
	 */
	private ASN1 parameters;

	/****************************************************************************
	 *
	 *									CONSTRUCTORS
	 *
	 ****************************************************************************/
	/**
	 * 기본 생성자, 아무런 내부 변수 설정 없다.
	 */
	public AlgorithmID() {
		// Used by clone(), which fills both fields itself.
		oid = null;
		parameters = null;
	}

	/**
	 * ASN.1 형식의 서명 알고리즘 식별자를 초기화한다.
	 * <pre>
	 * AlgorithmIdentifier ::= SEQUENCE {
	 * 		algorithm              OBJECT IDENTIFIER,
	 * 	    parameters             ANY DEFINED BY algorithm OPTIONAL }
	 * </pre>
	 *
	 * @param val ASN.1 시퀀스 - {algorithm, parameters}
	 */
	public AlgorithmID(ASN1 val) {
		fromAsn1(val);
	}

	/**
	 * Algorithm ID 를 생성한다.
	 * 
	 * @param oid ObjectID 에 대한 설정
	 * @param parameters parameter 에 대한 설정
	 */
	public AlgorithmID(ObjectID oid, ASN1 parameters) {
		this.oid = oid;
		this.parameters = parameters;
	}

	/**
	 * 알고리즘 식별자를 초기화한다
	 *
	 * @param stream Algorithm 의 정보를 담고 있는 스트림
	 * @exception IOException
	 */
	public AlgorithmID(DERInputStream stream)
		throws IOException {
		// The parameters are whatever follows the OID inside the sequence. A decode failure is
		// turned into an IOException and the cause is dropped.
		DERInputStream sequenceStream = stream.readSequence();
		oid = sequenceStream.readObjectIdentifier();
		try {
			if (sequenceStream.available() != 0) parameters = DERCoder.decode(sequenceStream);
		} catch (ASN1Exception asn1Excp) {
			throw new IOException("알고리즘 매개변수 복호화 오류!");
		}
	}

	/**
	 * 알고리즘 식별자를 초기화한다.
	 *
	 * @param oid				ObjectID
	 * @param oidName			알고리즘의 명칭
	 * @param engineName		JCA 알고리즘의 명칭
	 */
	public AlgorithmID(String oid, String oidName, String engineName) {
		// Registering writes to the shared oidNames map. A later constant with an equal OID
		// replaces the engine name. Different OIDs may share a name, as rsaEncryption and
		// rsaAlgorithm both do with "RSA".
		this.oid = new ObjectID(oid, oidName);
		if (engineName != null) {
			oidNames.put(this.oid, engineName);
		}

		parameters = null;
	}

	/****************************************************************************
	 *
	 *									METHODS
	 *
	 ****************************************************************************/
	/**
	 * 알고리즘 식별자를 ASN.1 형식으로 convert 한다.
	 * {algorithm, parameters}의 ASN.1 시퀀스 로 변환하여 반환한다.
	 * 매개변수가 null이면 ASN.1 NULL 값으로 변환한다.
	 */
	@Override
	public ASN1 toAsn1() {
		Constructed val = new SEQUENCE();
		val.addComponent2(oid);
		// This changes the field. After the first encoding, getParameters() returns NULL instead
		// of null, and newEngine() no longer reports missing parameters.
		if (parameters == null)  parameters = new NULL();
		val.addComponent2(parameters);
		return val;
	}

	/**
	 * 암호 엔진으로부터 알고리즘 매개변수들을 가져오고,
	 * 그 매개변수로 부터 ASN.1 값을 얻어낸다.
	 *
	 * @param aParams	AlgorithmsParameters
	 */
	public void loadParameters(AlgorithmParameters aParams) {
		try {
			// The provider's encoded parameters are parsed back into an ASN.1 tree. Checked
			// failures become RuntimeException carrying only the message text.
			parameters = new ASN1Info(aParams.getEncoded()).getRoot();
		} catch (IOException ioExp) {
			throw new RuntimeException(ioExp.toString());
		} catch (ASN1Exception asn1Excp) {
			throw new RuntimeException(asn1Excp.toString());
		}
	}

	/**
	 * 알고리즘 식별자를 {algorithm, parameters} 의 ASN.1 시퀀스 로 부터 생성한다.
	 *
	 * @param	val				AlgorithmID에 대하여 인코딩된 ASN.1 시퀀스
	 */
	@Override
	public void fromAsn1(ASN1 val) {
		try {
			//AlgorithmID에 대한 ASN.1 시퀀스를 디코딩한다.
			oid = (ObjectID) val.getComponentAt2(0);
			//파라미터가 있는 경우를 체크한다.
			if ((val.countComponents2()) == 2) {
				this.parameters = val.getComponentAt2(1);
			}
		} catch(Exception e) {
			// Any failure, such as a non-OID first component, surfaces as an ASN1Exception even
			// though this method does not declare it. The original cause is lost.
			throw sneakyThrow(new ASN1Exception("ASN.1 AlgorithmID 타입이 없습니다."));
		}
	}

	/**
	 * 알고리즘 이름을 돌려준다.
	 *
	 * @return  		알고리즘의 명칭
	 */
	public String getOidName() {
		return oid.getName();
	}

	/**
	 * oid를 반환한다.
	 */
	public ObjectID getOid() {
		return oid;
	}

	/**
	 * 이 알고리즘의 엔진 이름을 돌려준다.
	 *
	 * @return  this의 명칭
	 * @exception AlgorithmNotFoundException 이 알고리즘의 엔진 이름이 등록되어 있지 않을 경우
	 */
	public String getAlgorithmName() throws AlgorithmNotFoundException {
		// Only OIDs built through the string constructor have a name here.
		String name = (String) oidNames.get(oid);
		if (name != null) return name;

		throw new AlgorithmNotFoundException(
			new StringBuilder(String.valueOf(getOidNumber())).append("이 구현되어 있지 않습니다.").toString());
	}

	/**
	 * 이 알고리즘을 위한 암호화, 메세지 다이제스트 또는 서명 객체를 생성한다.
	 * @return  암호객체 
	 * @exception AlgorithmNotFoundException 이 기능이 this를 구현하고 있지 않을 경우
	 */
	public Object findEngine() throws AlgorithmNotFoundException {

		Object engine = null;

		// Lookup order is cipher by dotted OID, then digest by name, then signature by name, then
		// signature by OID. The first one found wins, and all failures collapse into one
		// AlgorithmNotFoundException.
		try
		{
			engine = Cipher2.getInstance(oid.getID(), "hsjpki" );
		}  
		catch (Exception e )
		{
			try
			{
				engine =  MessageDigest2.getInstance(oid.getName(), "hsjpki");
			}
			catch (Exception e1 )
			{
				try
				{
					engine = Signature.getInstance(oid.getName(), "hsjpki");
				}
				catch (Exception e2 )
				{
					try
					{
						engine = Signature.getInstance(oid.getID(), "hsjpki");
					}
					catch (Exception e3 )
					{
						throw new AlgorithmNotFoundException(
							new StringBuilder(String.valueOf(oid.getID())).append("이 구현되어 있지 않습니다.").toString());
					}
				}
			}	
		}
		
		return engine;
	}

	/**
	 * 이 알고리즘의 Oid 번호를 돌려준다.
	 *
	 * @return		점으로 분리된 이 알고리즘 식별자.
	 */
	public String getOidNumber() {
		return oid.getID();
	}

	/**
	 * 알고리즘의 매개변수를 돌려준다.
	 * @return  알고리즘 매개변수. 매개변수가 없으면 null.
	 */
	public ASN1 getParameters() {
		return parameters;
	}

	/**
	 * 복제본 작성.
	 * @return 이 알고리즘 식별자의 복사본
	 */
	@Override
	public Object clone() {
		AlgorithmID copy = new AlgorithmID();
		// The copy is shallow: it shares the OID and the parameter tree with the original.
		copy.parameters = this.parameters;
		copy.oid = this.oid;
		return copy;
	}

	/**
	 * 이 알고리즘을 위한 new AlgorithmParameter 개체를 만든다.
	 * @return 새로운 AlgorithmParameters 개체.
	 * @param	algName				알고리즘 이름
	 * @exception AlgorithmNotFoundException 알고리즘 매개변수가 없을 경우.
	 */
	public AlgorithmParameters newEngine(String algName) throws AlgorithmNotFoundException {

		try {
			if ( parameters == null ) {
				throw new AlgorithmNotFoundException("알고리즘 매개변수가 없습니다.");
			} else {
				AlgorithmParameters p =	AlgorithmParameters.getInstance(algName, "hsjpki");
				// The provider gets the DER encoding of the stored parameter tree.
				p.init(DERCoder.encode(parameters));
				return p;
			}
		} catch (ProviderNotFoundException e) {
			throw new RuntimeException(e.toString());
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * 비교.
	 * @return this가 다른 객체와 같은경우 true.
	 * @param	other				비교할 객체
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AlgorithmID )) {
			return false;
		}

		AlgorithmID that = (AlgorithmID)other;
		// Only the OID is compared, so IDs with different parameters are equal.
		return oid.equals(that.oid);
	}

	/**
	 * 알고리즘 매개변수를 설정한다.
	 */
	public void setParameters(ASN1 val) {
		parameters = val;
	}

	/**
	 * 주 컨텐츠들에서  string으로 변경
	 * Format: OID(매개변수포함)
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(oid.getID());

		// An ASN.1 NULL counts as no parameters, so the output is the same before and after
		// toAsn1().
		if (parameters == null || parameters.isType(ASN1Type.nullType)) {
			return buf.toString();
		}

		buf.append("(매개변수 포함)");
		return buf.toString();
	}

	// 선언되지 않은 검사 예외를 그대로 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased, so the checked exception passes through unchecked. The
		// return type only lets callers write "throw sneakyThrow(...)". This method never returns
		// normally.
		throw (T) thrown;
	}
}
