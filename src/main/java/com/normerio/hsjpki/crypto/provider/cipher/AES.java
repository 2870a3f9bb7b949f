package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.PaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * AES in CBC mode with PKCS #5 padding for the E2E session data, the counterpart of the session's
 * SEED-CBC path: set the key and IV with {@link #init}, then encrypt or decrypt whole messages.
 */
public class AES {

    private byte[] key;
    private byte[] iv;

    public void init(byte[] key, byte[] iv) {
        this.key = key.clone();
        this.iv = iv.clone();
    }

    public byte[] encrypt(byte[] data) {
        return crypt(true, data);
    }

    public byte[] decrypt(byte[] data) {
        return crypt(false, data);
    }

    private byte[] crypt(boolean encrypt, byte[] data) {
        if (key == null) {
            throw new IllegalStateException("AES 키가 설정되지 않았습니다.");
        }
        PaddedBufferedBlockCipher cipher =
                new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new PaddingException(e.getMessage());
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }
}
