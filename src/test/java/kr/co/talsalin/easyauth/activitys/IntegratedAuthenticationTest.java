/*
 * Checks which sign-in screens AuthenticatedActivity starts, given the policy's AUTH_METHOD_CD,
 * the user's main auth type and the registered types. Each test seeds the policy database and the
 * preferences, then starts the activity with a transaction. It answers each started screen with
 * RESULT_OK in turn. Finally it checks that no further screen follows and that the static progress
 * dialog shows the completion message.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.Utils2;

/** Integrated authentication hands the sign-in to the main method, or to every registered one in turn. */
@RunWith(RobolectricTestRunner.class)
public class IntegratedAuthenticationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the policy row for K1/S1/u1 with the given method code. It stores a placeholder value
     * and a JSON list entry for each registered type, and saves the main type only when one is
     * given.
     */
    private ShadowActivity start(String authMethodCd, String mainType, String... registered) throws Exception {
        String userKey = Utils2.sha256Hex("K1_S1_u1");
        new PolicyDbHelper(context, "EasyAuth.db", null, 2).insertPolicy(userKey, new JSONObject().put("OID_KEY", "K1")
                .put("SID", "S1").put("USER_ID", "u1").put("AUTH_METHOD_CD", authMethodCd).toString());
        StringBuilder list = new StringBuilder("[");
        for (String type : registered) {
            Utils2.savePref(context, userKey, type, "stored");
            // The comma goes in only once the builder holds more than the opening bracket. For
            // types "1" and "3", the list becomes [{.."1"..},{.."3"..}] with no leading comma.
            list.append(list.length() > 1 ? "," : "").append("{\"AUTH_TYPE_CD\":\"").append(type).append("\",\"USE_YN\":\"Y\"}");
        }
        Utils2.savePref(context, userKey, "USER_AUTH_TYPE_LIST", list.append("]").toString());
        // With null, no MAIN_AUTH_TYPE is saved at all, which is the case for the every-method
        // test.
        if (mainType != null) Utils2.savePref(context, userKey, "MAIN_AUTH_TYPE", mainType);
        Intent intent = new Intent(context, AuthenticatedActivity.class).putExtra("TRANSACTION", "SIGN 9");
        return shadowOf(Robolectric.buildActivity(AuthenticatedActivity.class, intent).setup().get());
    }

    /** The next sign-in screen started, answered with OK. */
    private static String answer(ShadowActivity screen) {
        // Taking the started intent off the queue means the next call sees the screen started
        // after this one. The extras show that screen was opened for sign-in of the same
        // transaction.
        Intent next = screen.getNextStartedActivityForResult().intent;
        assertEquals("Auth", next.getStringExtra("Operation"));
        assertEquals("SIGN 9", next.getStringExtra("TRANSACTION"));
        // Feeding back RESULT_OK is what lets the activity move on to the next method or finish.
        screen.receiveResult(next, Activity.RESULT_OK, null);
        // The short class name, relative to the package, tells which method's screen was started.
        return next.getComponent().getShortClassName();
    }

    private static void assertCompleted() {
        // Runs 100 ms of queued main-looper work so the dialog's message is updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("통합인증이 완료되었습니다.", shadowOf(AuthenticatedActivity.progressDialog).getMessage().toString());
    }

    @Test
    public void mainMethodOnly() throws Exception {
        // Method code 1 with main type 2 among registered types 1 and 2: only the pattern screen
        // is started.
        ShadowActivity screen = start("1", "2", "1", "2");
        assertEquals(".activitys.PatternAuthActivity", answer(screen));
        assertNull(screen.getNextStartedActivityForResult());
        assertCompleted();
    }

    @Test
    public void everyRegisteredMethodInTurn() throws Exception {
        // Method code 2 with no main type: each registered type is started in list order, PIN (1)
        // first and then fingerprint (3).
        ShadowActivity screen = start("2", null, "1", "3");
        assertEquals(".activitys.PincodeAuthActivity", answer(screen));
        assertEquals(".activitys.FingerprintActivity", answer(screen));
        assertNull(screen.getNextStartedActivityForResult());
        assertCompleted();
    }
}
