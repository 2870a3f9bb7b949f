/*
 * Checks that with the app's placeholder licence code the keypad, the activation code check and
 * the licence session all refuse to work. The keypad shows this through its dialog and
 * LicenseCheck.isLicensed, the other two through return values and exceptions.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.activation.ui.ActivationUtil;
import app.keypad.KeyPadListener;
import app.keypad.LicenseCheck;
import app.license.LicenseException;
import app.license.LicenseGuard;
import kr.co.talsalin.easyauth.util.UnikeyPadHelper;

/** The keypad's and the licence session's checks stay in force: the app's placeholder code is refused. */
@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {

    /**
     * Minimal host, since UnikeyPadHelper is given one object as both the Activity and the
     * KeyPadListener.
     */
    public static class PinActivity extends Activity implements KeyPadListener {
        @Override
        public void onResult(String inputType, int count) {
        }
    }

    @Test
    public void theKeypadShowsItsLicenceErrorWithTheAppsPlaceholderCode() {
        PinActivity activity = Robolectric.setupActivity(PinActivity.class);
        new UnikeyPadHelper(activity, activity).showKeyPad();

        assertFalse(LicenseCheck.isLicensed());
        // The expected text must match the keypad dialog's message character for character, and it
        // differs from the session's message checked below.
        assertEquals("LICESNE ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void verifyCodeRefusesAWrongAndAnEmptyCode() {
        String id = "KEYPAD:kr.co.talsalin.easyauth";
        // A well-formed 20-character code that does not verify, then an empty code, a null code
        // and an empty id: each returns false rather than throwing.
        assertFalse(ActivationUtil.verifyCode(id, "0123456789ABCDEF0123"));
        assertFalse(ActivationUtil.verifyCode(id, ""));
        assertFalse(ActivationUtil.verifyCode(id, null));
        assertFalse(ActivationUtil.verifyCode("", "0123456789ABCDEF0123"));
    }

    @Test
    public void theLicenceGuardRefusesTheCodeAndTheSessionStaysLocked() {
        assertThrows(LicenseException.class,
                () -> LicenseGuard.checkLicense(RuntimeEnvironment.getApplication(), "UNIKEY_PAD_LICENSE_CODE_PLACEHOLDER"));
        // Once checkLicense has failed, the session's encrypt throws with a fixed message.
        Exception e = assertThrows(Exception.class, () -> new LicenseGuard().encrypt(new byte[1], true));
        assertEquals("LICENSE ERROR", e.getMessage());
    }
}
