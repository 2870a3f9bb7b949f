package com.normerio.hsjpki.crypto.keys;

import java.math.BigInteger;

/**
 * The KCDSA domain parameters p, q and g.
 */
public interface KCDSAParams {

    BigInteger getPrime();

    BigInteger getSubprime();

    BigInteger getGenerator();
}
