/*
 * Abstract MAC engine in two layers. Subclasses implement the public engine methods, and code in
 * this package calls the final package-private delegators, which subclasses cannot override. A MAC
 * is keyed with init, fed with update and finished with doFinal.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

/**
 * Service provider interface of {@link Mac}. Implementations override the {@code engine*} methods;
 * Mac calls the delegators.
 */
public abstract class MacSpi {

    public abstract void engineInit(Key2 key, AlgorithmParameterSpec params);

    public abstract void engineUpdate(byte b);

    public abstract void engineUpdate(byte[] input, int offset, int length);

    public abstract byte[] engineDoFinal();

    public abstract void engineReset();

    public abstract int engineGetMacLength();

    final void init(Key2 key, AlgorithmParameterSpec params) {
        engineInit(key, params);
    }

    final void update(byte b) {
        engineUpdate(b);
    }

    final void update(byte[] input, int offset, int length) {
        engineUpdate(input, offset, length);
    }

    final byte[] doFinal() {
        return engineDoFinal();
    }

    final void reset() {
        engineReset();
    }

    final int getMacLength() {
        return engineGetMacLength();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone succeeds only if a subclass implements Cloneable, and it copies fields
        // shallowly.
        return super.clone();
    }
}
