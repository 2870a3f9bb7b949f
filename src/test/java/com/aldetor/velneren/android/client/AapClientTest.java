/*
 * Builds a small APK, points the package's source dir at it and lets AapService.init hash it on a
 * background thread, then compares that hash with one computed here over the same entries. Next it
 * runs AapClient's private steps by reflection against the shared IntegrityServer. runVerification
 * fails, while device-id registration and token retrieval succeed. After appHash is overwritten,
 * token retrieval fails and exactly one error report reaches the server.
 */
package com.aldetor.velneren.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.aap.AapService;
import com.normerio.hsjpki.toolkit.HSJUtil;
import stubs.server.IntegrityServer;

/** The integrity client's init (APK hash on its thread) and its steps past the licence against the stand-in server. */
@RunWith(SharedNativeRunner.class)
public class AapClientTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Invokes a private step that takes a Context and rethrows its real cause, so callers see the
     * client's own message rather than InvocationTargetException.
     */
    private Object step(AapClient client, String name) throws Exception {
        Method m = AapClient.class.getDeclaredMethod(name, Context.class);
        m.setAccessible(true);
        try {
            return m.invoke(client, ctx);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void initHashesTheApkThenRegistersGetsATokenAndReportsATamperedBuild() throws Exception {
        // an APK of the test's own: .dex and .so are always hashed, .txt because the licence field names it, .png never
        Map<String, byte[]> entries = new TreeMap<>();
        entries.put("classes.dex", "dex code".getBytes());
        entries.put("lib/x86/libv.so", "native code".getBytes());
        entries.put("assets/a.txt", "named target".getBytes());
        entries.put("res/b.png", "not hashed".getBytes());
        File apk = new File(ctx.getCacheDir(), "base.apk");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        int length = 0;
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            // TreeMap iterates in name order, so the zip and the digest take the entries in the
            // same sequence.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                // The digest and the length cover exactly the entries the client is expected to
                // hash.
                if (!e.getKey().endsWith(".png")) {
                    md.update(e.getValue());
                    length += e.getValue().length;
                }
            }
        }
        // The first 40 hex characters of the SHA-256, the form that getAppHash returns.
        String hash = HSJUtil.bin2str(md.digest()).substring(0, 40);
        // Robolectric's package info is redirected so that the client reads this APK as the app's
        // own.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.publicSourceDir = apk.getPath();

        // ClientInitializer hands the native side filesDir + hash (no separator): the file the native hash is taken of
        Files.write(new File(ctx.getFilesDir().getAbsolutePath() + hash).toPath(), "integrity resource".getBytes());

        IntegrityServer server = IntegrityServer.get();
        // The id is issued for the app name, package, hash-target rule, expected hash and hashed
        // length that the client's check uses.
        String applicationId = server.issueApplicationId("EasyAuth", ctx.getPackageName(), "hash_target:.txt", hash, length);
        AapService.setConfig(applicationId);
        AapService.init(ctx, false, false);
        // Polls for up to about ten seconds, because the hash is taken on the initializer's own
        // thread.
        for (int i = 0; i < 100 && !ClientInitializer.hashReady; i++)
            Thread.sleep(100);
        assertTrue(ClientInitializer.hashReady);
        assertEquals(hash, AapClient.getAppHash());
        // with the native hash taken, a client value is what AapClient accepts (20 bytes or more)
        assertTrue(NDK.getInstance().genClientValue(ctx.getPackageName(), "k", ctx.getFilesDir().getPath(), "s", "t").length >= 20);

        AapClient client = new AapClient();
        try {
            // The full verification is expected to fail with AAP000 here; the steps below are then
            // run one at a time.
            client.runVerification(ctx, "EasyAuth", "0123456789");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(AAP000)"));
        }

        step(client, "requestDeviceId");
        assertTrue(new File(ctx.getFilesDir(), "DeviceID.aap").length() >= 100);
        // requestToken returns 0 when a token was issued.
        assertEquals(0, step(client, "requestToken"));
        assertNotNull(client.getToken());

        // a report that cannot be prepared (no token) must not silence the reports after it
        ReportClient.sendReport(ctx, ReportClient.TYPE_ERROR_REPORT, applicationId, null, "32", "ReIssueDID", "EMPTY");
        // Waits while the reporter is busy, so the report without a token has finished before the
        // next one is sent.
        for (int i = 0; i < 100 && ReportClient.reporting; i++)
            Thread.sleep(100);

        Field appHash = AapClient.class.getDeclaredField("appHash");
        appHash.setAccessible(true);
        // A 40-character hash that differs from the APK's, so the server sees a tampered build.
        appHash.set(null, "0123456789012345678901234567890123456789");
        try {
            step(client, "requestToken");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(AAP202)") && !e.getMessage().contains("(AAP204)"));
        }
        for (int i = 0; i < 100 && server.reports.isEmpty(); i++)
            Thread.sleep(100);
        // Only one report arrives, the one checked below; the earlier report without a token never
        // reached the server.
        assertEquals(1, server.reports.size());
        // ERR_CODE 30 with reason CompToken, and a USER_INFO that ends with the length, the forged
        // hash, the length again and the real hash.
        assertTrue(server.reports.get(0), server.reports.get(0).matches("device_err_report:SERVER_NONCE=.+&ERR_CODE=30&REASON=CompToken&USER_INFO=.*"
                + length + ":0123456789012345678901234567890123456789:" + length + ":" + hash));
    }
}
