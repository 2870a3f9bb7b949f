/*
 * Combines ParameterizedKey with the JDK PrivateKey interface and adds a big-integer size.
 */
package com.normerio.hsjpki.crypto.keys;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface PrivateKeyParams extends ParameterizedKey, PrivateKey {

	long serialVersionUID = 7776497482533790279L;

	BigInteger size();

}
