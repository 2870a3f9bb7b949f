/*
 * Exercises UserInfoHelper against values the tests write with Utils2.savePref under one user key,
 * the SHA-256 hex of K1_S1_u1. Error counts are kept per auth type code. A type counts as
 * registered when its code holds a stored value. Use flags come from the USER_AUTH_TYPE_LIST JSON,
 * and the main type comes from MAIN_AUTH_TYPE.
 */
package kr.co.talsalin.easyauth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-user rules that the sign-in screens rest on: error counts and the lock-out, registered and used types, the main type. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserInfoHelper helper = new UserInfoHelper();
    private final String userKey = Utils2.sha256Hex("K1_S1_u1");

    @Before
    public void deviceKeyStore() {
        // Runs before each test so that a key store provider is present whenever the helper needs
        // one.
        stubs.keystore.AndroidKeyStoreProvider.install();
    }

    @Test
    public void fifthWrongEntryLocksOutThatTypeUntilReset() {
        // The first four wrong entries count 1 to 4 and stay under the limit, and the fifth
        // reaches it, so the lock-out comes at 5.
        for (int i = 1; i <= 4; i++) {
            assertEquals(i, helper.increaseUserErrorCount(context, "1", userKey));
            assertFalse(helper.isUserErrorLimitReached(context, "1", userKey));
        }
        // A miss on type 2 starts its own count at 1 and leaves type 1 at 4.
        assertEquals(1, helper.increaseUserErrorCount(context, "2", userKey));
        assertEquals(5, helper.increaseUserErrorCount(context, "1", userKey));
        assertTrue(helper.isUserErrorLimitReached(context, "1", userKey));
        assertFalse(helper.isUserErrorLimitReached(context, "2", userKey));

        helper.resetUserErrorCount(context, "1", userKey);
        assertFalse(helper.isUserErrorLimitReached(context, "1", userKey));
        // After a reset the count starts again from 1, not from 6.
        assertEquals(1, helper.increaseUserErrorCount(context, "1", userKey));
    }

    @Test
    public void registeredAndUsedTypes() throws Exception {
        assertFalse(helper.hasUnusedAuthType(context, userKey));
        assertEquals(0, helper.getRegisteredFidoTypeCount(context, userKey));

        // Codes 1 and 3 get stored values, so they count as two registered types and show as
        // PINCODE Y and FINGERPRINT Y. Code 2 has nothing stored and shows as PATTERN N.
        Utils2.savePref(context, userKey, "1", "pin");
        Utils2.savePref(context, userKey, "3", "finger");
        assertEquals(2, helper.getRegisteredFidoTypeCount(context, userKey));
        assertTrue(helper.hasStoredValue(context, userKey, "3"));
        assertFalse(helper.hasStoredValue(context, userKey, "2"));
        JSONObject types = new JSONObject(helper.getFidoTypeJson(context, userKey));
        assertEquals("Y", types.getString("PINCODE"));
        assertEquals("N", types.getString("PATTERN"));
        assertEquals("Y", types.getString("FINGERPRINT"));

        Utils2.savePref(context, userKey, "USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"N\"},{\"AUTH_TYPE_CD\":\"3\",\"USE_YN\":\"Y\"}]");
        // With type 1 off and type 3 on, the helper reports an unused type. Once both are off, it
        // reports none.
        assertTrue(helper.hasUnusedAuthType(context, userKey));
        assertTrue(helper.isAuthTypeEnabled(context, userKey, "3"));
        assertFalse(helper.isAuthTypeEnabled(context, userKey, "1"));
        Utils2.savePref(context, userKey, "USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"N\"},{\"AUTH_TYPE_CD\":\"3\",\"USE_YN\":\"N\"}]");
        assertFalse(helper.hasUnusedAuthType(context, userKey));
    }

    @Test
    public void mainTypeAndKeypadKeyUntilCleared() throws Exception {
        // With nothing saved, the main type comes back as an empty AUTH_TYPE rather than an error.
        // Once code 3 is saved, it comes back with its display name.
        assertEquals("", new JSONObject(helper.getMainAuthTypeJson(context, userKey)).getString("AUTH_TYPE"));
        Utils2.savePref(context, userKey, "MAIN_AUTH_TYPE", "3");
        JSONObject main = new JSONObject(helper.getMainAuthTypeJson(context, userKey));
        assertEquals("3", main.getString("AUTH_TYPE"));
        assertEquals("생체인증(지문/홍채)", main.getString("AUTH_TYPE_NM"));

        // registration and every later sign-in must encrypt the PIN under the same keypad key
        byte[] key = helper.getKeypadKey(context, userKey);
        // The keypad key is 16 bytes and stays the same from call to call until clearUserInfo.
        // That call also empties MAIN_AUTH_TYPE, and the next call then gives a different key.
        assertEquals(16, key.length);
        assertArrayEquals(key, helper.getKeypadKey(context, userKey));

        helper.clearUserInfo(context, userKey);
        assertEquals("", Utils2.getPrefValue(context, userKey, "MAIN_AUTH_TYPE"));
        assertFalse(java.util.Arrays.equals(key, helper.getKeypadKey(context, userKey)));
    }
}
