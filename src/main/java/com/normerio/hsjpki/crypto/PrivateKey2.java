package com.normerio.hsjpki.crypto;

/**
 * A private key.
 */
public interface PrivateKey2 extends Key2 {
}
