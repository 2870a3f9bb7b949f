/*
 * Holds a PBE salt and iteration count and moves them between three forms: parameter spec objects,
 * DER bytes and readable text. Callers fill it through one of the init methods and read it back
 * through getParameterSpec or getEncoded. The init methods take a PBEParamSpec, a
 * PBEKeyParameterSpec, or a DER SEQUENCE of an OCTET STRING salt and an optional INTEGER count.
 * The count starts at 1, so decoding a SEQUENCE that holds only the salt leaves 1 in place on a
 * fresh instance.
 */
package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmParametersSpi;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * 패스왈드 기반 암호화를 위한 알고리즘 매개변수
 */
public class PBEParameters extends AlgorithmParametersSpi {

	/**
	 * 반복횟수
	 */
	private int iterationCount = 1;

	/**
	 * 첨가문(salt)
	 */
	private byte[] salt;

	/**
	 * PBEParameters의 생성자
	 */
	public PBEParameters() {}

	/**
	 * AlgorithmParameterSpec을 반환한다.
	 * 
	 * @param type AlgorithmParameterSpec을 변환할 클래스
	 * @return AlgorithmParameterSpec
	 */
	@Override
	protected AlgorithmParameterSpec getParameterSpec(Class type) {
		// Always builds a PBEParamSpec from the current fields, and the type argument is not
		// consulted.
		AlgorithmParameterSpec spec = new PBEParamSpec(salt, iterationCount);
		return spec;
	}

	/**
	 * 매개변수를 문자열로 반환한다.
	 * 
	 * @return 매개변수에 대한 설명문자열
	 */
	@Override
	protected String toText() {
		StringBuffer buf = new StringBuffer();
		buf.append("첨가문(s): " + ArrayUtils.toString(salt) + "\n");
		buf.append("반복회수(ic): " + iterationCount + "\n");
		return buf.toString();
	}

	@Override
	protected void init(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		if(spec instanceof PBEParamSpec) {
			PBEParamSpec pbeSpec = (PBEParamSpec)spec;
			salt = pbeSpec.getSalt();
			iterationCount = pbeSpec.getIterationCount();
		}
		else if(spec instanceof PBEKeyParameterSpec){
			PBEKeyParameterSpec pbeSpec = (PBEKeyParameterSpec)spec;
			// getSalt on PBEKeyParameterSpec returns the second array given to its constructor,
			// not the first, and the key length it carries is not kept here.
			salt = pbeSpec.getSalt();
			iterationCount = pbeSpec.getIterationCount();
		}
		else {
			throw new InvalidParameterSpecException("매개변수는 PBEParameterSpec이어야 합니다.");
		}
	}

	@Override
	protected void init(byte[]params) throws IOException {
		try {
			ASN1 asn = DERCoder.decode(params);
			// Component 0 must decode to a byte array, the OCTET STRING salt; any other value type
			// fails the cast with a ClassCastException rather than an IOException.
			salt = (byte[])asn.getComponentAt(0).getValue();
			if(asn.countComponents() == 2) {
				// intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE comes
				// out wrapped.
				iterationCount = ((BigInteger)asn.getComponentAt(1).getValue()).intValue();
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
		// Output is the same SEQUENCE { salt, count } that init(byte[]) reads, and the count is
		// always written, so a round trip keeps both values.
		seq.addComponent(new OctetString(salt));
		seq.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
		return DERCoder.encode(seq);
	}
}
