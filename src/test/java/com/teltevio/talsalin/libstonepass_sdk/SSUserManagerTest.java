/*
 * Runs UAF operations of SSUserManager under Robolectric. Before each test a keystore provider is
 * installed, a FIDO server started, and the manager initialized against it. Each operation goes
 * through three steps: request posts to /request for a Reg, Auth or Dereg message; fido hands that
 * message with a secret and type to setFidoListener and waits for the listener's answer; respond
 * posts the answer to /response and returns its statusCode. The PIN and fingerprint registration
 * helpers first set up what each type needs. The tests cover success, refusals, deregistration,
 * counter encoding and the TalsaLin MOTP command.
 */
package com.teltevio.talsalin.libstonepass_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.FidoServer;

/** UAF registration, authentication and deregistration through SSUserManager against the stand-in FIDO server. */
@RunWith(RobolectricTestRunner.class)
public class SSUserManagerTest {
    private static final String FIDO = "https://auth.example/fido";
    /**
     * Authenticator ids sent as aaid in each request: the first for PIN operations, the second for
     * fingerprint.
     */
    private static final String PIN = "0042#0204", FINGER = "0042#0201";

    private Activity activity;
    private SSUserManager manager;
    /**
     * Decides whether the simulated touch in fido matches; each test gets a new instance starting
     * at true, and only fingerprintMismatchReported sets it false.
     */
    private boolean fingerMatches = true;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new SSUserManager();
        // The test expects SSInit to return 0; the null second argument is passed as is.
        assertEquals(0, manager.SSInit(activity.getApplicationContext(), null, FIDO));
    }

    /** Posts to the FIDO server as the app does, with the server's URL as the setting. */
    private static String post(String path, JSONObject body) throws Exception {
        // With setDoOutput(true) and a body written, HttpURLConnection sends a POST instead of its
        // default GET.
        HttpURLConnection c = (HttpURLConnection) new URL(FIDO + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String request(String op, String user, String aaid) throws Exception {
        return post("/request", new JSONObject().put("op", op).put("username", user).put("aaid", aaid));
    }

    private static int respond(String uafResponse) throws Exception {
        return new JSONObject(post("/response", new JSONObject().put("uafResponse", uafResponse))).getInt("statusCode");
    }

    /** Runs one operation through setFidoListener (touching the sensor with a matching finger or not) and returns what it reports. */
    private String fido(String user, String request, String secret, String type) throws Exception {
        // A one-element array lets the anonymous listener store a value that this method reads
        // afterwards.
        final String[] result = new String[1];
        manager.setFidoListener(new SSUserManager.SSFidoListener() {
            public void authenticationSucceeded(String r) {
                result[0] = r;
            }

            public void authenticationFailed(int code, String description) {
                result[0] = "failed " + code + " " + description;
            }
        }, activity, user, request, secret, type, false);
        // Fingerprint Reg and Auth wait on the sensor, so the test touches it; Dereg, and a call
        // that has already answered, get no touch.
        if (type.equals("FINGERPRINT") && result[0] == null && !request.contains("Dereg")) {
            if (fingerMatches) sensor().authenticationSucceeds();
            else sensor().authenticationFails();
        }
        // Idles the main looper every 10 ms until an answer arrives, giving up after 1000 rounds
        // (about 10 seconds), in which case null is returned.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    private ShadowFingerprintManager sensor() {
        return Shadow.extract(activity.getSystemService(FingerprintManager.class));
    }

    private void registerPin(String user, String pin) throws Exception {
        // Registration counts only if the server's statusCode for the answer is 1200.
        assertEquals(1200, respond(fido(user, request("Reg", user, PIN), pin, "PINCODE")));
    }

    private void registerFingerprint(String user) throws Exception {
        // Permission, detected hardware and one enrolled finger are all set before SSCheckDevice
        // and SSCheckFingerprint are asked, so both see a usable sensor.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        assertEquals(0, manager.SSCheckDevice());
        assertTrue(manager.SSCheckFingerprint());
        // For fingerprint the secret argument is the word FINGERPRINT itself rather than a code.
        assertEquals(1200, respond(fido(user, request("Reg", user, FINGER), "FINGERPRINT", "FINGERPRINT")));
    }

    @Test
    public void pinRegistration() throws Exception {
        registerPin("alice", "123456");
    }

    @Test
    public void pinAuthentication() throws Exception {
        registerPin("alice", "123456");
        assertEquals(1200, respond(fido("alice", request("Auth", "alice", PIN), "123456", "PINCODE")));
        // Two authentications in a row must both be accepted.
        assertEquals(1200, respond(fido("alice", request("Auth", "alice", PIN), "123456", "PINCODE")));
    }

    @Test
    public void pinDeregistration() throws Exception {
        registerPin("alice", "123456");
        // Dereg answers the listener directly with status 0 instead of giving a message for
        // /response.
        assertEquals("{\"statusCode\":0}", fido("alice", request("Dereg", "alice", PIN), "123456", "PINCODE"));
        // Deregistration must reach the server as well, whose reply to a new Auth request then
        // contains 1491.
        assertTrue(request("Auth", "alice", PIN).contains("1491"));
        // Passing the word PINCODE where a server message belongs has to end in a failure report.
        assertTrue(fido("alice", "PINCODE", "123456", "PINCODE").startsWith("failed"));
    }

    @Test
    public void wrongPinRefused() throws Exception {
        registerPin("alice", "123456");
        // A wrong PIN comes back through authenticationFailed with code 100 and a JSON
        // description.
        assertEquals("failed 100 {\"DESCRIPTION\":\"fcode not verify\"}", fido("alice", request("Auth", "alice", PIN), "654321", "PINCODE"));
    }

    @Test
    public void requestForAnotherUsersKeyRefused() throws Exception {
        registerPin("alice", "123456");
        registerPin("bob", "111111");
        // Alice's client given a request made for Bob has to fail with code 255.
        assertTrue(fido("alice", request("Auth", "bob", PIN), "123456", "PINCODE").startsWith("failed 255"));
    }

    @Test
    public void fingerprintRegistration() throws Exception {
        registerFingerprint("carol");
    }

    @Test
    public void fingerprintAuthentication() throws Exception {
        registerFingerprint("carol");
        assertEquals(1200, respond(fido("carol", request("Auth", "carol", FINGER), "FINGERPRINT", "FINGERPRINT")));
    }

    @Test
    public void fingerprintMismatchReported() throws Exception {
        registerFingerprint("carol");
        fingerMatches = false;
        // A non-matching touch is reported with code 11.
        assertEquals("failed 11 Authentication failed.", fido("carol", request("Auth", "carol", FINGER), "FINGERPRINT", "FINGERPRINT"));
    }

    @Test
    public void fingerprintDeregistration() throws Exception {
        registerFingerprint("carol");
        assertEquals("{\"statusCode\":0}", fido("carol", request("Dereg", "carol", FINGER), "FINGERPRINT", "FINGERPRINT"));
        assertTrue(request("Auth", "carol", FINGER).contains("1491"));
    }

    /** UAF counters go out as four little-endian bytes, past 0xFFFF too. */
    @Test
    public void countersAreEncodedInFourBytes() {
        // 70000 is 0x00011170, written low byte first as 0x70, 0x11, 0x01, 0x00.
        assertArrayEquals(new byte[] { 0x70, 0x11, 0x01, 0x00 }, Utils.encodeInt(70000, 4));
    }

    @Test
    public void motpRegistrationCommand() throws Exception {
        String answer = manager.TalsaLin("{\"ACMD\":\"REGMOTP\",\"SECRETKEY\":\"SN-0001\",\"SYSTEMID\":\"S1\",\"DEVICEINFO\":\"robolectric\"}");
        assertEquals("SUCCESS", new JSONObject(answer).getString("RESULT"));
        // Without SECRETKEY and DEVICEINFO the same command answers ERROR.
        JSONObject refused = new JSONObject(manager.TalsaLin("{\"ACMD\":\"REGMOTP\",\"SYSTEMID\":\"S1\"}"));
        assertEquals("ERROR", refused.getString("RESULT"));
    }
}
