/*
 * Holds the attribute-value pairs (AVAs) of one RDN in a Hashtable keyed by ObjectID, so a second
 * value for the same ObjectID replaces the first. fromAsn1 fills the table from each component of
 * a decoded SET. toAsn1 writes the table back out as a new SET in Hashtable enumeration order, not
 * insertion order. equals compares the key sets and the AVA values, while hashCode hashes the text
 * that format(false) produces.
 */
package com.normerio.hsjpki.pki.asn1;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * X.500 DN (Distinguished Name) 의 구성요소 중 RDN (Relative Distinguished Name) 클래스.
 * RDN 은 DN 의 일부분(AVA의 집합)으로 하나의 AVA를 가지는 경우가 대부분이며,
 * RDN 아래에 여러 개의 AVA 를 가진 경우에는 이들 모두가 같은 레벨로 간주된다.
 */
public class RDN implements ASN1Structure
{
    protected Hashtable attributes = new Hashtable();

    public RDN()
    {}

	public RDN(ASN1 rdn)
	{
		this();
		fromAsn1(rdn);
	}

	public RDN(ObjectID oid, Object value)
	{
		this();
		attributes.put(oid, new AVA(oid, value));
	}

	public Enumeration elements()
	{
		return attributes.elements();
	}

    public AVA firstAttribute()
    {
        // Throws NoSuchElementException when the RDN has no attributes; when it has several, the
        // one returned is whichever the Hashtable enumerates first.
        return (AVA) attributes.elements().nextElement();
    }

    @Override
    public ASN1 toAsn1()
    {
        SET rdn = new SET();

        Enumeration elements = attributes.elements();

        while(elements.hasMoreElements())
        {
            rdn.addComponent(((AVA)elements.nextElement()).toAsn1());
        }

        return rdn;
    }

    @Override
    public void fromAsn1(ASN1 rdn)
    {
		AVA tempAttr;

        for(int i=0; i<rdn.countComponents(); i++)
		{
			tempAttr = new AVA(rdn.getComponentAt(i));
			// A later AVA with the same ObjectID overwrites an earlier one, so duplicate attribute
			// types in the input collapse to a single entry.
			attributes.put(tempAttr.getOid(), tempAttr);
		}
    }

	public void put(ObjectID oid, Object value)
	{
		attributes.put(oid, new AVA(oid, value));
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof RDN))
		{
			return false;
		}

		RDN compare = (RDN)o;

		// Sizes are compared first so that the loop below, which walks only this RDN's keys, also
		// proves the other RDN has no extra keys.
		if(attributes.size() != compare.attributes.size())
		{
			return false;
		}

		Enumeration keys = attributes.keys();
		ObjectID tempOid;

		while(keys.hasMoreElements())
		{
			tempOid = (ObjectID)keys.nextElement();

			if(!compare.attributes.containsKey(tempOid))
			{
				return false;
			}

			if(!attributes.get(tempOid).equals(compare.attributes.get(tempOid)))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	public String format(boolean lineBreak)
	{
		StringBuffer buffer = new StringBuffer();
		AVA temp;
		Enumeration elements = attributes.elements();

		while(elements.hasMoreElements())
		{
			temp = (AVA)elements.nextElement();

			// With lineBreak true each AVA is followed by a newline; with false the AVA texts are
			// joined with no separator.
			buffer.append(temp.format(lineBreak) + (lineBreak ? "\n" : ""));
		}

		return buffer.toString();
	}

	public void add(AVA ava)
	{
		attributes.put(ava.getOid(), ava);
	}

	public AVA get(ObjectID oid)
	{
		return (AVA)attributes.get(oid);
	}

	@Override
	public String toString()
	{
		return format(false);
	}
}
