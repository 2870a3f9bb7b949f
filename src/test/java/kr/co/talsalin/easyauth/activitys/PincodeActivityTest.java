/*
 * Drives the PIN screens without the keypad's own UI. Digits go straight into the keypad's shared
 * SecureInputBuffer, and the screen, as KeyPadListener, is told the new count after each one. The
 * test registers a PIN by typing it twice, then signs in after clearing a wrong start. Last, it
 * types a wrong PIN five times on a fresh screen and expects a lock-out both on the device and on
 * the back end. A back-end session cookie is set before any screen opens.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import app.keypad.KeyPadListener;
import app.keypad.SecureInputBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BackendServer;
import stubs.server.FidoServer;

/** PIN registration and sign-in, past the keypad's licence gate: the test types as the keypad reports its keys. */
@RunWith(RobolectricTestRunner.class)
public class PincodeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Six digits into the keypad's buffer, each reported to the screen as the keypad does. */
    private static void type(Activity screen, String pin) {
        // The buffer is a singleton the screen also reads, so what is typed here is what the
        // screen checks.
        SecureInputBuffer buffer = SecureInputBuffer.getInstance();
        for (char c : pin.toCharArray()) {
            // c - '0' turns a digit character into its value, for example '7' into 7.
            buffer.append(c - '0');
            ((KeyPadListener) screen).onResult("*", buffer.inputCount);
        }
    }

    /** The keypad's long press on delete: the buffer cleared and reported, then the delete click that follows. */
    private static void clearByLongPress(Activity screen) {
        // The buffer is emptied first, so both reports carry 0: one for the long press and one for
        // the delete click after it.
        SecureInputBuffer.getInstance().clear();
        ((KeyPadListener) screen).onResult("", 0);
        ((KeyPadListener) screen).onResult("", 0);
    }

    private static void settle(Activity screen) throws Exception {
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            // idle() runs all main-looper work that is due without moving the clock forward, for
            // up to 500 rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void registerThenSignInAndLockOutAfterFiveWrongPins() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K1", "S1", "u1", "01012345678");
        // Opens a back-end session for the user and sets its cookie before the registration screen
        // opens.
        Utils2.setCookie2(BackendServer.get().openSession("K1", "S1", "u1", "01012345678"));
        MainActivity.webView = new WebView(context);
        String userKey = Utils2.sha256Hex("K1_S1_u1");

        Intent reg = new Intent(context, PincodeRegActivity.class).putExtra("Operation", "Reg")
                .putExtra("callback", "fn_callbackEasyAuthReg").putExtra("POLICY", user.policy.toString())
                .putExtra("USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"Y\"}]");
        Activity screen = Robolectric.buildActivity(PincodeRegActivity.class, reg).setup().get();
        // Typed twice: once to enter the PIN and once to confirm it.
        type(screen, "123456");
        type(screen, "123456");
        settle(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(Utils2.getPrefValue(context, userKey, "1").isEmpty());
        assertEquals("1", Utils2.getPrefValue(context, userKey, "MAIN_AUTH_TYPE"));

        Intent auth = new Intent(context, PincodeAuthActivity.class).putExtra("Operation", "Auth")
                .putExtra("POLICY", user.policy.toString()).putExtra("TRANSACTION", "SIGN 1");
        screen = Robolectric.buildActivity(PincodeAuthActivity.class, auth).setup().get();
        // Three digits followed by a cleared buffer leave nothing behind, so the six digits that
        // follow form the whole PIN.
        type(screen, "999");
        clearByLongPress(screen);
        type(screen, "123456");
        settle(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        screen = Robolectric.buildActivity(PincodeAuthActivity.class, auth).setup().get();
        // Five wrong PINs are expected to reach type 1's error limit and lock the user on the back
        // end. One second of looper time lets that settle before the checks.
        for (int i = 1; i <= 5; i++) type(screen, "654321");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(new UserInfoHelper().isUserErrorLimitReached(context, "1", userKey));
        assertTrue(user.locked);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.auth_pincode_error), ((TextView) dialog.findViewById(R.id.noti_contents)).getText().toString());
    }
}
