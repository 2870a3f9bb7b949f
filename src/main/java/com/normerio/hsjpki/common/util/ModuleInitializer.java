package com.normerio.hsjpki.common.util;

/**
 * The {@link Initializer} under the name that the E2E client calls.
 */
public class ModuleInitializer extends Initializer {
}
