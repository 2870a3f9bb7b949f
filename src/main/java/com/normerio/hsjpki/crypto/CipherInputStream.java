/*
 * Reads chunks of up to the buffer size from the underlying stream, runs each through the cipher's
 * update and serves the result from outBuf. At the end of input it calls doFinal once, so padding
 * is added or checked only then. The cipher must be initialised before the first read, and crypto
 * failures reach the caller as IOException.
 */
package com.normerio.hsjpki.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what an initialised {@link Cipher2} makes of the underlying stream; the cipher is finished
 * when the stream ends.
 */
public class CipherInputStream extends FilterInputStream {

    private final Cipher2 cipher;
    private final byte[] inBuf;
    private byte[] outBuf = new byte[0];
    private int outPos;
    private boolean done;

    public CipherInputStream(InputStream in, Cipher2 cipher) {
        this(in, cipher, 512);
    }

    public CipherInputStream(InputStream in, Cipher2 cipher, int bufferSize) {
        super(in);
        this.cipher = cipher;
        // The size is at least 1, because reading into an empty buffer returns 0 every time, and
        // fill would then loop without end.
        this.inBuf = new byte[Math.max(bufferSize, 1)];
    }

    /** Fills outBuf; false at the end of the output. */
    private boolean fill() throws IOException {
        // Loops because update may return nothing while the cipher holds back an incomplete block.
        // After doFinal, done makes the next exhausted buffer report the end.
        while (outPos >= outBuf.length) {
            if (done) {
                return false;
            }
            int n = in.read(inBuf);
            try {
                if (n < 0) {
                    done = true;
                    outBuf = cipher.doFinal();
                } else {
                    outBuf = cipher.update(inBuf, 0, n);
                }
            } catch (GeneralCryptoException e) {
                throw new IOException(e.toString());
            }
            if (outBuf == null) {
                outBuf = new byte[0];
            }
            outPos = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        // Masking keeps byte values above 127 positive, so they cannot be mistaken for -1.
        return fill() ? outBuf[outPos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, outBuf.length - outPos);
        System.arraycopy(outBuf, outPos, b, off, n);
        outPos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && fill()) {
            // Skips decrypted output rather than underlying bytes; the int cast holds because k
            // never exceeds what is left in outBuf.
            int k = (int) Math.min(n - skipped, outBuf.length - outPos);
            outPos += k;
            skipped += k;
        }
        return skipped;
    }

    @Override
    public int available() {
        return outBuf.length - outPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
