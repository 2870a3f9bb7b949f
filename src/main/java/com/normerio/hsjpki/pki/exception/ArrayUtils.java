package com.normerio.hsjpki.pki.exception;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

/**
 * Array, hex and Base64 helpers shared by the ASN.1, PKCS and crypto classes.
 */
public class ArrayUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Reads exactly {@code buf.length} bytes, or throws EOFException. */
    public static void readFully(byte[] buf, InputStream in) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException("stream ended after " + off + " of " + buf.length + " bytes");
            }
            off += n;
        }
    }

    public static String toHex(byte[] data, int off, int len) {
        if (data == null) {
            return "null";
        }
        len = Math.max(0, Math.min(len, data.length - off));
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return data == null ? "null" : toHex(data, 0, data.length);
    }

    /** Hex bytes separated by ':'. */
    public static String toString(byte[] data) {
        return data == null ? "null" : format(data, 0, data.length);
    }

    /** Hex bytes from off, at most len of them, separated by ':'. */
    public static String format(byte[] data, int off, int len) {
        if (data == null) {
            return "null";
        }
        len = Math.max(0, Math.min(len, data.length - off));
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = off; i < off + len; i++) {
            if (i > off) {
                sb.append(':');
            }
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    /** The hex text of len bytes from off, for printing. */
    public static String copyRange(byte[] data, int off, int len) {
        return toHex(data, off, len);
    }

    public static String fingerprint(byte[] digest) {
        return toString(digest);
    }

    public static byte[] truncate(byte[] data, int len) {
        return Arrays.copyOf(data, len);
    }

    public static byte[] resize(byte[] data, int len) {
        return Arrays.copyOf(data, len);
    }

    public static byte[] copyOf(byte[] data, int len) {
        return Arrays.copyOf(data, len);
    }

    /** A copy of the array of the same component type with the new length. */
    public static Object[] copyArray(Object[] a, int newLen) {
        return Arrays.copyOf(a, newLen);
    }

    public static Vector toVector(Object[] a) {
        Vector v = new Vector();
        if (a != null) {
            v.addAll(Arrays.asList(a));
        }
        return v;
    }

    public static Object[] toArray(Vector v) {
        return v.toArray();
    }

    /** The vector's elements in a new array whose component type is {@code type}. */
    public static Object[] toArray(Vector v, Class type) {
        return v.toArray((Object[]) Array.newInstance(type, v.size()));
    }

    public static Object[] toTypedArray(Vector v, Class type) {
        return toArray(v, type);
    }

    /** Decodes Base64 text (line breaks allowed); null when it is not Base64. */
    public static byte[] decode(byte[] data) {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decodeBase64(byte[] data) {
        return decode(data);
    }

    /** Reads the stream to its end and decodes it as Base64 text. */
    public static byte[] decode(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamCopier(in, out).copy();
        byte[] decoded = decode(out.toByteArray());
        if (decoded == null) {
            throw new IOException("not Base64 data");
        }
        return decoded;
    }

    /** Base64 of the object's encoding: a byte array, or what its getEncoded() returns. */
    public static String encode(Object o) {
        byte[] data;
        if (o instanceof byte[]) {
            data = (byte[]) o;
        } else {
            try {
                data = (byte[]) o.getClass().getMethod("getEncoded").invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new HsjpkiRuntimeException(e);
            }
        }
        return Base64.getMimeEncoder().encodeToString(data) + "\r\n";
    }
}
