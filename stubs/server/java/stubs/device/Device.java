/*
 * Stand-in for what the device gives the app under Robolectric: the app's signing certificate in its package info
 * (the build's own stand-in certificate from stubs/server/cert.sh), and the "AndroidKeyStore" provider.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class Device {

    private Device() {
    }

    public static void setUp(Context context) throws Exception {
        stubs.keystore.AndroidKeyStoreProvider.install();
        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))
                .resolveSibling("server.cer"));
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature(cert)};
    }
}
