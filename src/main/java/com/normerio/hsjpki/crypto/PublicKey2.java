package com.normerio.hsjpki.crypto;

/**
 * A public key.
 */
public interface PublicKey2 extends Key2 {
}
