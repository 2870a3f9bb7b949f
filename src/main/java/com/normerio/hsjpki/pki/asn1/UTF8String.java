/*
 * Keeps UTF8String content as a Java String. Decoding reads exactly l bytes and chooses a charset
 * by scanning them for a high-bit byte. Encoding always writes UTF-8, so ASCII-only text produces
 * the same bytes either way.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UTF-8 문자열
 */
public class UTF8String extends ASN1
{
    private String text;

    /**
     * Set by decodeContent and never reset, so once one decode finds a high-bit byte, any later
     * decode on the same object also uses UTF-8.
     */
    private boolean hasMultibyte = false;

    protected UTF8String()
    {
        type = ASN1Type.utf8StringType;
    }

    public UTF8String(String text)
    {
        this();
        this.text = text;
    }

    @Override
    protected void decodeContent(InputStream in, int l) throws IOException
    {
        byte[] b = readContent(in, l);

        // Stops at the first byte with its top bit set, part of a multi-byte UTF-8 sequence. Only
        // then is the content decoded as UTF-8; otherwise the platform default charset is used.
        for (int i = 0; !hasMultibyte && i < l; i++)
        {
            hasMultibyte = (b[i] & 0x80) != 0;
        }

        // Example: the bytes 0x41 0x42 have no high bit, so "AB" is built with the default
        // charset; "UTF8" is a charset name Java accepts for UTF-8.
        text = hasMultibyte ? new String(b, "UTF8") : new String(b);
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // read may return fewer bytes than requested, so the loop continues until l bytes are
            // collected and throws EOFException if the stream ends early.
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
        // Encoding always uses UTF-8, whichever charset decoding chose.
        out.write(text.getBytes("UTF8"));
    }

    @Override
    public void setValue(Object v)
    {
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
