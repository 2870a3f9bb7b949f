package com.normerio.hsjpki.crypto.set;

/**
 * A set of objects (object identifiers, certificates) without duplicates.
 */
public interface ObjectIdentifierSet extends CertificateCollection {
}
