package com.normerio.hsjpki.pki.asn1;

/**
 * ASN.1 관련 클래스의 표시 인터페이스.
 */
public interface ASN1Constant {
}
