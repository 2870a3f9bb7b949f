/*
 * Turns stream input into certificate objects for a certificate factory. A single certificate is
 * parsed directly by X509Certificate and a single CRL by X509CRL. The collection methods read a
 * PKCS#7 certificate list and copy its certificates or CRLs into an ObjectSet through
 * toCertCollection. Read and parse errors are converted to CertificateException2 or CRLException.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.certificate.Certificate2;
import com.normerio.hsjpki.crypto.certificate.CertificateFactorySpi;
import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.crypto.certificate.CRLException;
import com.normerio.hsjpki.crypto.certificate.CRL;
import com.normerio.hsjpki.crypto.set.CertificateCollection;
import com.normerio.hsjpki.crypto.set.ObjectSet;
import com.normerio.hsjpki.pki.pkcs.PKCS7CertList;
import com.normerio.hsjpki.pki.pkcs.PKCSException;

import java.io.IOException;
import java.io.InputStream;

public class X509CertificateFactory extends CertificateFactorySpi
{
	public X509CertificateFactory()
	{
		super();
	}


	 static private CertificateCollection toCertCollection(Object[] c)
	{
			// Copies the elements in array order into a new set; an empty array gives an empty
			// collection.
			ObjectSet sCertColl = new ObjectSet();
			for(int i=0; i < c.length; i++)
				sCertColl.add( c[i] );
	 		return sCertColl;
	}



	@Override
	public Certificate2 engineGenerateCertificate(InputStream in) throws CertificateException2
	{
		try
		{
			return new X509Certificate(in);
		}
		catch (IOException e)
		{
			throw new CertificateException2("입력 스트림에서 읽기 오류: " + e.getMessage());
		}
	}

	@Override
	public com.normerio.hsjpki.crypto.set.CertificateCollection engineGenerateCRL(InputStream in) throws CRLException
	{
		try
		{
			// Returns the CRLs held in the PKCS#7 list; the converted exceptions carry only a
			// fixed message, without the original cause.
			PKCS7CertList pkcs7 = new PKCS7CertList(in);
			return toCertCollection(pkcs7.getCRLs());
		}
		catch (PKCSException e)
		{
			throw new CRLException("PKCS#7 객체 파싱 오류 발생!");
		}
		catch (IOException ioe)
		{
			throw new CRLException("객체 읽기 오류 발생!");
		}
	}

	@Override
	public com.normerio.hsjpki.crypto.set.CertificateCollection engineGenerateCertificates(InputStream in) throws CertificateException2
	{
		try
		{
			// Same flow as engineGenerateCRL, but it returns the list's certificates instead.
			PKCS7CertList pkcs7 = new PKCS7CertList(in);
			return toCertCollection(pkcs7.getCertificates());
		}
		catch (PKCSException e)
		{
			throw new CertificateException2("PKCS#7 객체 파싱 오류 발생!");
		}
		catch (IOException ioe)
		{
			throw new CertificateException2("객체 읽기 오류 발생!");
		}
	}
	/**
	 * 입력 스트림에서 CRL을 읽어 생성한다.
	 */
	@Override
	public CRL engineGenerateCertPath(InputStream inStream) throws CRLException
	{
		try
		{
			// Only IOException is converted here, and its message is kept in the CRLException.
			return new X509CRL(inStream);
		}
		catch (IOException e)
		{
			throw new CRLException("입력 스트림에서 읽기 오류: " + e.getMessage());
		}
	}
}
