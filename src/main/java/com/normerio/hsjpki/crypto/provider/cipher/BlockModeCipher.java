/*
 * Turns a subclass's one-block engine into a streaming cipher SPI. update joins the held-back
 * bytes with the new input, runs whole blocks in place through crypt and keeps the remainder in
 * buf, and processBlock pads or unpads the last data. Set the mode and padding before init,
 * because init prepares an IV only if CBC is already chosen. The defaults are ECB with PKCS #5
 * padding.
 */
package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.CipherSpi2;
import com.normerio.hsjpki.crypto.IllegalBlockSizeException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.PaddingException;
import com.normerio.hsjpki.crypto.PaddingNotFoundException;
import com.normerio.hsjpki.crypto.ShortBufferException;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;

import java.security.SecureRandom;

/**
 * A cipher SPI over a one-block engine: ECB or CBC mode, PKCS #5 padding or none. Opmodes 1 and 3
 * encrypt, any other decrypts. After the final call the cipher is ready for the same key and IV
 * again.
 */
public abstract class BlockModeCipher extends CipherSpi2 {

    private final int blockSize;
    private boolean cbc;
    private boolean padding = true;
    private boolean encrypt;
    private Key2 key;
    private byte[] iv;
    /**
     * In CBC, chain is the previous ciphertext block and starts as a copy of the IV. buf holds up
     * to one block of input not yet processed, and bufLen says how much of it is valid.
     */
    private byte[] chain;
    private byte[] buf;
    private int bufLen;

    protected BlockModeCipher(int blockSize) {
        this.blockSize = blockSize;
        this.buf = new byte[blockSize];
    }

    /** Keys the engine for one direction; throws if the key does not fit. */
    protected abstract void engineInit(boolean encrypt, Key2 key) throws InvalidKeyException2;

    /** Encrypts or decrypts one block. */
    protected abstract void engineBlock(byte[] in, int inOff, byte[] out, int outOff);

    @Override
    public void setMode(String mode) {
        if ("CBC".equalsIgnoreCase(mode)) {
            cbc = true;
        } else if ("ECB".equalsIgnoreCase(mode)) {
            cbc = false;
        } else {
            throw new AlgorithmNotFoundException(mode + " 모드는 지원되지 않습니다.");
        }
    }

    @Override
    public void setPadding(String padding) {
        if ("PKCS5Padding".equalsIgnoreCase(padding)) {
            this.padding = true;
        } else if ("NoPadding".equalsIgnoreCase(padding)) {
            this.padding = false;
        } else {
            throw new PaddingNotFoundException(padding + " 패딩은 지원되지 않습니다.");
        }
    }

    @Override
    public void init(int opmode, Key2 key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException2 {
        if (key == null) {
            throw new InvalidKeyException2("키가 null입니다.");
        }
        // encrypt is set before engineInit because the engine is keyed for one direction only.
        encrypt = opmode == 1 || opmode == 3;
        engineInit(encrypt, key);
        this.key = key;
        // The IV comes from RawCipher.prepareIv, given direction 1 or 2, the spec and the random
        // source. In ECB it stays null.
        iv = cbc ? RawCipher.prepareIv(encrypt ? 1 : 2, params, random, blockSize) : null;
        reset();
    }

    @Override
    public void init(int opmode, Key2 key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException2 {
        // AlgorithmParameters are reduced to their IvParameterSpec, so only the IV is taken from
        // them.
        init(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
    }

    @Override
    public void init(int opmode, Key2 key, SecureRandom random) throws InvalidKeyException2 {
        init(opmode, key, (AlgorithmParameterSpec) null, random);
    }

    private void reset() {
        // The chain gets a copy, so CBC steps never change iv, and every message after a final
        // call starts from the same IV.
        chain = iv == null ? null : iv.clone();
        bufLen = 0;
    }

    @Override
    public byte[] getIV() {
        // Returns a copy, so callers cannot change the IV in use.
        return iv == null ? null : iv.clone();
    }

    @Override
    public int getBlockSize(int len) {
        int total = bufLen + len;
        // With padding, encryption adds between 1 and blockSize bytes. For example, with blocks of
        // 16, 5 buffered bytes and 20 new ones give 25, and (1 + 1) * 16 = 32. Otherwise the size
        // is the buffered bytes plus the new ones.
        return encrypt && padding ? (total / blockSize + 1) * blockSize : total;
    }

    @Override
    public int getOutputSize() {
        return blockSize;
    }

    @Override
    public AlgorithmParameters getParameters() {
        return null;
    }

    /** The buffered bytes followed by the input. */
    private byte[] join(byte[] in, int offset, int len) {
        if (key == null) {
            // key stays null until init, so any data call made before init fails here.
            throw new IllegalStateException("Cipher가 초기화되지 않았습니다.");
        }
        byte[] data = new byte[bufLen + len];
        System.arraycopy(buf, 0, data, 0, bufLen);
        System.arraycopy(in, offset, data, bufLen, len);
        return data;
    }

    /** Runs the mode over the first len bytes of data (whole blocks) in place. */
    private void crypt(byte[] data, int len) {
        // saved keeps the ciphertext block during CBC decryption, because decrypting in place
        // overwrites the block that must become the next chain.
        byte[] saved = new byte[blockSize];
        for (int off = 0; off < len; off += blockSize) {
            if (!cbc) {
                engineBlock(data, off, data, off);
            } else if (encrypt) {
                // CBC encryption XORs the chain into the plaintext before the engine runs, then
                // takes the resulting ciphertext as the new chain.
                for (int i = 0; i < blockSize; i++) {
                    data[off + i] ^= chain[i];
                }
                engineBlock(data, off, data, off);
                System.arraycopy(data, off, chain, 0, blockSize);
            } else {
                System.arraycopy(data, off, saved, 0, blockSize);
                engineBlock(data, off, data, off);
                for (int i = 0; i < blockSize; i++) {
                    data[off + i] ^= chain[i];
                }
                System.arraycopy(saved, 0, chain, 0, blockSize);
            }
        }
    }

    @Override
    public byte[] update(byte[] in, int offset, int len) {
        byte[] data = join(in, offset, len);
        // Whole blocks are processed now and the rest stays buffered. For example, encrypting 37
        // bytes with blocks of 16 gives 32 bytes out and keeps 5.
        int keep = data.length % blockSize;
        if (keep == 0 && !encrypt && padding && data.length > 0) {
            // the last block may hold the padding: it waits for the final call
            keep = blockSize;
        }
        int n = data.length - keep;
        System.arraycopy(data, n, buf, 0, keep);
        bufLen = keep;
        crypt(data, n);
        byte[] out = new byte[n];
        System.arraycopy(data, 0, out, 0, n);
        return out;
    }

    @Override
    public int updateInto(byte[] in, int offset, int len, byte[] out, int outOffset) {
        return copyOut(update(in, offset, len), out, outOffset);
    }

    @Override
    public byte[] processBlock(byte[] in, int offset, int len) {
        byte[] data = join(in, offset, len);
        if (encrypt && padding) {
            // PKCS #5 always pads. For example, with blocks of 16, 20 bytes get 12 bytes of value
            // 12, and 32 bytes get a full block of value 16.
            int pad = blockSize - data.length % blockSize;
            byte[] padded = new byte[data.length + pad];
            System.arraycopy(data, 0, padded, 0, data.length);
            for (int i = data.length; i < padded.length; i++) {
                padded[i] = (byte) pad;
            }
            data = padded;
        }
        if (data.length % blockSize != 0) {
            throw new IllegalBlockSizeException("입력 길이가 블록 크기(" + blockSize + ")의 배수가 아닙니다.");
        }
        crypt(data, data.length);
        try {
            // a stream engine starts its key stream again
            engineInit(encrypt, key);
        } catch (InvalidKeyException2 e) {
            throw new IllegalStateException(e.toString());
        }
        reset();
        if (encrypt || !padding) {
            return data;
        }
        // The last byte gives the pad length, which must be from 1 to blockSize and must repeat
        // that many times. Empty input gives 0 and fails.
        int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
        boolean bad = pad < 1 || pad > blockSize;
        for (int i = 0; !bad && i < pad; i++) {
            bad = data[data.length - 1 - i] != (byte) pad;
        }
        if (bad) {
            throw new PaddingException("패딩이 올바르지 않습니다.");
        }
        byte[] out = new byte[data.length - pad];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }

    @Override
    public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
        return copyOut(processBlock(in, inOffset, inLen), out, outOffset);
    }

    private static int copyOut(byte[] result, byte[] out, int outOffset) {
        // The size is checked before anything is written, so a buffer that is too short is left
        // unchanged.
        if (out.length - outOffset < result.length) {
            throw new ShortBufferException("출력 버퍼가 작습니다: " + result.length + " 바이트가 필요합니다.");
        }
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }
}
