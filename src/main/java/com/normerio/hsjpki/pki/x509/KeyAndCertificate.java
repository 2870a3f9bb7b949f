package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.pkcs.EncPrivateKeyInfo;
import com.normerio.hsjpki.pki.pkcs.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Vector;

public class KeyAndCertificate {
	private PrivateKey2 privateKey;
	private X509Certificate[] certificates;

	private static final int ENCRYPTED_FORMAT = 2;
	private static final int PLAIN_FORMAT = 1;
	
	/** Constructor 
	 * @param prk Private Key to store
	 * @param certs Array of certificates to store
	 */
	public KeyAndCertificate(PrivateKey2 prk, X509Certificate[] certs) {
		privateKey = prk;
		certificates = certs;
	}

	/** reads input stream data and assign to this instance...
	 * @param stream input data
	 */
	public KeyAndCertificate(InputStream stream) throws IOException {
		this(ArrayUtils.decode(stream));
	}

	/** reads input stream data and assign to this instance...
	 * The flag only distinguishes this constructor from the public one.
	 * @param stream input data
	 */
	private KeyAndCertificate(InputStream stream, boolean fixed) throws IOException {
		try {
		try {
			ASN1Info info = new ASN1Info(stream);
			ASN1 top = info.getRoot();
	
			if (top.countComponents2() == ENCRYPTED_FORMAT) {
				privateKey = new EncPrivateKeyInfo(top);
			}
			else
				privateKey = PrivateKeyInfo.fromAsn12(top);
		} catch (InvalidKeyException2 e) {
			throw new IOException("개인키를 복호화할 수 없습니다: " + e.toString());
		} catch (ASN1Exception e) {
			throw new IOException("개인키를 복호화할 수 없습니다: " + e.toString());
		}

		Vector v = new Vector();

		while (stream.available() > 10) {
			try {
				v.addElement(new X509Certificate(stream));
			} catch (CertificateException2 e) {
				throw new IOException("인증서를 복호화할 수 없습니다: " + e.toString());
			}
		}
		certificates = new X509Certificate[v.size()];
		v.copyInto(certificates);
		} finally {
			stream.close();
		}
	}

	/** reads data from file with the given filename
	 * @param filename name of the file to read key data from
	 */
	public KeyAndCertificate(String filename) throws IOException {
		this(new FileInputStream(filename), true);
	}

	/** reads data from the given input
	 * @param buf the input data
	 */
	public KeyAndCertificate(byte[] buf) throws IOException {
		this(new ByteArrayInputStream(buf), true);
	}

	/** returns the private key contained in this instance
	 * @param passwd key encryption password
	 * @return the private key contained in the message if key can be decrypted
	 */
	public PrivateKey2 decryptPrivateKey(char[] passwd) {
		try {
			if (isEncrypted()) {
				privateKey = ((EncPrivateKeyInfo)privateKey)
						.decrypt(passwd);
			}
		} catch (Throwable e) { 
			if (e instanceof AlgorithmNotFoundException) {
				throw sneakyThrow(e);
			}
			return null;	/* cannot proceed due to key errors */
		}
		return privateKey;
	}
					
	/** writes this instance in the given format to the given output stream for storage. 
	 * @param stream the output stream to store data to
	 * @throws java.io.IOException
	 */
	public void writeTo(OutputStream stream, int format) throws IOException {
		if (format == PLAIN_FORMAT) {
			stream.write(privateKey.getEncoded());

			for (int i=0; i<certificates.length; i++) {
				certificates[i].writeTo(stream);
			}
		}
		else {	// assume BASE64 information...
			stream.write(
				ArrayUtils.encode(privateKey).getBytes());
			for (int i=0; i<certificates.length; i++) {
				stream.write(
					ArrayUtils.encode(certificates[i]).getBytes());	
			}
		}
		stream.close();
	}

	/** writes this instance to the given file in the given format 
	 * @param filename file to write data to
	 */
	public void writeToFile(String filename, int format) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			writeTo(out, format);
		} finally {
			out.close();
		}
	}

	/** encrypts private key with the given password 
	 * @param passwd password characters
	 * @param ai algorithm for key encryption 
	 * @param rand secure random to encrypt data with 
	 * @throws AlgorithmNotFoundException
	 */
	public void encryptPrivateKey(char[] passwd, AlgorithmID ai, SecureRandom rand) 
			throws AlgorithmNotFoundException 
	{
		if (isEncrypted())		// already encrypted..
			return ;
		
		EncPrivateKeyInfo epi = new EncPrivateKeyInfo(privateKey);
		epi.encrypt(passwd,
					(ai==null) ? AlgorithmID.pbeShaAnd3Des : ai,
					(rand==null) ? new SecureRandom() : rand);
		privateKey = epi;
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

	public boolean isEncrypted() {
		return ((privateKey instanceof EncPrivateKeyInfo));
	}

	/** Returns the key, which may still be encrypted */
	public PrivateKey2 getKey() {
		return privateKey;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
