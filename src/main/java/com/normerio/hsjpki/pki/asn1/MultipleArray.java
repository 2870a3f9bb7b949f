/*
 * Enumerates the first count entries of an array without copying it. index starts at 0 and
 * advances on each nextElement until it reaches count.
 */
package com.normerio.hsjpki.pki.asn1;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class MultipleArray
    implements Enumeration
{
	private Object elements[];
	private int count;
	private int index;

	public MultipleArray(Object elements[])
	{
		this.elements = elements;
		count = elements.length;
		index = 0;
	}

	/**
	 * count can be below elements.length to enumerate only a prefix. A count above the length
	 * makes nextElement fail with ArrayIndexOutOfBoundsException.
	 */
	public MultipleArray(Object elements[], int count)
	{
		this.elements = elements;
		this.count = count;
		index = 0;
	}

	@Override
	public boolean hasMoreElements()
	{
		return index < count;
	}

	@Override
	public Object nextElement()
	{
		// Follows the Enumeration contract once all count elements are used.
		if (index >= count)
			throw new NoSuchElementException("MultipleArray");
		else
			return elements[index++];
	}
}
