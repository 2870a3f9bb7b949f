/*
 * Holds an RSA private key both as nine numeric fields and as a SEQUENCE of nine INTEGERs
 * (version, modulus, public and private exponent, two primes, two prime exponents, coefficient)
 * carried by the PrivateKeyInfo superclass. Constructors that take components call buildEncoding
 * to build that SEQUENCE. decodeKey parses an encoded SEQUENCE with parseKeyData and then rebuilds
 * it. crypt applies the private-key operation, through CRT when primeP is nonzero. The inherited
 * parameter getters expose RSA fields under other names, matching the mapping the DsaKeyParams
 * constructor reads.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.keys.DsaKeyParams;
import com.normerio.hsjpki.crypto.keys.ExtendedKeyParams;
import com.normerio.hsjpki.crypto.spec.RSAPrivateCrtKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPrivateKeySpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.pkcs.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;

public class RSAPrivateKey  
extends PrivateKeyInfo 
implements ExtendedKeyParams, RSAKey, Serializable
{
  /**
   * Components that a constructor does not receive are set to ZERO. crypt treats a zero primeP as
   * meaning no CRT data, and falls back to plain modPow.
   */
  private static final BigInteger ZERO = BigInteger.valueOf(0L);
  private static final BigInteger ONE = BigInteger.valueOf(1L);
  /**
   * Being transient, this field is not written by Java serialization; getKeyData encodes from it.
   */
  private transient ASN1Info asn1Info;
  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger exponentP;
  private BigInteger exponentQ;
  private BigInteger crtCoefficient;
  private byte[] encodedBytes = null;
  private int version2;
  
  protected RSAPrivateKey()
  {
  }
  
  public RSAPrivateKey(DsaKeyParams params)
  {
    // An ExtendedKeyParams source is read through the same renamed getters this class implements,
    // so passing an RSAPrivateKey here copies all eight components. Any other source yields only
    // modulus and private exponent, and all other components are zero.
    if ((params instanceof ExtendedKeyParams))
    {
      ExtendedKeyParams rsaParam = (ExtendedKeyParams)params;
      this.modulus = rsaParam.getModulus();
      this.publicExponent = rsaParam.getJ();
      this.privateExponent = rsaParam.getSubgroupOrder();
      this.primeP = rsaParam.getG();
      this.primeQ = rsaParam.getQ();
      this.exponentP = rsaParam.getSeedValue();
      this.exponentQ = rsaParam.getY();
      this.crtCoefficient = rsaParam.getP();
    }
    else
    {
      this.modulus = params.getModulus();
      this.publicExponent = ZERO;
      this.privateExponent = params.getSubgroupOrder();
      this.crtCoefficient = (this.primeP = this.primeQ = this.exponentP = this.exponentQ = ZERO);
    }
    buildEncoding();
  }
  
  public RSAPrivateKey(RSAPrivateKeySpec spec)
  {
    if ((spec instanceof RSAPrivateCrtKeySpec))
    {
      RSAPrivateCrtKeySpec crtSpec = (RSAPrivateCrtKeySpec)spec;
      this.modulus = crtSpec.getModulus();
      this.publicExponent = crtSpec.getPublicExponent();
      this.privateExponent = crtSpec.getPrivateExponent();
      this.primeP = crtSpec.getPrimeP();
      this.primeQ = crtSpec.getPrimeQ();
      this.exponentP = crtSpec.getPrimeExponentP();
      this.exponentQ = crtSpec.getPrimeExponentQ();
      this.crtCoefficient = crtSpec.getCrtCoefficient();
    }
    else
    {
      this.modulus = spec.getModulus();
      this.privateExponent = spec.getPrivateExponent();
      // Without CRT data, publicExponent is also zero, so toPublicKey on such a key yields an
      // exponent of zero.
      this.crtCoefficient = (this.publicExponent = this.primeP = this.primeQ = this.exponentP = this.exponentQ = ZERO);
    }
    buildEncoding();
  }
  
  public RSAPrivateKey(ASN1 asn1)
    throws InvalidKeyException2
  {
    super(asn1);
  }
  
  public RSAPrivateKey(InputStream is)
    throws InvalidKeyException2, IOException
  {
    super(is);
  }
  
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
  {
    // Builds a non-CRT key; crypt will use modPow with the private exponent.
    this(modulus, ZERO, privateExponent, ZERO, ZERO, ZERO, ZERO, ZERO);
  }
  
  public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p, BigInteger q, BigInteger exponentP, BigInteger exponentQ, BigInteger coefficient)
  {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
    this.primeP = p;
    this.primeQ = q;
    this.exponentP = exponentP;
    this.exponentQ = exponentQ;
    this.crtCoefficient = coefficient;
    buildEncoding();
  }
  
  public RSAPrivateKey(byte[] encodedBytes, byte[] keyData)
    throws InvalidKeyException2
  {
    super(encodedBytes);
    // The superclass parses encodedBytes. keyData is kept only when non-null, and only
    // getEncodedBytes returns it.
    if (keyData != null) {
      this.encodedBytes = keyData;
    }
  }
  
  public static RSAPrivateKey decodeKey(byte[] encodedBytes)
    throws InvalidKeyException2
  {
    RSAPrivateKey ret = new RSAPrivateKey();
    ret.parseKeyData(encodedBytes);
    // parseKeyData fills the fields, and buildEncoding then replaces asn1Info with a freshly built
    // SEQUENCE and sets the algorithm identifier.
    ret.buildEncoding();
    return ret;
  }
  
  private void buildEncoding()
  {
    try
    {
      Constructed constructed = new SEQUENCE();
      // version2 stays 0 unless parseKeyData read another value; the component order here is the
      // order parseKeyData expects.
      constructed.addComponent2(new INTEGER(this.version2));
      constructed.addComponent2(new INTEGER(this.modulus));
      constructed.addComponent2(new INTEGER(this.publicExponent));
      constructed.addComponent2(new INTEGER(this.privateExponent));
      constructed.addComponent2(new INTEGER(this.primeP));
      constructed.addComponent2(new INTEGER(this.primeQ));
      constructed.addComponent2(new INTEGER(this.exponentP));
      constructed.addComponent2(new INTEGER(this.exponentQ));
      constructed.addComponent2(new INTEGER(this.crtCoefficient));
      this.asn1Info = new ASN1Info(constructed);
      // A clone is stored, so changes through this key never reach the shared rsaEncryption
      // constant.
      this.algorithm = ((AlgorithmID)AlgorithmID.rsaEncryption
        .clone());
    }
    catch (ASN1Exception ex)
    {
      throw new HsjpkiRuntimeException(ex);
    }
    buildAsn1();
  }
  
  @Override
  public BigInteger crypt(BigInteger data)
  {
    BigInteger ret = null;
    // With n = 33, d = 7, p = 11, q = 3, dP = 7, dQ = 1, coefficient 4 and data 4: mP = 4^7 mod 11
    // = 5 and mQ = 4 mod 3 = 1. diff = 4, then 4 * 4 mod 11 = 5, and 5 * 3 + 1 = 16, which equals
    // 4^7 mod 33.
    if (this.primeP.bitCount() == 0) {
      ret = data.modPow(this.privateExponent, this.modulus);
    } else {
      // CRT: combine the results modulo p and q
      BigInteger mP = data.mod(this.primeP).modPow(this.exponentP, this.primeP);
      BigInteger mQ = data.mod(this.primeQ).modPow(this.exponentQ, this.primeQ);
      BigInteger diff = mP.subtract(mQ);
      if (diff.signum() < 0) {
        diff = diff.add(this.primeP);
      }
      ret = diff.multiply(this.crtCoefficient).mod(this.primeP).multiply(this.primeQ)
        .add(mQ);
    }
    return ret;
  }
  
  @Override
  public BigInteger getP()
  {
    // The getters return fields under other names: getP gives the coefficient, getG primeP, getQ
    // primeQ, getJ the public exponent, getSubgroupOrder the private exponent, getSeedValue
    // exponentP and getY exponentQ.
    return this.crtCoefficient;
  }
  
  @Override
  public BigInteger getQ()
  {
    return this.primeQ;
  }
  
  @Override
  public BigInteger getG()
  {
    return this.primeP;
  }
  
  @Override
  public BigInteger getModulus()
  {
    return this.modulus;
  }
  
  @Override
  public String getAlgorithmName()
  {
    return "RSA";
  }
  
  @Override
  public BigInteger getSubgroupOrder()
  {
    return this.privateExponent;
  }
  
  public PublicKey2 toPublicKey()
  {
    // The result reuses the modulus and public exponent of this key.
    return new RSAPublicKey(this.modulus, this.publicExponent);
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("모듈러스(modulus) [N]: " + this.modulus.toString(16) + "\n");
    sb.append("공개 지수(public exponent) [E]: " + this.publicExponent.toString(16) + "\n");
    sb.append("비밀 지수(private exponent) [D]: " + this.privateExponent.toString(16) + "\n");
    sb.append("1차 소수(primeP) [P]: " + this.primeP.toString(16) + "\n");
    sb.append("2차 소수(primeQ) [Q]: " + this.primeQ.toString(16) + "\n");
    sb.append("1차 소수 지수(primeExponentP) [EP]: " + this.exponentP.toString(16) + "\n");
    sb.append("2차 소수 지수(primeExponentQ) [EQ]: " + this.exponentQ.toString(16) + "\n");
    sb.append("CRT 계수(crt coefficient) [U]: " + this.crtCoefficient
      .toString(16) + "\n");
    return sb.toString();
  }
  
  @Override
  public BigInteger getJ()
  {
    return this.publicExponent;
  }
  
  @Override
  public BigInteger getY()
  {
    return this.exponentQ;
  }
  
  @Override
  protected void parseKeyData(byte[] keyData)
    throws InvalidKeyException2
  {
    try
    {
      // Components are read by index 0 to 8, the order buildEncoding writes. Any missing component
      // or non-integer value ends up as InvalidKeyException2.
      this.asn1Info = new ASN1Info(keyData);
      this.version2 = ((BigInteger)this.asn1Info.getComponentAt(0)
        .getValue()).intValue();
      this.modulus = ((BigInteger)this.asn1Info.getComponentAt(1).getValue());
      this.publicExponent = ((BigInteger)this.asn1Info.getComponentAt(2).getValue());
      this.privateExponent = ((BigInteger)this.asn1Info.getComponentAt(3)
        .getValue());
      this.primeP = ((BigInteger)this.asn1Info.getComponentAt(4).getValue());
      this.primeQ = ((BigInteger)this.asn1Info.getComponentAt(5).getValue());
      this.exponentP = ((BigInteger)this.asn1Info.getComponentAt(6).getValue());
      this.exponentQ = ((BigInteger)this.asn1Info.getComponentAt(7)
        .getValue());
      this.crtCoefficient = ((BigInteger)this.asn1Info.getComponentAt(8)
        .getValue());
    }
    catch (Exception ex) {
      throw new InvalidKeyException2("RSA 개인키가 아닙니다(NOT RSA KEY): " + ex.toString());
    }
  }
  
  @Override
  public int hashCode()
  {
    return this.modulus.hashCode() ^ this.publicExponent.hashCode() ^ this.privateExponent
      .hashCode() ^ this.primeP.hashCode() ^ this.primeQ
      .hashCode() ^ this.exponentP.hashCode() ^ this.exponentP
      .hashCode() ^ this.crtCoefficient.hashCode();
  }
  
  @Override
  protected byte[] getKeyData()
  {
    // Returns the encoding of the nine-INTEGER SEQUENCE currently held in asn1Info.
    return this.asn1Info.getEncoded();
  }
  
  public byte[] getEncodedBytes()
  {
    // Returns null unless the two-array constructor received non-null keyData.
    return this.encodedBytes;
  }
  
  @Override
  public BigInteger getSeedValue()
  {
    return this.exponentP;
  }
}
