package com.normerio.hsjpki.crypto;

import java.util.Properties;

/**
 * A provider of the library's services: a named table whose keys are
 * {@code "<Service>.<algorithm>"} (value: implementing class name) and
 * {@code "Alg.Alias.<Service>.<alias>"} (value: algorithm name).
 */
public abstract class Provider2 extends Properties {

    private final String name;

    protected Provider2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
