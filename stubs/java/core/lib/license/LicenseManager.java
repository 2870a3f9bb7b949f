/*
 * Stand-in for the PKI library's licence manager (core.lib.license), which no registry serves. Only
 * CaCertVerifier.main, a developer's tool, calls it. Like any stand-in for a licence check, it always refuses:
 * there is no licence here, so that tool stops at its first line.
 */
package core.lib.license;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static void load(String licenseFile) {
        throw new IllegalStateException("no licence: " + licenseFile + " is not accepted");
    }
}
