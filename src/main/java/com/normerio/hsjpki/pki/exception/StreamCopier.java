package com.normerio.hsjpki.pki.exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies everything that remains in an input stream to an output stream.
 */
public class StreamCopier {
    private final InputStream in;
    private final OutputStream out;

    public StreamCopier(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void copy() throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
    }
}
