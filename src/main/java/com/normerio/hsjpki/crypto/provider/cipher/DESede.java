package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.spec.SecretKeySpec;

/**
 * Triple DES (encrypt-decrypt-encrypt) with a 24-byte key K1|K2|K3, or a 16-byte key where K3 = K1.
 */
public class DESede extends BlockModeCipher {

    private final RawDES[] engines = { new RawDES(), new RawDES(), new RawDES() };

    public DESede() {
        super(8);
    }

    @Override
    protected void engineInit(boolean encrypt, Key2 key) throws InvalidKeyException2 {
        byte[] k = key.getEncoded();
        if (k == null || (k.length != 24 && k.length != 16)) {
            throw new InvalidKeyException2("DESede 키는 16 또는 24 바이트가 되어야 합니다.");
        }
        // the engines run in order: E(K1) D(K2) E(K3) to encrypt, D(K3) E(K2) D(K1) to decrypt
        for (int i = 0; i < 3; i++) {
            int part = encrypt ? i : 2 - i;
            int off = (part == 2 && k.length == 16) ? 0 : part * 8;
            boolean enc = (i == 1) != encrypt;
            engines[i].init(enc ? RawCipher.ENCRYPT_MODE : RawCipher.DECRYPT_MODE,
                    new SecretKeySpec(k, off, 8, "DES"), null, null);
        }
    }

    @Override
    protected void engineBlock(byte[] in, int inOff, byte[] out, int outOff) {
        engines[0].crypt(in, inOff, 8, out, outOff);
        engines[1].crypt(out, outOff, 8, out, outOff);
        engines[2].crypt(out, outOff, 8, out, outOff);
    }
}
