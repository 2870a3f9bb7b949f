/*
 * Private-key interface that also exposes a modulus and a subgroup order.
 */
package com.normerio.hsjpki.crypto.keys;

import com.normerio.hsjpki.crypto.PrivateKey2;

import java.math.BigInteger;

public interface DsaKeyParams extends PrivateKey2 {

	BigInteger getModulus();

	BigInteger getSubgroupOrder();

}
