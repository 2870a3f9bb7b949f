package com.normerio.hsjpki.crypto.set;

/**
 * A collection of certificates or CRLs without duplicates.
 */
public interface CertificateCollection {

    void reset();

    boolean remove(Object e);

    boolean isEmpty();

    boolean contains(Object e);

    Object[] toArray();

    int size();

    boolean add(Object e);
}
