/*
 * Insertion-ordered set backed by a Vector; add keeps elements unique by checking contains first.
 */
package com.normerio.hsjpki.crypto.set;

import java.util.Vector;

public class ObjectSet implements ObjectIdentifierSet{
	private Vector elements;
	public ObjectSet() {
		reset();
	}
	@Override
	public void reset() {
		elements = new Vector();
	}
	@Override
	public boolean remove(Object e) {
		return elements.removeElement(e);
	}
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	@Override
	public boolean contains(Object e) {
		return elements.contains(e);
	}
	@Override
	public Object[] toArray(){
		Object[] value = new Object[elements.size()];
		elements.copyInto(value);
		return value;
	}
	@Override
	public int size() {
		return elements.size();
	}
	@Override
	public boolean add(Object e) {
		// A linear equals-based scan; a duplicate returns false and leaves the set unchanged.
		if (contains(e)) {
			return false;
		}
		elements.addElement(e);
		return true;
	}
}
