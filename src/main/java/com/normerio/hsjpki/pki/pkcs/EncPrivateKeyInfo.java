/*
 * Encrypts a private key under a password, and parses and decrypts such encrypted keys. The
 * encoded form, held in info, is a SEQUENCE of the algorithm identifier (component 0) and the
 * ciphertext octet string (component 1). encryptWithIterations builds it from key, while the
 * parsing constructors, fromAsn1 and readObject load it and then call loadAlgorithm. decrypt and
 * decryptWithSpec run the reverse path, rebuilding cipher parameters from algorithm and storing
 * the recovered key. Encoding, writing and serializing all read info, so an object made from a
 * bare key must be encrypted before any of them.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.provider.key.PBEKey;
import com.normerio.hsjpki.crypto.provider.key.PBEKeyBMP;
import com.normerio.hsjpki.crypto.provider.pbe.PBEGenParameterSpec;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;
import com.normerio.hsjpki.crypto.spec.PBES2ParamSpec;
import com.normerio.hsjpki.crypto.GeneralCryptoException;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.toolkit.HSJUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public class EncPrivateKeyInfo implements Serializable, PrivateKey2, ASN1Structure {
	
	
	/**
	 * Set by loadAlgorithm or encryptWithIterations; it also selects the password key type and, on
	 * decrypt, the parameter spec.
	 */
	private AlgorithmID algorithm;
	/**
	 * Plaintext key, passed to the key constructor or filled in by a successful decrypt;
	 * writeObject does not write it, so it is null after deserialization.
	 */
	private PrivateKey2 key;
	/**
	 * Encoded encrypted structure; null until encryption or parsing.
	 */
	private ASN1Info info;
	
	public EncPrivateKeyInfo(PrivateKey2 key) {
		this.key = key;
	}
	
	public EncPrivateKeyInfo(ASN1 asn) throws InvalidKeyException2 {
		try {
			info = new ASN1Info(asn);
			
			loadAlgorithm();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}
	
	public EncPrivateKeyInfo(InputStream is) throws InvalidKeyException2, IOException {
		try {
			info = new ASN1Info(is);
			
			loadAlgorithm();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}
	
	public EncPrivateKeyInfo(byte[] data) throws InvalidKeyException2 {
		try {
			info = new ASN1Info(data);
			
			loadAlgorithm();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}
	
	private PrivateKey2 decryptWithSpec (AlgorithmParameters params, char[] password) throws AlgorithmNotFoundException, GeneralCryptoException {
		PBEParamSpec spec;
		Cipher2 cp;
		Key2 kk;
		
		try {
			spec = (PBEParamSpec) params.getParameterSpec(PBEParamSpec.class);
			
			spec.getSalt();
			spec.getIterationCount();
		}
		catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException2 (e.getMessage());
		}
		
		try {

            // The cipher name is fixed here rather than taken from algorithm. The key type still
            // comes from createPasswordKey, which gives PBEKey for seedCbc.
            cp = Cipher2.getInstance("PBEWithSHAAndSEED", "hsjpki");
            kk = createPasswordKey(password);
			cp.init(2, kk, spec);
		}
		catch (ProviderNotFoundException e) {
			throw new AlgorithmNotFoundException (e.toString());
		}catch (InvalidKeyException2 ikexp) {
			ikexp.printStackTrace();
			throw new HsjpkiRuntimeException(ikexp);
		}
		try {
			// Unlike decrypt, the plaintext is not checked for its leading bytes before parsing.
			byte[] decrypted = cp.doFinal((byte[]) info.getComponentAt(1).getValue());
			
			return key = PrivateKeyInfo.fromBytes(decrypted);
		}
		catch (ASN1Exception e) {
			throw new GeneralCryptoException("암호화된 개인키를 파싱할 수 없습니다(ASN1Exception): " + e.toString()); 
		}
		catch (InvalidKeyException2 e) {
			throw new GeneralCryptoException("암호화된 개인키를 파싱할 수 없습니다(InvalidKeyException): " + e.toString());
		}
	}
	
	private Key2 createPasswordKey (char[] password) {
		// The four listed identifiers get PBEKey and every other one gets PBEKeyBMP; algorithm
		// must already be set, or the equals call fails on null.
		if(algorithm.equals(AlgorithmID.pbeMd5AndDes) 
				|| algorithm.equals(AlgorithmID.pbeSha1AndSeed) 
				|| algorithm.equals(AlgorithmID.pbes2) 
				|| algorithm.equals(AlgorithmID.seedCbc))
			return new PBEKey(password);
		else
			return new PBEKeyBMP(password);
	}
	
	private void loadAlgorithm() throws InvalidKeyException2 {
		try {
			// Component 0 of the SEQUENCE is the algorithm identifier; ASN.1 errors are reported
			// as an invalid key.
			algorithm = new AlgorithmID(info.getComponentAt(0));
		}
		catch (ASN1Exception e) {
			throw new InvalidKeyException2(e.toString());
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			// Mirrors writeObject, which writes only the encoded bytes and no default field data;
			// algorithm is then derived again from them.
			info = new ASN1Info(ois);
			
			loadAlgorithm();
		}
		catch (ASN1Exception e) {
			throw new IOException ("개인키 정보를 복구할 수 없습니다: " + e.toString()); 
		}
		catch (InvalidKeyException2 e) {
			throw new IOException ("개인키 정보를 복구할 수 없습니다: " + e.toString());
		}
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		if (info == null)
			throw new IOException ("개인키가 아직 암호화되지 않았습니다.");
		
		oos.write(getEncoded());
	}


	@Override
	public ASN1 toAsn1() {
		return info.getRoot();
	}

	@Override
	public void fromAsn1(ASN1 a) {
		info = new ASN1Info(a);
		
		try {
			loadAlgorithm();
		} catch (InvalidKeyException2 e) {
			// fromAsn1 declares no checked exceptions, so the failure is rethrown as
			// ASN1Exception.
			throw new ASN1Exception(e.toString());
		}
	}

	public void encryptWithIterations(char[] password, int iterations, AlgorithmID algoParams, SecureRandom sr) throws AlgorithmNotFoundException {
		// Works on a clone of algoParams, into which loadParameters below writes the generated
		// parameters.
		this.algorithm = (AlgorithmID) algoParams.clone();
		Cipher2 cp;
		byte[] cipher;
		
		try {
			cp = Cipher2.getInstance(algorithm.getAlgorithmName(), "hsjpki");
			
			PBEGenParameterSpec spec = new PBEGenParameterSpec(8, iterations);
			
			// encrypt mode
			cp.init(1, createPasswordKey(password), spec, sr);
			// key must be the plaintext key given to the constructor; its encoding is what gets
			// encrypted.
			cipher = cp.doFinal(key.getEncoded());
			
			// Stores the parameters the cipher settled on during init into algorithm, which
			// decrypt later turns back into a parameter spec.
			algorithm.loadParameters(cp.getParameters());
		}
		catch (ProviderNotFoundException e) {
			throw new AlgorithmNotFoundException (e.toString());
		} catch (InvalidKeyException2 e1) {
			throw new HsjpkiRuntimeException(e1.toString());
		} catch (GeneralCryptoException e) {
			throw new HsjpkiRuntimeException(e.toString());
		}
		
		try {
			// This component order is what loadAlgorithm and decrypt read back: algorithm first,
			// ciphertext second.
			Constructed data = new SEQUENCE();
			data.addComponent2(algorithm.toAsn1());
			data.addComponent2(new OctetString(cipher));
			
			info = new ASN1Info(data);
		}
		catch (ASN1Exception e1) {
			throw new HsjpkiRuntimeException (e1);
		}
	}
	
	public void encrypt(char[] password, AlgorithmID algoParams, SecureRandom sr) throws AlgorithmNotFoundException {
		
		// Uses a fixed iteration count of 1024; encryptWithIterations takes any other count.
		this.encryptWithIterations(password, 1024, algoParams, sr);
	}
	
	@Override
	public String getAlgorithm() {
		// A constant label for every encrypted key, not the algorithm of the underlying key.
		return "ENCRYPTED";
	}

	@Override
	public byte[] getEncoded() {
		// Needs info, so it works only after encryption or parsing.
		return info.getEncoded();
	}


	public PrivateKey2 getKey() {
		return key;
	}
	
	public PrivateKey2 decrypt (char[] password) {
		Cipher2 cp;
		Key2 kk;
		
		AlgorithmParameterSpec aParamSpec;
		try {
			// The parameter-spec class depends on the algorithm: PBES2 parameters for pbes2, a
			// separate path for seedCbc, and PBE parameters otherwise.
			if (algorithm.equals(AlgorithmID.pbes2)) {
				aParamSpec = algorithm.newEngine("PBES2").getParameterSpec(PBES2ParamSpec.class);
			}
			else if (algorithm.equals(AlgorithmID.seedCbc)) {
				AlgorithmParameters params = algorithm.newEngine("PBE");
				
				// seedCbc returns here and never reaches the leading-byte check below.
				return decryptWithSpec (params, password);
			}
			else {
				aParamSpec = algorithm.newEngine("PBE").getParameterSpec(PBEParamSpec.class);
			}
		}
		catch (InvalidParameterSpecException e) {
			throw new HsjpkiRuntimeException (e.toString());
		}
		
		try {
			cp = Cipher2.getInstance(algorithm.getAlgorithmName(), "hsjpki");
            kk = createPasswordKey(password);
			// decrypt mode
			cp.init(2, kk, aParamSpec);
		}
		catch (ProviderNotFoundException e) {
			throw new AlgorithmNotFoundException (e.toString());
		}catch (InvalidKeyException2 ikexp) {
			ikexp.printStackTrace();
			throw new HsjpkiRuntimeException(ikexp);
		}
		
		
		try {
			byte[] decrypted = cp.doFinal((byte[]) info.getComponentAt(1).getValue());
			
			// a correctly decrypted key starts with a SEQUENCE tag followed by a long-form length
			if (decrypted != null && decrypted.length >= 2 && decrypted[0] == 0x30) {
				byte[] t2 = new byte [2];
				
				System.arraycopy(decrypted, 0, t2, 0, 2);
				try {
					String t = HSJUtil.bin2str(t2);
					
					if (!t.equalsIgnoreCase("3081") && !t.equalsIgnoreCase("3082"))
						throw new ASN1Exception("Password incorrect(2).");
				}
				catch (Exception ece) {
					ece.printStackTrace();
					throw new ASN1Exception("Password incorrect(3).");
				}
			}
			else {
				throw new ASN1Exception("Password incorrect(1).");
			}
			
			
			// On success the result is also stored in key, so getKey returns it afterwards.
			return key = PrivateKeyInfo.fromBytes(decrypted);
		}
		catch (ASN1Exception e) {
			
			// decrypt declares no exceptions, so GeneralCryptoException here, like
			// AlgorithmNotFoundException above, is unchecked.
			throw new GeneralCryptoException("암호화된 개인키를 파싱할 수 없습니다(ASN1Exception): " + e.toString()); 
		}
		catch (InvalidKeyException2 e) {
			
			throw new GeneralCryptoException("암호화된 개인키를 파싱할 수 없습니다(InvalidKeyException): " + e.toString());
		}
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	public void writeTo(OutputStream os) throws IOException {
		info.write(os);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		// Whether info is set picks the message; an unencrypted object reports the algorithm of
		// the plaintext key.
		sb.append(info != null
				? "개인키는 " + algorithm.getOidNumber() + " 알고리즘으로 암호화되어 있습니다."
				: key.getAlgorithm() + " 개인키가 아직 암호화되지 않았습니다.");
		
		return sb.toString();
	}
}
