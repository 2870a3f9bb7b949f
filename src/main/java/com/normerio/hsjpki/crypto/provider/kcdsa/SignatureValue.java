/*
 * Pairs a KCDSA signature's r, kept as an ASN.1 BIT STRING, with its s, kept as an INTEGER, and
 * converts between that pair and a two-element SEQUENCE.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;

public class SignatureValue{
	private BitString rValue;
	private INTEGER sValue;
	
	public SignatureValue(ASN1Info signatureEncodedValue){
		// Parsed input must have exactly two components, r first and then s; a component of any
		// other type fails the cast.
		if(signatureEncodedValue.countComponents()!=2)
			throw new IllegalArgumentException("sequence size is not 2.");
		
		rValue = (BitString)signatureEncodedValue.getComponentAt(0);
		sValue = (INTEGER)signatureEncodedValue.getComponentAt(1);
	}
	
	public SignatureValue(byte[] r, BigInteger s){
		rValue = new BitString(r);
		sValue = new INTEGER(s);
	}
	
	public ASN1Info toAsn1(){
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(rValue);
		seq.addComponent(sValue);
		
		return new ASN1Info(seq);
	}
	
	public BitString getRValue(){
		return rValue;
	}
	
	public INTEGER getSValue(){
		return sValue;
	}
}
