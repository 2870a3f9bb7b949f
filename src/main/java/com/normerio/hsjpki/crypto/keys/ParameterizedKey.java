package com.normerio.hsjpki.crypto.keys;

/**
 * Marker for a key that carries domain parameters.
 */
public interface ParameterizedKey {
}
