package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

/**
 * 인증서 취소 목록(CRL)에 대한 배포 지점을 표현한다.
 */
public class DistributionPoint
{
    /**
     * Each constant is a bit of reasonFlags. Value 1 matches the first digit of the reasons bit
     * string, 2 the second, and so on.
     */
    public static int REASON_KEY_COMPROMISE = 0x02;

    public static int REASON_UNUSED = 0x01;

    public static int REASON_SUPERSEDED = 0x10;

    public static int REASON_CERTIFICATE_HOLD = 0x40;

    public static int REASON_CESSATION_OF_OPERATION = 0x20;

    public static int REASON_CA_COMPROMISE = 0x04;

    public static int REASON_AFFILIATION_CHANGED = 0x08;

    /**
     * Marks the reasons field as absent, and toAsn1 then leaves it out.
     */
    private static final int NO_REASON_FLAGS = -1;

    /**
     *
     * [0] distributionPoint      (DistributionPointName OPTIONAL),
     * [1] reasons                OPTIONAL,
     * [2] cRLIssuer              GeneralNames OPTIONAL }
     */

    private int reasonFlags = NO_REASON_FLAGS;

    // [2] cRLIssuer            GeneralNames OPTIONAL
    private GeneralNames crlIssuer;

    private ASN1Structure distributionPoint; // [0] distributionPoint DistributionPointName OPTIONAL

    /**
     * 이 ASN.1 구조를 생성하는 새로운 인스턴스(instance)를 생성합니다.
     */
    public DistributionPoint()
    {

    }

    /**
     * ASN.1 구조의 인증서 취소 목록에 대한
     * 배포 지점을 표현하는 객체를 생성합니다.
     *
     * @param asn ASN1 입력 ASN.1 구조
     * @throws ASN1Exception ASN.1 객체 구성을 잘못되었을 경우
     * @throws HsjpkiRuntimeException ASN.1 객체 구성을 알 수 없는 경우
     */
    public DistributionPoint(ASN1 asn)
    throws ASN1Exception
    {
        if(!asn.isType(ASN1Type.sequenceType))
        {
            throw new ASN1Exception("DistributionPoint가 없습니다.");
        }

        // Every component must be context-specific. Tag numbers other than 0, 1 and 2 are ignored.
        for(int i = 0; i < asn.countComponents2(); i++)
        {
            ASN1 component = asn.getComponentAt2(i);
            if(!component.isType(ASN1Type.contextSpecificTag128Type))
            {
                throw new ASN1Exception("DistributionPoint가 없습니다.");
            }

            switch(component.getType().tagNumber)
            {
            case 0:
            {
                // [0] wraps a DistributionPointName whose own tag picks the choice: 0 for
                // GeneralNames, 1 for RDN.
                ASN1 distributionPointChild = (ASN1)component.getValue();
                switch(distributionPointChild.getType().tagNumber)
                {
                case 0:
                {
                    distributionPoint = new GeneralNames((ASN1)(distributionPointChild.getValue()));
                    break;
                }
                case 1:
                {
                    distributionPoint = new RDN((ASN1)(distributionPointChild.getValue()));
                    break;
                }
                default:
                {
                    throw new HsjpkiRuntimeException("알 수 없는 DistributionPointName 타입입니다.");
                }
                }

                break;
            }
            case 1:
            {
                BitString bs = (BitString)component.getValue();
                // The digits from getBinaryString are reversed before parsing, mirroring toAsn1,
                // so the first digit becomes value 1. E.g. "01" reverses to "10" and parses to 2,
                // REASON_KEY_COMPROMISE. An empty string, or a value needing more than 31 bits,
                // throws NumberFormatException.
                reasonFlags = Integer.parseInt(new StringBuffer(bs.getBinaryString()).reverse().toString(),
                                               2);
                break;
            }
            case 2:
            {
                crlIssuer = new GeneralNames((ASN1)component.getValue());
                break;
            }
            }
        }
    }

    /**
     * 배포 지점 정보로 객체를 생성한다.
     * @param asn GeneralNames 또는 RDN 배포 지점 정보
     */
    public DistributionPoint(ASN1Structure asn)
    {
        // Throws IllegalArgumentException unless asn is a GeneralNames or an RDN, including when
        // it is null.
        setDistributionPoint(asn);
    }

    /**
     * CRL의 배포 지점을 발행한 CA를 가져온다.
     *
     * @return CRL이 생성된 배포 지점 정보를 발행한 CA
     */
    public GeneralNames getCrlIssuer()
    {
        return crlIssuer;
    }

    /**
     * 인증서가 해지된 사유를 뜻하는 플랙을 설정한다.
     * @param reasonFlags int 입력 사유
     */
    public void setReasonFlags(int reasonFlags)
    {
        this.reasonFlags = reasonFlags;
    }

    /**
     * CRL의 배포 지점 정보를 설정한다.
     * @param distributionPoint ASN1Structure 입력 구조
     */
    public void setDistributionPoint(ASN1Structure distributionPoint)
    {
        if(!(distributionPoint instanceof GeneralNames ||
             distributionPoint instanceof RDN))
        {
            throw new IllegalArgumentException("GeneralNames이나 RDN의 인스턴스만 허용됩니다.");
        }

        this.distributionPoint = distributionPoint;
    }

    /**
     * CRL의 배포 지점을 발행한 CA를 설정한다.
     * @param crlIssuer GeneralNames 입력 CA 정보
     */
    public void setCrlIssuer(GeneralNames crlIssuer)
    {
        this.crlIssuer = crlIssuer;
    }

    /**
     * 이 객체의 ASN.1 구조를 가져온다.
     *
     * @return ASN.1 구조
     * @throws ASN1Exception ASN.1 구조 생성 오류 발생시
     */
    public ASN1 toAsn1()
    throws ASN1Exception
    {
        // Fields are added in tag order 0, 1, 2, and absent ones are left out.
        Constructed ret = new SEQUENCE();

        if(distributionPoint != null)
        {
            int tag;
            if(distributionPoint instanceof GeneralNames)
            {
                tag = 0;
            }
            else if(distributionPoint instanceof RDN)
            {
                tag = 1;
            }
            else
            {
                throw new HsjpkiRuntimeException("DistributionPointName" +
                                                 "이 알 수 없는 타입입니다.");
            }

            ConSpec cs = new
                ConSpec(tag,
                             distributionPoint.toAsn1(),
                             true);

            // The choice tag sits inside the outer [0].
            cs = new ConSpec(0, cs);
            ret.addComponent2(cs);
        }

        if(reasonFlags != NO_REASON_FLAGS)
        {
            // This is the reverse of the parsing in the constructor: 2 gives binary "10", reversed
            // to "01". A flag value of 0 still produces the field, as "0".
            StringBuffer bs = new StringBuffer(Integer.toBinaryString(reasonFlags));
            bs.reverse();

            ConSpec tst = new ConSpec(1,
                                                 new BitString(bs.toString()));

            ret.addComponent2(tst);
        }

        if(crlIssuer != null)
        {
            ConSpec cs = new ConSpec(2, crlIssuer.toAsn1());

            ret.addComponent2(cs);
        }

        return ret;
    }

    /**
     * 인증서 취소 사유를 가져온다.
     *
     * @return 인증서 취소 사유 코드
     */
    public int getReasonFlags()
    {
        return reasonFlags;
    }

    /**
     * CRL 배포 지점 정보를 가져온다.
     *
     * @return ASN.1 구조의 배포 지점
     */
    public ASN1Structure getDistributionPoint()
    {
        return distributionPoint;
    }

    @Override
	public String toString()
    {
        StringBuffer buff = new StringBuffer();

        if(distributionPoint != null)
        {
            buff.append("배포 지점: ");
            buff.append(distributionPoint.toString() + "\n");
        }

        // Only positive flags are listed, and the trailing " | " is cut after the last name.
        if(reasonFlags > 0)
        {
            buff.append("사유 플래그: ");
            if((reasonFlags & REASON_UNUSED) > 0)
            {
                buff.append("미사용" + " | ");
            }
            if((reasonFlags & REASON_KEY_COMPROMISE) > 0)
            {
                buff.append("키 손상" + " | ");
            }
            if((reasonFlags & REASON_CA_COMPROMISE) > 0)
            {
                buff.append("CA 손상" + " | ");
            }
            if((reasonFlags & REASON_AFFILIATION_CHANGED) > 0)
            {
                buff.append("소속 변경" + " | ");
            }
            if((reasonFlags & REASON_SUPERSEDED) > 0)
            {
                buff.append("대체" + " | ");
            }
            if((reasonFlags & REASON_CESSATION_OF_OPERATION) > 0)
            {
                buff.append("운영 중지" + " | ");
            }
            if((reasonFlags & REASON_CERTIFICATE_HOLD) > 0)
            {
                buff.append("발급 지연" + " | ");
            }

            if(buff.toString().endsWith(" | "))
            {
                buff.setLength(buff.length() - 3);
            }
            buff.append("\n");
        }

        if(crlIssuer != null)
        {
            buff.append("CRL 발급자:\n");
            buff.append(crlIssuer.toString() + "\n");
        }

        // Drops the final newline.
        if(buff.length() > 0)
        {
            buff.setLength(buff.length() - 1);
        }
        return buff.toString();
    }

}
