package com.normerio.hsjpki.crypto;

/**
 * A key of the library: algorithm name, encoding and the name of the encoding's format.
 */
public interface Key2 {

    String getAlgorithm();

    byte[] getEncoded();

    String getFormat();
}
