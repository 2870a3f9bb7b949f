/*
 * Holds KCDSA domain parameters: the prime, subgroup order and generator as big integers, plus an
 * optional cofactor, seed and counter kept in their ASN.1 form. Instances come from a parsed ASN.1
 * sequence, from INTEGER objects or from plain big integers. toAsn1 writes components back in the
 * order the parsing constructor reads them: prime, order, generator, then whichever optional parts
 * are set.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;

public class KcdsaParameters{
	private BigInteger prime;
	private BigInteger subgroupOrder;
	private BigInteger generator;
	private INTEGER cofactor;
	private OctetString seed;
	private INTEGER pgenCounter;
	/**
	 * Accepts three to six components, and the first three are cast to INTEGER, so another type
	 * there raises ClassCastException. i counts the components not yet claimed. The optional slots
	 * are tried in the fixed order cofactor, seed, counter, each skipped if the next component has
	 * the wrong type, so a four-part sequence whose fourth element is an OctetString sets only
	 * seed.
	 */
	public KcdsaParameters(ASN1Info sequence) {
		int i;
		if (sequence.countComponents() < 3
		     || sequence.countComponents() > 6) {
			throw new IllegalArgumentException("Bad sequence size : "
			     + sequence.countComponents());
		}
		i = sequence.countComponents() - 3;
		INTEGER tmp = (INTEGER)sequence.getComponentAt(0);
		tmp.getValue();
		prime = (BigInteger)((INTEGER)sequence.getComponentAt(0))
		     .getValue();
		subgroupOrder = (BigInteger)((INTEGER)sequence
		     .getComponentAt(1)).getValue();
		generator = (BigInteger)((INTEGER)sequence.getComponentAt(2))
		     .getValue();
		// optional trailing components: cofactor, seed, pgenCounter
		int index = 3;
		if (i > 0 && sequence.getComponentAt(3) instanceof INTEGER) {
			cofactor = (INTEGER)sequence.getComponentAt(3);
			i--;
			index++;
		}
		if (i > 0 && sequence.getComponentAt(index) instanceof OctetString) {
			seed = (OctetString)sequence.getComponentAt(index);
			i--;
			index++;
		}
		if (i > 0 && sequence.getComponentAt(index) instanceof INTEGER) {
			pgenCounter = (INTEGER)sequence.getComponentAt(index);
			i--;
		}
		// Example: five components whose fourth and fifth are OctetStrings give i = 2; the seed
		// claims one, the counter check fails on the OctetString, and i ends at 1.
		if (i != 0) {
			throw new IllegalArgumentException(
			     "sequence is not KCDSAParameters format.");
		}
	}
	/**
	 * Unwraps each INTEGER as a BigInteger; cofactor, seed and counter stay null.
	 */
	public KcdsaParameters(INTEGER prime,
		     INTEGER subgroupOrder,
		     INTEGER generator) {
		this.prime = (BigInteger)prime.getValue();
		this.subgroupOrder = (BigInteger)subgroupOrder.getValue();
		this.generator = (BigInteger)generator.getValue();
	}
	public KcdsaParameters(BigInteger prime,
		     BigInteger subgroupOrder,
		     BigInteger generator) {
		this.prime = prime;
		this.subgroupOrder = subgroupOrder;
		this.generator = generator;
	}
	/**
	 * cofactor and pgenCounter are wrapped in new INTEGERs so toAsn1 can add them directly; seed
	 * is stored as passed.
	 */
	public KcdsaParameters(BigInteger prime,
		     BigInteger subgroupOrder,
		     BigInteger generator,
		     BigInteger cofactor,
		     OctetString seed,
		     BigInteger pgenCounter) {
		this.prime = prime;
		this.subgroupOrder = subgroupOrder;
		this.generator = generator;
		this.cofactor = new INTEGER(cofactor);
		this.seed = seed;
		this.pgenCounter = new INTEGER(pgenCounter);
	}
	/**
	 * Returns an existing instance as is and parses an ASN1Info; any other argument, null
	 * included, raises IllegalArgumentException.
	 */
	public static KcdsaParameters getInstance(Object obj) {
		if (obj instanceof KcdsaParameters)
			return (KcdsaParameters)obj;

		if (obj instanceof ASN1Info)
			return new KcdsaParameters((ASN1Info)obj);

		throw new IllegalArgumentException("unknown object in getInstance.");
	}
	public OctetString getSeed() {
		return seed;
	}
	public BigInteger getSubgroupOrder() {
		return subgroupOrder;
	}
	public INTEGER getPgenCounter() {
		return pgenCounter;
	}
	/**
	 * Counts whole bytes of the prime's two's-complement encoding, dropping a zero sign byte, so
	 * the result is always a multiple of eight. Example: a 1024-bit prime encodes to 129 bytes
	 * with a leading zero, giving 128 × 8 = 1024; a 1020-bit prime encodes to 128 bytes and also
	 * gives 1024.
	 */
	public int getBitLength() {
		byte[] bytes = prime.toByteArray();
		byte firstByte = bytes[0];
		if (firstByte == 0) {
			int len = bytes.length - 1;
			return len << 3;
		} else {
			return bytes.length << 3;
		}
	}
	public BigInteger getGenerator() {
		return generator;
	}
	public BigInteger getPrime() {
		return prime;
	}
	/**
	 * Optional parts are appended only when non-null, so a key built from three values encodes as
	 * a three-element sequence.
	 */
	public ASN1Info toAsn1() {
		SEQUENCE seq = new SEQUENCE();
		INTEGER primeInteger = new INTEGER(prime);
		INTEGER generatorInteger = new INTEGER(generator);
		INTEGER subgroupOrderInteger = new INTEGER(subgroupOrder);
		seq.addComponent(primeInteger);
		seq.addComponent(subgroupOrderInteger);
		seq.addComponent(generatorInteger);
		if (cofactor != null)
			seq.addComponent(cofactor);
		if (seed != null)
			seq.addComponent(seed);
		if (pgenCounter != null)
			seq.addComponent(pgenCounter);
		return new ASN1Info(seq);
	}
	public INTEGER getCofactor() {
		return cofactor;
	}
}
