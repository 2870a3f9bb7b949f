package com.normerio.hsjpki.crypto.spec;

/**
 * Marker for the key specifications that the library's key factories accept.
 */
public interface KeySpec {
}
