/*
 * Public-key counterpart of DsaKeyParams, exposing a modulus and a subgroup order.
 */
package com.normerio.hsjpki.crypto.keys;

import com.normerio.hsjpki.crypto.PublicKey2;

import java.math.BigInteger;

public interface KeyParams extends PublicKey2 {

	BigInteger getModulus();

	BigInteger getSubgroupOrder();

}
