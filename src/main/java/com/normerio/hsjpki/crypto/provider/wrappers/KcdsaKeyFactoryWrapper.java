/*
 * Final subclass of KcdsaKeyFactory whose four overrides each delegate straight to the superclass
 * and add no behavior. Exceptions and results pass through unchanged, and each override keeps the
 * inherited protected access, so callers reach these methods only as the superclass allows.
 */
package com.normerio.hsjpki.crypto.provider.wrappers;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaKeyFactory;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;

public final class KcdsaKeyFactoryWrapper extends KcdsaKeyFactory {
	@Override
	protected PrivateKey2 generatePrivate(KeySpec keySpec, byte[] pubValue) throws InvalidKeySpecException {
		return super.generatePrivate(keySpec, pubValue);
	}
	@Override
	protected Key2 translateKey(Key2 key) throws InvalidKeyException2 {
		return super.translateKey(key);
	}
	@Override
	protected PublicKey2 generatePublic(KeySpec keySpec) throws InvalidKeySpecException {
		return super.generatePublic(keySpec);
	}
	@Override
	protected KeySpec getKeySpec(Key2 key, Class keySpec) throws InvalidKeySpecException {
		return super.getKeySpec(key, keySpec);
	}
}
