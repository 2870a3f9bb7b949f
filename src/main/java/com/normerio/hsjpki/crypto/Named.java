/*
 * Exposes a name; equals, hashCode and toString are already supplied by Object to every
 * implementer.
 */
package com.normerio.hsjpki.crypto;

public
interface Named
{

	String getName();

	boolean equals( Object other );

	int hashCode();

	String toString();
	
}
