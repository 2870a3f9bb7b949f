package com.normerio.hsjpki.crypto.spec;

/**
 * Marker for the parameter specifications that the library's engines accept.
 */
public interface AlgorithmParameterSpec {
}
