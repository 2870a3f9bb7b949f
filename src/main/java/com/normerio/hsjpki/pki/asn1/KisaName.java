/*
 * Models an other-name entry marked by ObjectID.kisaNameType: a UTF8String name plus AVA
 * attributes held in a Hashtable keyed by each AVA's ObjectID. toAsn1 builds [0] { kisaNameType,
 * [0] { SEQUENCE { name, SEQUENCE of AVAs } } }, and fromAsn1 reads the same shape, which is why
 * GeneralName hands over the whole tagged element. Keying by OID means a second AVA with the same
 * OID replaces the first. AVA order in the encoding and in toString follows the Hashtable's
 * enumeration, not insertion order.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.util.Enumeration;
import java.util.Hashtable;

public class KisaName
    implements ASN1Structure
{

	protected Hashtable avas;
	private String name;

	public KisaName()
	{
		avas = new Hashtable();
	}

	public KisaName(ASN1 value)
	{
		avas = new Hashtable();
		fromAsn1(value);
	}

	public KisaName(byte value[]) throws ASN1Exception
	{
		// Parses the encoded bytes with ASN1Info and reads from its root element.
		this(new ASN1Info(value).getRoot());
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
			// Any failure during encoding is rethrown as an unchecked HsjpkiRuntimeException that
			// carries e.toString().
			throw new HsjpkiRuntimeException(e.toString());
		}
	}

	public Enumeration getAvaElements()
	{
		return avas.elements();
	}

	public String getName()
	{
		return name;
	}

	public AVA getFirstAva()
	{
		// The first element is whatever the Hashtable enumeration yields first. An empty table
		// throws NoSuchElementException.
		return (AVA) avas.elements().nextElement();
	}

	@Override
	public ASN1 toAsn1()
	{
		Constructed retValue = new SEQUENCE();
		retValue.addComponent2(new UTF8String(name));
		// The AVA SEQUENCE is left out when there are no AVAs. fromAsn1 reads AVAs only when the
		// inner SEQUENCE has exactly two components.
		if (avas.size() != 0)
		{
			Constructed set = new SEQUENCE();
			for (Enumeration e = avas.elements(); e.hasMoreElements(); set.addComponent2(((AVA) e.nextElement()).toAsn1()));
			retValue.addComponent2(set);
		}
		
		ConSpec c0 = new ConSpec(0, retValue);
		Constructed otherNameValue = new ConSpec(0, ObjectID.kisaNameType);
		otherNameValue.addComponent2(c0);
		return otherNameValue;
	}

	public AVA getAva(ObjectID type)
	{
		return (AVA) avas.get(type);
	}

	@Override
	public void fromAsn1(ASN1 asnx)
	{
		try {
		
		ConSpec value = (ConSpec)asnx;
		// Each failure, including ClassCastException from an unexpected structure, is wrapped as
		// an ASN1Exception and rethrown unchecked by sneakyThrow.
		if (!((ObjectID)value.getComponentAt2(0)).equals(ObjectID.kisaNameType)) throw new ASN1Exception("ObjectID가 적당하지 않습니다.");
		// Component 1 is the inner [0], and its first component is the SEQUENCE holding the name
		// and the optional AVAs.
		SEQUENCE mySeq = (SEQUENCE)((ConSpec) value.getComponentAt2(1)).getComponentAt2(0);
		name = (String) mySeq.getComponentAt2(0).getValue();
		
		if (mySeq.countComponents2() == 2) {
			mySeq = (SEQUENCE) mySeq.getComponentAt2(1);
			for (int i = 0; i < mySeq.countComponents2(); i++)
			{
				AVA ava = new AVA(mySeq.getComponentAt2(i));
				avas.put(ava.getOid(), ava);
			}
		}
		}
		catch (Exception e)
		{
			throw sneakyThrow(new ASN1Exception(e.toString()));
		}
	}

	public void addAva(AVA ava)
	{
		avas.put(ava.getOid(), ava);
	}

	public void putAva(ObjectID oid, Object value)
	{
		avas.put(oid, new AVA(oid, value));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof KisaName))
			return false;
		KisaName other = (KisaName) obj;
		boolean retValue = true;
		// The name must match, the AVA counts must match, and then each AVA is compared with the
		// other's AVA under the same OID, so order does not matter.
		if (!other.getName().equals(name))
			return false;
		if (other.avas.size() != avas.size())
			return false;
		for (Enumeration en = avas.keys(); en.hasMoreElements();)
		{
			ObjectID oid = (ObjectID) en.nextElement();
			AVA a = getAva(oid);
			retValue = retValue && a.equals(other.getAva(oid));
		}

		return retValue;
	}

	@Override
	public int hashCode()
	{
		// Derived from the toString text, which covers the name and every AVA.
		return toString().hashCode();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		if (avas.size() > 0)
		{
			sb.append("(");
			for (Enumeration en = avas.elements(); en.hasMoreElements();)
			{
				AVA ava = (AVA) en.nextElement();
				sb.append(ava.toString());
				sb.append(", ");
			}

			// Drops the final ", ". For example, name "abc" with one AVA prints as abc( followed
			// by that AVA and ).
			sb.setLength(sb.length() - 2);
			sb.append(")");
		}
		return sb.toString();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
