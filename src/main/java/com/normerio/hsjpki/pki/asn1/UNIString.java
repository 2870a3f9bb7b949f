/*
 * Stores text and codes it as two bytes per Java char, high byte first. decodeContent rejects an
 * odd length, reads the bytes and joins each pair into one char, while encodeContent splits each
 * char back into two bytes. Characters beyond the 16-bit range travel as surrogate pairs, each
 * half taking two bytes.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UNIVERSAL STRING 자료형. 두 바이트로 인코딩 된다.
 */
public class UNIString extends ASN1
{
    private String text;

    protected UNIString()
    {
        type = ASN1Type.uniStringType;
    }

    public UNIString(String text)
    {
        this();
        this.text = text;
    }

    @Override
    protected void decodeContent(InputStream in, int l) throws IOException
    {
        // Each char needs exactly two bytes, so an odd length such as 5 is refused before any byte
        // is read.
        if (l % 2 != 0)
        {
            throw new IOException("UNIString 의 길이가 올바르지 않습니다: " + l);
        }

        byte[] b = readContent(in, l);
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < l; i += 2)
        {
            // Masking with 0xFF keeps sign extension of negative bytes out of the result; for
            // example, the bytes 0x00 0xE9 give the char 0x00E9.
            ret.append((char) (((b[i] & 0xFF) << 8) + (b[i + 1] & 0xFF)));
        }

        text = ret.toString();
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // read may return fewer bytes than requested, so the loop repeats until l bytes are
            // collected and throws EOFException if the stream ends first.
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
        char[] c = text.toCharArray();
        byte[] b = new byte[c.length * 2];

        for (int i = 0; i < c.length; i++)
        {
            // Example: the char 0xAC00 becomes the byte 0xAC followed by the byte 0x00.
            b [i * 2] = (byte) ((c [i] >> 8) & 0xFF);
            b [i * 2 + 1] = (byte) (c [i] & 0xFF);
        }

        out.write(b);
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
