/*
 * Holds a VisibleString value as a Java String. decodeContent reads exactly l bytes and decodes
 * them with the platform default charset. encodeContent writes the text back with that same
 * charset. setValue and getValue exchange the String directly, and the text is not checked against
 * any character range.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * VisibleString 자료형
 */
public class VisibleString extends ASN1
{
    private String text;

    protected VisibleString()
    {
        type = ASN1Type.visibleStringType;
    }

    public VisibleString(String text)
    {
        this();
        this.text = text;
    }

    @Override
    protected void decodeContent(InputStream in, int l) throws IOException
    {
        byte[] b = readContent(in, l);
        text = new String(b);
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // read may return fewer bytes than requested, so the loop keeps reading until l bytes
            // arrive and throws EOFException if the stream ends early. Example: l = 10000 reads at
            // most 8192 bytes, then 1808.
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
        // getBytes uses the platform default charset, matching decodeContent.
        out.write(text.getBytes());
    }

    @Override
    public void setValue(Object v)
    {
        // A non-String value fails with ClassCastException.
        text = (String) v;
    }

    @Override
    public Object getValue()
    {
        return text;
    }

	@Override
	public String toString()
	{
		return super.toString() + "\"" + text + "\"";
	}
}
