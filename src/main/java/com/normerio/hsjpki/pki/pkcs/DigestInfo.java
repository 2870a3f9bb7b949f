/*
 * Holds a DigestInfo, an AlgorithmID paired with the digest bytes. toAsn1 builds the SEQUENCE of
 * the algorithm identifier and an OctetString of the digest. fromAsn1 reads component 0 as the
 * algorithm and component 1's value as the bytes. Any parse failure is converted to an
 * ASN1Exception and thrown through sneakyThrow, so fromAsn1 and the ASN1 constructor declare no
 * checked exception.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

/**
 * 스키마:
 * 
 * <pre>
 * 	DigestInfo ::= 
 * 			SEQUENCE {
 * 					digestAlgorithm  DigestAlgorithmIdentifier,
 * 					digest           Digest
 * 			}
 * 
 * 	DigestAlgorithmIdentifier ::= AlgorithmIdentifier
 * 	
 * 	Digest ::= OCTET STRING
 * </pre>
 */
public class DigestInfo implements ASN1Structure {

    private AlgorithmID algorithmId;
    private byte[] digest;

    /**
     * Parses immediately through fromAsn1, so a malformed structure fails during construction.
     */
    public DigestInfo(ASN1 asn) {
        fromAsn1(asn);
    }

    public DigestInfo(AlgorithmID algorithmId, byte[] digest) {
        this.algorithmId = algorithmId;
        this.digest = digest;
    }

    /**
     * 다이제스트 알고리즘 ID를 반환한다.
     * 
     * @return 다이제스트 알고리즘 ID
     */
    public AlgorithmID getAlgorithmId() {
        return this.algorithmId;
    }

    /**
     * 다이제스트 값을 반환한다.
     * 
     * @return 다이제스트 값
     */
    public byte[] getDigest() {
        return this.digest;
    }

    /**
     * 바이트 배열으로 인코딩된 DigestInfo를 구한다.
     * 
     * @return DER 형식으로 부호화된 DigestInfo 바이트 배열
     */
    public byte[] getEncoded() {
        return DERCoder.encode(toAsn1());
    }

    @Override
    public ASN1 toAsn1() {
        Constructed seq = new SEQUENCE();
        // The algorithm identifier must come first and the digest second, matching the schema and
        // the indices read in fromAsn1.
        seq.addComponent2(this.algorithmId.toAsn1());
        seq.addComponent2(new OctetString(this.digest));
        return seq;
    }

    public String describe(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("다이제스트 알고리즘: " + this.algorithmId + "\n");
        sb.append("다이제스트: " + this.digest.length + " 바이트 [" + ArrayUtils.toHex(this.digest, 0, 5)
                + "...]\n");
        return sb.toString();
    }

    @Override
    public void fromAsn1(ASN1 structure) {
        try {
            this.algorithmId = new AlgorithmID(structure.getComponentAt2(0));
            // The cast requires component 1's value to be a byte array. Any other type, or a
            // missing component, ends up in the catch below.
            this.digest = (byte[]) structure.getComponentAt2(1).getValue();
        } catch (Exception e) {
            // 인터페이스가 검사 예외를 선언하지 않으므로 ASN1Exception을 그대로 던진다.
            throw sneakyThrow(new ASN1Exception(e.toString()));
        }
    }

    @Override
    public String toString() {
        return describe(false);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
