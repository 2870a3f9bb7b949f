/*
 * Carries the salt, iteration count and IV used by PBES2 and converts them between a
 * PBES2ParamSpec, DER bytes and text. The DER form is a SEQUENCE of two AlgorithmIDs. The first is
 * PBKDF2, whose parameters are a SEQUENCE { salt, count, optional key length }. The second must be
 * SEED-CBC, with the IV as an OCTET STRING. Encoding always writes PBKDF2 and SEED-CBC with salt
 * and count but never a key length, and both format-taking methods ignore the format and use the
 * default DER methods.
 */
package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmParametersSpi;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.PBES2ParamSpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * PKCS #5의 version 2.0에서 사용되는 알고리즘 매개변수를
 * 구현한 클래스
 */
public class PBES2Parameters extends AlgorithmParametersSpi {

	/**
	 * 반복횟수
	 */
	private int iterationCount;

	/**
	 * 첨가문(salt)
	 */
	private byte[] salt;

	/**
	 * 초기화벡터(IV)
	 */
	private byte[] iv = null;

	/**
	 * PBES2Parameters의 생성자
	 */
	public PBES2Parameters() {}

	/**
	 * AlgorithmParameterSpec을 반환한다.
	 * 
	 * @param type AlgorithmParameterSpec을 변환할 클래스
	 * @return AlgorithmParameterSpec
	 */
	@Override
	protected AlgorithmParameterSpec getParameterSpec(Class type) throws InvalidParameterSpecException {
		AlgorithmParameterSpec spec = new PBES2ParamSpec(salt, iterationCount, iv);
		// The spec is returned only when type is PBES2ParamSpec or a subtype of it; any other
		// class throws InvalidParameterSpecException.
		if(PBES2ParamSpec.class.isAssignableFrom(type)) {
			return spec;
		}
		else {
			throw new InvalidParameterSpecException("클래스 " + type.getName() + "로 변환할 수 없습니다.");
		}
	}

	/**
	 * 매개변수를 문자열로 반환한다.
	 * 
	 * @return 매개변수에 대한 설명문자열
	 */
	@Override
	protected String toText() {
		StringBuffer buf = new StringBuffer();
		buf.append("첨가문(salt): " + ArrayUtils.toString(salt) + "\n");
		buf.append("반복회수(iteration count): " + iterationCount + "\n");
		buf.append("초기화벡터(IV): " + ArrayUtils.toString(iv) + "\n");
		return buf.toString();
	}

	@Override
	protected void init(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		if(spec instanceof PBES2ParamSpec) {
			PBES2ParamSpec pbes2Spec = (PBES2ParamSpec)spec;
			salt = pbes2Spec.getSalt();
			iterationCount = pbes2Spec.getIterationCount();
			// Values are taken from the spec without any length check here; PBES2WithSHAAndSEED
			// checks salt and IV length later, when it derives the key.
			iv = pbes2Spec.getIv();
		}
		else {
			throw new InvalidParameterSpecException("매개변수는 PBES2ParamSpec이어야 합니다.");
		}
	}

	@Override
	protected void init(byte[] params) throws IOException {
		try {
			// The outer SEQUENCE is read by position: component 0 is the key derivation
			// AlgorithmID and component 1 the cipher AlgorithmID.
			ASN1 asn = DERCoder.decode(params);
			// 키 유도 함수 매개변수
			ASN1 pbkdf2Param = new AlgorithmID(asn.getComponentAt(0)).getParameters();
			// salt
			salt = (byte[])pbkdf2Param.getComponentAt(0).getValue();
			// iterationCount
			if(pbkdf2Param.countComponents() >= 2) {
				// With two or more components, the second is the count. With the salt alone, the count
				// keeps its current value, which is 0 on a fresh instance.
				iterationCount = ((BigInteger)pbkdf2Param.getComponentAt(1).getValue()).intValue();
			}
			// 키 길이는 읽기만 하고 사용하지 않는다
			if(pbkdf2Param.countComponents() >= 3 && pbkdf2Param.getComponentAt(2) instanceof INTEGER) {
				iterationCount = ((BigInteger)pbkdf2Param.getComponentAt(1).getValue()).intValue();
				int keyLength = ((BigInteger)pbkdf2Param.getComponentAt(2).getValue()).intValue();
			}
			AlgorithmID id = new AlgorithmID(asn.getComponentAt(1));
			// Only an identifier equal to AlgorithmID.seedCbc is accepted, and its parameters must
			// be an OCTET STRING or the cast throws ClassCastException.
			if(id.equals(AlgorithmID.seedCbc)) {
				iv = ((OctetString)id.getParameters()).getOctets();
			}
			else {
				// Thrown as ASN1Exception so the catch below turns it into the same IOException as
				// a malformed encoding.
				throw new ASN1Exception("지원되지 않는 알고리즘 식별자입니다.");
			}
		}
		catch(ASN1Exception e) {
			throw new IOException("DER 복호화 오류: " + e.toString());
		}
	}

	@Override
	protected void init(byte[] params, String format) throws IOException {
		init(params);
	}

	@Override
	protected byte[] getEncoded(String format) {
		return getEncoded();
	}

	@Override
	protected byte[] getEncoded() {
		Constructed seq = new SEQUENCE();
		// params becomes the PBKDF2 parameter SEQUENCE { OCTET STRING salt, INTEGER count }, which
		// is the shape init(byte[]) reads back.
		Constructed params = new SEQUENCE();
		params.addComponent(new OctetString(salt));
		params.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
		AlgorithmID pkcs5PBKDF2 = new AlgorithmID(ObjectID.pkcs5PBKDF2, params);
		// The shared seedCbc constant is cloned before setParameters, so the IV is set on the copy
		// and the constant keeps its own parameters.
		AlgorithmID seedCBC = (AlgorithmID)AlgorithmID.seedCbc.clone();
		seedCBC.setParameters(new OctetString(iv));
		seq.addComponent(pkcs5PBKDF2.toAsn1());
		seq.addComponent(seedCBC.toAsn1());
		return DERCoder.encode(seq);
	}
}
