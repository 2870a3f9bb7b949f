/*
 * Checks that AuthenticatedActivity stops with a notice dialog when the stored policy and
 * preferences do not allow it to go on. storePolicy writes one policy row under a user key derived
 * from the OID key, SID and user id, plus the list of auth types when one is given; shownMessage
 * reads the text of the latest dialog. The single test runs three cases in turn, each on top of
 * the state the previous one left. Each case compares the dialog text with the app's string
 * resources.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.Utils2;

/** Integrated authentication as push, deep link or the page start it, before any sign-in screen */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatedActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores the active policy with the given method ("1" main, "2" all) and returns its userKey. */
    private String storePolicy(String authMethodCd, String authTypeList) throws Exception {
        JSONObject policy = new JSONObject().put("OID_KEY", "K1").put("SID", "S1").put("USER_ID", "u1")
                .put("AUTH_METHOD_CD", authMethodCd).put("SP_URL", "https://auth.example/fido");
        // The user key is the SHA-256 hex of OID_KEY, SID and USER_ID joined by underscores,
        // matching the values put into the policy.
        String userKey = Utils2.sha256Hex("K1_S1_u1");
        new PolicyDbHelper(context, "EasyAuth.db", null, 2).insertPolicy(userKey, policy.toString());
        // With null the type list stays unset, which gives the not-registered case.
        if (authTypeList != null) Utils2.savePref(context, userKey, "USER_AUTH_TYPE_LIST", authTypeList);
        return userKey;
    }

    private String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.noti_contents)).getText().toString();
    }

    @Test
    public void refusesWhatIsNotRegisteredOrSet() throws Exception {
        storePolicy("1", null);
        Activity screen = Robolectric.setupActivity(AuthenticatedActivity.class);
        assertEquals(context.getString(R.string.auth_no_reg), shownMessage());
        // Pressing OK on the notice must finish the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.noti_btnOk).performClick();
        assertTrue(screen.isFinishing());

        // in use but no main method chosen
        String userKey = storePolicy("1", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"Y\"},{\"AUTH_TYPE_CD\":\"2\",\"USE_YN\":\"N\"}]");
        // Type 1 gets a stored value while type 2 is unused, and the expected message is the one
        // about no main method.
        Utils2.savePref(context, userKey, "1", "pin");
        Robolectric.setupActivity(AuthenticatedActivity.class);
        assertEquals(context.getString(R.string.auth_no_mainAuth), shownMessage());

        // all methods asked for, only one registered
        storePolicy("2", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"Y\"},{\"AUTH_TYPE_CD\":\"2\",\"USE_YN\":\"Y\"}]");
        Robolectric.setupActivity(AuthenticatedActivity.class);
        assertEquals(context.getString(R.string.auth_multiAuth_error), shownMessage());
    }
}
