package com.normerio.hsjpki.crypto;

/**
 * A secret (symmetric) key.
 */
public interface SecretKey extends Key2 {
}
