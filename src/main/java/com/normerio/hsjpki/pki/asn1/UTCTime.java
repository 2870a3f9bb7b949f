/*
 * Keeps a UTCTime as its raw text, which is neither parsed nor checked as a time. Decoding reads
 * exactly l bytes and builds the text with the platform default charset, and encoding writes the
 * text's bytes back with that same charset.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UTCTime
 */
public class UTCTime extends ASN1
{
    /**
     * This field is package-private, so classes in this package can read it directly without
     * calling getValue.
     */
    String time;

    protected UTCTime()
    {
        type = ASN1Type.utcTimeType;
    }

    public UTCTime(String time)
    {
        this();
        this.time = time;
    }

    @Override
    protected void decodeContent(InputStream in, int l) throws IOException
    {
        byte[] content = readContent(in, l);

        this.time = new String(content);
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // read may return fewer bytes than requested, so the loop continues until l bytes are
            // in the buffer and throws EOFException if the stream ends early.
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
        out.write(time.getBytes());
    }

    @Override
    public void setValue(Object v)
    {
        time = (String) v;
    }

    @Override
    public Object getValue()
    {
        return time;
    }

	@Override
	public String toString()
	{
		// Unlike the string types, the time is appended without quotes.
		return super.toString() + time;
	}
}
