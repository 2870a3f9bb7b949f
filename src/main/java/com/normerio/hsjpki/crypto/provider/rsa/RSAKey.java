/*
 * Defines the two key operations RSACipher relies on: crypt and getModulus.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import java.math.BigInteger;

public interface RSAKey
{
    BigInteger crypt(BigInteger in1);

    BigInteger getModulus();
}
