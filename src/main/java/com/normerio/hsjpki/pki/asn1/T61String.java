/*
 * Holds a T61String value as a Java String. decodeContent reads exactly l content bytes and turns
 * them into text with the platform default charset. encodeContent writes the text back with that
 * same default charset, so whether non-ASCII text round-trips unchanged depends on the platform.
 * setValue and getValue exchange the String directly.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * T61String 형
 */
public class T61String extends ASN1
{
    private String value;

    protected T61String()
    {
        type = ASN1Type.t61StringType;
    }

    public T61String(String text)
    {
        this();
        value = text;
    }

    @Override
    protected void decodeContent(InputStream in, int l) throws IOException
    {
        byte[] b = readContent(in, l);
        value = new String(b);
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        // The initial capacity is capped at 8192 so that a large declared length does not allocate
        // its full size before any byte has arrived.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // The loop is needed because InputStream.read may return fewer bytes than asked for; a
            // stream that ends before l bytes raises EOFException instead of yielding short
            // content. Example: l = 20000 reads at most 8192, 8192, then 3616 bytes.
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }

        return buffer.toByteArray();
    }

    @Override
    protected void encodeContent(OutputStream out) throws IOException
    {
        out.write(value.getBytes());
    }

    @Override
    public void setValue(Object v)
    {
        // A non-String value fails with ClassCastException.
        value = (String) v;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

	@Override
	public String toString()
	{
		return super.toString() + "\"" + value + "\"";
	}
}
