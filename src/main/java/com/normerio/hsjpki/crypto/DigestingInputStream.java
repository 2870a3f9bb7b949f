/*
 * Wraps a stream so that every byte that reaches the caller, by read or by skip, has also been fed
 * to the digest, in order. The digest is never finished here.
 */
package com.normerio.hsjpki.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the underlying stream through and feeds every byte read to a message digest.
 */
public class DigestingInputStream extends FilterInputStream {

    private final MessageDigest2 digest;

    public DigestingInputStream(InputStream in, MessageDigest2 digest) {
        super(in);
        this.digest = digest;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping reads through this stream's own read, so skipped bytes are still digested. The
        // buffer is at most 4096 bytes, and n of 0 skips nothing.
        byte[] buf = new byte[(int) Math.min(n, 4096)];
        long skipped = 0;
        while (skipped < n) {
            int k = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (k < 0) {
                break;
            }
            skipped += k;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // A mark and reset would feed the re-read bytes to the digest a second time.
        return false;
    }
}
