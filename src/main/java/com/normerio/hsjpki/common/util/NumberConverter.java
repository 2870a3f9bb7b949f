package com.normerio.hsjpki.common.util;

/**
 * Reads decimal digit text, such as a "yyyyMMddHHmmss" time, as a number.
 */
public class NumberConverter {

    public long toNumber(String text) {
        return Long.parseLong(text.trim());
    }
}
