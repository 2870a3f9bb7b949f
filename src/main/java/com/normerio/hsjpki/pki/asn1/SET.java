/*
 * SET is a Constructed ASN.1 node with the set type. Its constructors convert each ASN1Structure
 * through toAsn1 and append the results in the order given, without sorting them.
 */
package com.normerio.hsjpki.pki.asn1;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collection 의 자료형. Constructed 형이다.
 */
public class SET extends Constructed
{
    /**
     * Default Constructor
     */
    public SET()
    {
        type = ASN1Type.setType;
        constructed = true;
    }

    /**
     * 내부 구성요소를 전달하는 생성자.
     *
     * @param components 구성요소 배열
     */
    public SET(ASN1Structure[] components) throws ASN1Exception
    {
        this();

        // A null array gives an empty SET.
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
    public SET(Vector components) throws ASN1Exception
    {
        this();

        int componentCount = components.size();
        ASN1Structure[] temp = new ASN1Structure[componentCount];

        Enumeration elements = components.elements();

        // Elements are copied out first, so any element that is not an ASN1Structure fails the
        // cast here, before anything is added.
        for (int i = 0; elements.hasMoreElements(); i++)
        {
            temp[i] = (ASN1Structure) elements.nextElement();
        }

        for (int i = 0; i < componentCount; i++)
        {
            super.addComponent(temp[i].toAsn1());
        }

    }

	@Override
	public String toString()
	{
		return super.toString() + componentCount + " 개의 구성요소";
	}
}
