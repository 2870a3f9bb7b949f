/*
 * Opens PolicyDbHelper on the application context with database EasyAuth.db at version 2 and
 * checks which stored policy loadPolicy treats as the active user. The test keys each row by the
 * SHA-256 hex of OID_KEY, SID and user id joined by underscores, and stores the policy as a JSON
 * string.
 */
package kr.co.talsalin.easyauth.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.Utils2;

/** The local policy store that the policy sync writes and every screen reads. */
@RunWith(RobolectricTestRunner.class)
public class PolicyDbHelperTest {

    private PolicyDbHelper open() {
        return new PolicyDbHelper(RuntimeEnvironment.getApplication(), "EasyAuth.db", null, 2);
    }

    private static String policy(String userId) throws Exception {
        return new JSONObject().put("OID_KEY", "K1").put("SID", "S1").put("USER_ID", userId)
                .put("SP_URL", "https://auth.example/fido").toString();
    }

    @Test
    public void theLastInsertedUserIsTheActiveOne() throws Exception {
        PolicyDbHelper db = open();
        // An empty store still yields a member object, but its user id is null.
        assertNull(db.loadPolicy().getUserId());

        String keyA = Utils2.sha256Hex("K1_S1_a");
        db.insertPolicy(keyA, policy("a"));
        db.insertPolicy(Utils2.sha256Hex("K1_S1_b"), policy("b"));

        EasyAuthMemberVO active = db.loadPolicy();
        assertEquals("b", active.getUserId());
        assertEquals(Utils2.sha256Hex("K1_S1_b"), active.getUserKey());
        assertEquals("https://auth.example/fido", active.getSpUrl());
        // Inserting b does not remove a, so a's key still counts exactly one row.
        assertEquals(1, db.countPolicies(keyA));

        // Setting the auth flag to Y for a and N for b is expected to make a the active user, so
        // the flag outranks insertion order.
        db.updatePolicyAndAuthYn(keyA, policy("a"), "Y");
        db.updatePolicyAndAuthYn(Utils2.sha256Hex("K1_S1_b"), policy("b"), "N");
        assertEquals("a", db.loadPolicy().getUserId());
    }
}
