/*
 * Stands for an element whose tag is not otherwise handled. When the element is constructed,
 * decoding defers to the inherited Constructed logic and getValue returns the inherited value.
 * Otherwise it keeps the raw content bytes and getValue returns them. encodeContent writes no
 * bytes.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UNKNOWN extends Constructed
{
    private byte[] content;

    public UNKNOWN()
    {
        super();
        this.type = ASN1Type.unknownType;
    }

    @Override
    public void decodeContent(InputStream in, int l) throws IOException
    {
        // The constructed flag, which this class does not set itself, selects the path:
        // constructed content is parsed as nested elements, and anything else is kept as opaque
        // bytes.
        if (constructed)
        {
            super.decodeContent(in, l);
            return;
        }

        content = readContent(in, l);
    }

    private static byte[] readContent(InputStream in, int l) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(l, 8192));
        byte[] chunk = new byte[8192];
        int remaining = l;

        while (remaining > 0)
        {
            // read may deliver fewer bytes than requested, so the loop repeats until l bytes are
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
    public void encodeContent(OutputStream out)
    {}

    @Override
    public void setValue(Object o)
    {
        // Bytes are stored even for a constructed element, where getValue does not return them.
        content = (byte[]) o;
    }

    @Override
    public Object getValue()
    {
        if (!constructed)
            {
                return content;
            }

        return super.getValue();
    }

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		// Shows the tag number, plus the component count for constructed elements; content bytes
		// are never printed.
		return buffer.append((constructed ? ("[" + type.tagNumber + "] " + componentCount + " 개의 구성요소") : ("[" + type.tagNumber + "]"))).toString();
	}
}
