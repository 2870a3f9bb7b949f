/*
 * Installs the test keystore provider, starts the FIDO and back-end servers and adds one user,
 * then opens MotpRegActivity with a Reg intent carrying that user's policy and an OTP-only type
 * list. Before save it checks the shown serial and that nothing is stored; after save, the
 * server-side registration, the encrypted serial, the main type and the result.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.Utils2;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BackendServer;
import stubs.server.FidoServer;

/** Mobile-OTP registration as the page starts it: the serial is issued, shown, and stored once the user saves it. */
@RunWith(RobolectricTestRunner.class)
public class MotpRegActivityTest {

    @Test
    public void serialShownThenStoredOnSave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K1", "S1", "u1", "01012345678");
        MainActivity.webView = new WebView(context);
        // Preferences are keyed by the SHA-256 hex of oid key, SID and user id joined by
        // underscores, here "K1_S1_u1".
        String userKey = Utils2.sha256Hex("K1_S1_u1");

        Intent intent = new Intent(context, MotpRegActivity.class).putExtra("Operation", "Reg")
                .putExtra("callback", "fn_callbackEasyAuthReg").putExtra("POLICY", user.policy.toString())
                .putExtra("USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"4\",\"USE_YN\":\"Y\"}]");
        // setup() takes the activity through create, start and resume, so the serial is already on
        // screen.
        Activity screen = Robolectric.buildActivity(MotpRegActivity.class, intent).setup().get();

        assertEquals(user.otpSerial, ((TextView) screen.findViewById(R.id.otp_secretKey)).getText().toString());
        assertEquals("", Utils2.getPrefValue(context, userKey, "4"));

        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(user.otpRegistered);
        // The stored value is the serial encrypted under the keystore key named from "MOTP" and
        // userKey.
        assertEquals(user.otpSerial, new KeyStoreCipher(context).decrypt(Utils2.keystoreKey("MOTP", userKey), Utils2.getPrefValue(context, userKey, "4")));
        // Saving also makes type 4 the user's main sign-in type.
        assertEquals("4", Utils2.getPrefValue(context, userKey, "MAIN_AUTH_TYPE"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
