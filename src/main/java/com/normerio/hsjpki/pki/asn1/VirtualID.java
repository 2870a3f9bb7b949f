package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

/**
 * 가상주민번호에 대한 ASN.1 클래스.
 */
public class VirtualID implements ASN1Structure
{
    /**
     * Encoded as SEQUENCE { AlgorithmIdentifier, hash OCTET STRING }.
     */
    private AlgorithmID algorithm;
    private byte[] hash;

    /**
     * Constructor.
     */
    public VirtualID()
    {}

    /**
     * Constructor.
     * ASN.1 인코딩된 객체로부터 클래스 생성.
     *
     * @param virtualID VirtualID 를 ASN.1 로 인코딩한 객체
     */
    public VirtualID(ASN1 virtualID)
    {
        fromAsn1(virtualID);
    }

    /**
     * Constructor.
     *
     * @param algorithm 해쉬 알고리즘 정보
     * @param hash 해쉬값
     */
    public VirtualID(AlgorithmID algorithm, byte[] hash)
    {
        this.algorithm = algorithm;
        // The array is stored as passed, so later changes by the caller show through getHash and
        // toAsn1.
        this.hash = hash;
    }

    /**
     * ASN.1 필드로 변환.
     *
     * @return VirtualID ASN.1 인코딩된 객체
     */
    @Override
    public ASN1 toAsn1()
    {
        SEQUENCE virtualID = new SEQUENCE();

        // AlgorithmIdentifier 인코딩
        virtualID.addComponent(algorithm.toAsn1());

        // 해쉬값 인코딩
        virtualID.addComponent(new OctetString(hash));

        // 구성요소 반환
        return virtualID;
    }

    /**
     * ASN.1 객체로부터 Java 클래스를 생성함.
     *
     * @param virtualID VirtualID 를 ASN.1 로 인코딩한 객체
     * @throws ASN1Exception VirtualID 구조가 아닌 ASN.1 구조가 넘어왔을 경우 발생
     */
    @Override
    public void fromAsn1(ASN1 virtualID)
    {
        try
        {
            // 디코딩된 ASN.1 객체로부터 항목 추출
            algorithm = new AlgorithmID(virtualID.getComponentAt(0));
            // The second component is either the OctetString itself or a ConSpec whose first
            // component is the OctetString; any other shape fails the cast.
            ASN1 hashField = virtualID.getComponentAt(1);
            if (hashField instanceof ConSpec)
            {
                hashField = ((ConSpec) hashField).getComponentAt(0);
            }
            hash = ((OctetString) hashField).getBytes();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing component or wrong type, becomes an ASN1Exception
            // carrying only the original's toString text, thrown without a throws clause.
            throw sneakyThrow(new ASN1Exception(e.toString()));
        }
    }

    /**
     * 해쉬모듈 정보 반환.
     *
     * @return 해쉬모듈 정보
     */
    public AlgorithmID getAlgorithm()
    {
        return algorithm;
    }

    /**
     * 해쉬값 반환.
     *
     * @return 해쉬값
     */
    public byte[] getHash()
    {
        return hash;
    }

    /**
     * VirtualID 를 문자열로 반환.
     *
     * @return VirtualID 의 해쉬값을 문자열로 변환한 값
     */
    @Override
    public String toString()
    {
        return ArrayUtils.toHexString(hash);
    }

    /**
     * 예외를 throws 선언 없이 그대로 던진다.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, so the compiler accepts throwing a
        // checked exception. The return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
