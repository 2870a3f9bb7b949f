/*
 * Adds accessors for six further big-integer values, a seed among them, to DsaKeyParams.
 */
package com.normerio.hsjpki.crypto.keys;

import java.math.BigInteger;

public interface ExtendedKeyParams extends DsaKeyParams {

	BigInteger getP();

	BigInteger getQ();

	BigInteger getG();

	BigInteger getJ();

	BigInteger getY();

	BigInteger getSeedValue();
}
