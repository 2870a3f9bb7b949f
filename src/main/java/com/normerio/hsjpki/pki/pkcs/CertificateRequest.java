/*
 * Gives the key carried in a certificate request and a check of the signature the request bears.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SignatureException;

/**
 * 인증서 요청 (PKCS#10).
 */
public interface CertificateRequest {

	PublicKey2 getPublicKey();

	boolean verify() throws SignatureException;
}
