/*
 * Holds an ASN.1 INTEGER of any size as a BigInteger. Content octets are read as big-endian two's
 * complement and written back with toByteArray, which gives the shortest such form. For example,
 * 128 becomes 00 80.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class INTEGER
    extends ASN1
{
	private BigInteger value;

	protected INTEGER()
	{
		super();
		type = ASN1Type.integerType;
	}

	public INTEGER(int number)
	{
		this();
		value = BigInteger.valueOf(number);
	}

	public INTEGER(BigInteger value)
	{
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException
	{
		byte buff[] = new byte[len];
		ArrayUtils.readFully(buff, in);
		// new BigInteger(byte[]) throws NumberFormatException when len is zero.
		value = new BigInteger(buff);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException
	{
		out.write(value.toByteArray());
	}

	@Override
	public void setValue(Object obj)
	{
		// GeneralSubtree casts getValue to BigInteger, so the value set here must be a BigInteger.
		value = (BigInteger) obj;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return super.toString() + value;
	}

}
