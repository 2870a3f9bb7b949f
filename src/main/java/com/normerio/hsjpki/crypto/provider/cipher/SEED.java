/*
 * Adapts a block engine to BlockModeCipher's two hooks: engineInit checks the key and keys the
 * engine for one direction, then engineBlock transforms one 16-byte block per call, while the base
 * class handles mode and padding.
 */
package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.PaddingNotFoundException;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (KISA, RFC 4269): 128-bit key and block, on Bouncy Castle's engine.
 */
public class SEED extends BlockModeCipher {

    private final SEEDEngine engine = new SEEDEngine();

    public SEED() throws PaddingNotFoundException, AlgorithmNotFoundException {
        super(16);
    }

    @Override
    protected void engineInit(boolean encrypt, Key2 key) throws InvalidKeyException2 {
        byte[] k = key.getEncoded();
        // A null encoding or any length other than 16 bytes is rejected before the engine is
        // keyed.
        if (k == null || k.length != 16) {
            throw new InvalidKeyException2("SEED 키는 16 바이트가 되어야 합니다.");
        }
        engine.init(encrypt, new KeyParameter(k));
    }

    @Override
    protected void engineBlock(byte[] in, int inOff, byte[] out, int outOff) {
        engine.processBlock(in, inOff, out, outOff);
    }
}
