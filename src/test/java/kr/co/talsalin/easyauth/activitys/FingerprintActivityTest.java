/*
 * Drives FingerprintActivity through one user's whole time on the device: registration, then a
 * signed transaction, then removal. Each step is a fresh activity built from an intent whose
 * Operation extra picks the step. The steps share state that is set up first, in order: the stub
 * key store and FIDO server, the back-end user whose policy goes into every intent, the WebView on
 * MainActivity and the shadowed fingerprint sensor. Outcomes are read from each activity's result
 * code and from the preferences kept under the user's hashed key.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import kr.co.talsalin.easyauth.util.Utils2;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BackendServer;
import stubs.server.FidoServer;

/** Fingerprint registration, sign-in and removal, with Robolectric's fingerprint sensor as the device's. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the screen run; touches the sensor when it waits for a finger. */
    private static void settle(Activity screen, ShadowFingerprintManager sensor, boolean touch) throws Exception {
        // Stops as soon as the screen finishes, or after 500 rounds of 100 ms of main-looper time.
        // A screen that never finishes therefore ends the loop instead of hanging it, and the
        // result assertions then fail.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The touch is reported once, on the sixth round (i == 5), after 600 ms of looper
            // time, which gives the activity time to start listening on the sensor first.
            if (touch && i == 5) sensor.authenticationSucceeds();
            // The short real sleep lets work on other threads, such as calls to the stub servers,
            // move on between looper rounds.
            Thread.sleep(10);
        }
    }

    /**
     * Every operation gets the same callback name, the user's policy as JSON and an auth type list
     * holding only type 3 in use. Type 3 is the key the assertions read from the preferences.
     */
    private Intent intent(String operation, BackendServer.User user) {
        return new Intent(context, FingerprintActivity.class).putExtra("Operation", operation).putExtra("callback", "fn_callbackAuthAdd")
                .putExtra("POLICY", user.policy.toString()).putExtra("USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"3\",\"USE_YN\":\"Y\"}]");
    }

    @Test
    public void registerThenSignInThenRemove() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K3", "S1", "u3", "01000000003");
        MainActivity.webView = new WebView(context);
        // The preference key is the SHA-256 hex of OID key, SID and user id joined by underscores,
        // here "K3_S1_u3", which matches the user added above.
        String userKey = Utils2.sha256Hex("K3_S1_u3");
        // The granted USE_FINGERPRINT permission, detected hardware and one enrolled fingerprint
        // give the activity a device on which fingerprint sign-in is possible.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        Activity screen = Robolectric.buildActivity(FingerprintActivity.class, intent("Reg", user)).setup().get();
        settle(screen, sensor, true);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A registered fingerprint leaves a non-empty value under type "3" and makes 3 the main
        // auth type.
        assertFalse(Utils2.getPrefValue(context, userKey, "3").isEmpty());
        assertEquals("3", Utils2.getPrefValue(context, userKey, "MAIN_AUTH_TYPE"));

        // Sign-in adds a TRANSACTION extra that holds the text to sign.
        screen = Robolectric.buildActivity(FingerprintActivity.class, intent("Auth", user).putExtra("TRANSACTION", "SIGN 3")).setup().get();
        settle(screen, sensor, true);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Removal is only checked to finish, not for RESULT_OK. Afterwards the value under "3"
        // reads as an empty string.
        screen = Robolectric.buildActivity(FingerprintActivity.class, intent("Dereg", user)).setup().get();
        settle(screen, sensor, true);
        assertTrue(screen.isFinishing());
        assertEquals("", Utils2.getPrefValue(context, userKey, "3"));
    }
}
