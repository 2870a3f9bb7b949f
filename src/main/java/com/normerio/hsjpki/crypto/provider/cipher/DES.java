package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;

/**
 * The DES block cipher on the {@link RawDES} engine (used in ECB; the mode is done here).
 */
public class DES extends BlockModeCipher {

    private final RawDES engine = new RawDES();

    public DES() {
        super(8);
    }

    @Override
    protected void engineInit(boolean encrypt, Key2 key) throws InvalidKeyException2 {
        engine.init(encrypt ? RawCipher.ENCRYPT_MODE : RawCipher.DECRYPT_MODE, key, null, null);
    }

    @Override
    protected void engineBlock(byte[] in, int inOff, byte[] out, int outOff) {
        engine.crypt(in, inOff, 8, out, outOff);
    }
}
