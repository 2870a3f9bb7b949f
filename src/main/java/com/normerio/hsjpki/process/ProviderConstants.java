package com.normerio.hsjpki.process;

/**
 * The name of the library's own crypto provider, under the two names its callers use.
 */
public final class ProviderConstants {

	public static final String PROVIDER_NAME = "hsjpki";

	public static final String PROVIDER = PROVIDER_NAME;

	private ProviderConstants() {
	}
}
