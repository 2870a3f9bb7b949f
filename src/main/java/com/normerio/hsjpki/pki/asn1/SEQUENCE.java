/*
 * SEQUENCE is a Constructed ASN.1 node whose type is the sequence type, and every other
 * constructor starts from the no-argument one that sets the type and the constructed flag. The
 * array and Vector constructors convert each ASN1Structure to its ASN.1 form and append the
 * results in the given order. decodeArray goes the other way: it builds one instance of a given
 * class per component and lets each instance fill itself through fromAsn1.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 순서가 있는 Collection 의 자료형. Constructed 형이다.
 */
public class SEQUENCE extends Constructed
{
    /**
     * DER 인코딩용 생성자
     */
    public SEQUENCE()
    {
        type = ASN1Type.sequenceType;
        constructed = true;
    }

    /**
     * BER 인코딩용 생성자
     *
     * @param indefinite indefinite Length로 인코딩할 것인가? 여부
     */
    public SEQUENCE(boolean indefinite)
    {
        this();

        this.indefinite = indefinite;
    }

    /**
     * 내부 구성요소를 전달하는 생성자.
     *
     * @param components 구성요소 배열
     */
    public SEQUENCE(ASN1Structure[] components) throws ASN1Exception
    {
        this();

        // A null array yields an empty SEQUENCE, but a null element inside the array fails at its
        // toAsn1 call.
        if (components != null)
        {
            for (int i = 0; i < components.length; i++)
            {
                super.addComponent(components[i].toAsn1());
            }
        }
    }

    /**
     * 내부 구성요소를 전달하는 생성자.
     *
     * @param components 구성요소 목록
     */
    public SEQUENCE(Vector components) throws ASN1Exception
    {
        this();

        int componentCount = components.size();
        ASN1Structure[] temp = new ASN1Structure[componentCount];

        // Elements are copied into an array first, so an element that is not an ASN1Structure
        // fails the cast here, before any component is added.
        Enumeration elements = components.elements();

        for (int i = 0; elements.hasMoreElements(); i++)
        {
            temp[i] = (ASN1Structure) elements.nextElement();
        }

        if (componentCount != 0)
        {
            for (int i = 0; i < componentCount; i++)
            {
                super.addComponent(temp[i].toAsn1());
            }
        }
    }

	public static ASN1Structure[] decodeArray(ASN1 sequence, Class c)
	{
		int size = sequence.countComponents();
		// c must implement ASN1Structure and have an accessible no-argument constructor; the
		// returned array's element type is c itself.
		ASN1Structure[] array = (ASN1Structure[])Array.newInstance(c, size);

		try
		{
			for(int i=0; i<size; i++)
			{
				array[i] = (ASN1Structure)c.newInstance();
				array[i].fromAsn1(sequence.getComponentAt(i));
			}
		}
		catch(InstantiationException e)
		{
			// Instantiation and access failures are rethrown as the unchecked
			// HsjpkiRuntimeException, so callers need no checked-exception handling.
			throw new HsjpkiRuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new HsjpkiRuntimeException(e);
		}

		return array;
	}

	@Override
	public String toString()
	{
		// The suffix reads "components", after the inherited componentCount.
		return super.toString() + componentCount + " 개의 구성요소";
	}
}
