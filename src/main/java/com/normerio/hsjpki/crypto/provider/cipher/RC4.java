package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;

/**
 * The RC4 stream cipher on the {@link RawRC4} engine. It has no padding: a padding name is
 * accepted and ignored.
 */
public class RC4 extends BlockModeCipher {

    private final RawRC4 engine = new RawRC4();

    public RC4() {
        super(1);
        super.setPadding("NoPadding");
    }

    @Override
    public void setPadding(String padding) {
    }

    @Override
    protected void engineInit(boolean encrypt, Key2 key) throws InvalidKeyException2 {
        engine.init(encrypt ? RawCipher.ENCRYPT_MODE : RawCipher.DECRYPT_MODE, key, null, null);
    }

    @Override
    protected void engineBlock(byte[] in, int inOff, byte[] out, int outOff) {
        engine.crypt(in, inOff, 1, out, outOff);
    }
}
