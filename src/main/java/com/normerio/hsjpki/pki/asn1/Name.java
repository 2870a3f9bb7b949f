/*
 * Holds a distinguished name as a Vector of RDN entries in encoded order and converts it to or
 * from a SEQUENCE of their encodings. Lookups by ObjectID scan the RDNs in that order: getValue
 * returns the first String value, getValues collects all of them, and removeRdn takes out the
 * first RDN carrying the OID. equals and hashCode ignore RDN order, while toString prints the RDNs
 * in reverse.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

public class Name
    implements Named, ASN1Structure
{

	private Vector rdns;

	public Name()
	{
		rdns = new Vector();
	}

	public Name(ASN1 value)
	{
		rdns = new Vector();
		fromAsn1(value);
	}

	public Name(byte value[]) throws ASN1Exception
	{
		this(new ASN1Info(value).getRoot());
	}

	@Override
	public String getName()
	{
		return toString();
	}

	public byte[] getEncoded()
	{
		try
		{
			ASN1Info a1 = new ASN1Info(toAsn1());
			return a1.getEncoded();
		}
		catch (Exception e)
		{
			// Any encoding failure becomes an unchecked HsjpkiRuntimeException that carries
			// e.toString().
			throw new HsjpkiRuntimeException(e.toString());
		}
	}

	public Enumeration getRdnElements()
	{
		return rdns.elements();
	}

	@Override
	public ASN1 toAsn1()
	{
		SEQUENCE rdnSequence = new SEQUENCE();
		for (int i = 0; i < rdns.size(); i++)
		{
			RDN rdn = (RDN) rdns.elementAt(i);
			rdnSequence.addComponent2(rdn.toAsn1());
		}

		return rdnSequence;
	}

	@Override
	public void fromAsn1(ASN1 asn1)
	{
		// A bare SET is read as one RDN, so both a single RDN and a full sequence are accepted.
		// Parsed RDNs are appended to any that already exist.
		if (asn1.isType(ASN1Type.setType))
		{
			RDN rdn = new RDN(asn1);
			rdns.addElement(rdn);
		} else
		{
			for (int i = 0; i < asn1.countComponents2(); i++)
			{
				RDN rdn = new RDN(asn1.getComponentAt2(i));
				rdns.addElement(rdn);
			}

		}
	}

	public void addRdn(RDN r)
	{
		rdns.addElement(r);
	}

	public String[] getValues(ObjectID oid)
	{
		// Returns null instead of an empty array when there are no RDNs or no matching String
		// values.
		if (rdns.size() == 0)
			return null;
		Vector list = new Vector();
		for (int i = 0; i < rdns.size(); i++)
		{
			RDN cur = (RDN) rdns.elementAt(i);
			AVA av = cur.get(oid);
			if (av != null)
			{
				// AVA values are cast to String, so a non-String value throws ClassCastException.
				String val = (String) av.getValue();
				if (val != null)
					list.addElement(val);
			}
		}

		if (list.size() == 0)
			return null;
		String ret[] = new String[list.size()];
		list.copyInto(ret);
		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Name))
			return false;
		Name otherName = (Name) obj;
		// Sizes must match, and each RDN here must equal some RDN in the other name by RDN.equals,
		// wherever it sits in the list.
		if (rdns.size() != otherName.rdns.size())
			return false;
		for (int i = 0; i < rdns.size(); i++)
		{
			RDN cur = (RDN) rdns.elementAt(i);
			boolean contains = false;
			for (int j = 0; j < otherName.rdns.size(); j++)
			{
				RDN otherRdn = (RDN) otherName.rdns.elementAt(j);
				if (cur.equals(otherRdn))
				{
					contains = true;
					break;
				}
			}

			if (!contains)
				return false;
		}

		return true;
	}

	public RDN removeRdn(ObjectID oid)
	{
		for (int i = 0; i < rdns.size(); i++)
		{
			RDN cur = (RDN) rdns.elementAt(i);
			AVA av = cur.get(oid);
			if (av != null)
			{
				rdns.removeElementAt(i);
				return cur;
			}
		}

		return null;
	}

	@Override
	public int hashCode()
	{
		// A HashSet of the RDN string forms makes the hash independent of RDN order, in step with
		// equals.
		HashSet set = new HashSet();
		for (int i = 0; i < rdns.size(); i++)
			set.add(rdns.elementAt(i).toString());
		return set.hashCode();
	}

	public String getValue(ObjectID oid)
	{
		if (rdns.size() == 0)
			return null;
		String ret = null;
		int i = 0;
		// The do-while reads element 0 before its test, which is why the empty check above is
		// required. The loop stops at the first non-null String value.
		do
		{
			RDN cur = (RDN) rdns.elementAt(i);
			AVA av = cur.get(oid);
			if (av != null)
				ret = (String) av.getValue();
			i++;
		} while (i < rdns.size() && ret == null);
		return ret;
	}

	public void addAttribute(ObjectID oid, Object obj)
	{
		// Each call wraps one attribute in a new RDN of its own and appends it at the end.
		rdns.addElement(new RDN(oid, obj));
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Iterates from last to first, so RDNs r0, r1, r2 print as r2,r1,r0.
		for (int i = rdns.size() - 1; i > -1; i--)
		{
			RDN cur = (RDN) rdns.elementAt(i);
			sb.append(cur);
			sb.append(",");
		}

		// Removes the trailing comma.
		if (sb.length() >= 2)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
