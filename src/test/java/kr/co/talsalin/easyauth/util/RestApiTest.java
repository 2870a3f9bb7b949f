package kr.co.talsalin.easyauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import stubs.server.BackendServer;

/** The app's calls to its service's back end, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class RestApiTest {

    private final BackendServer server = BackendServer.get();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AuthConstants.currentUserKey = "push-1";
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    private static EasyAuthMemberVO member(String userId) throws Exception {
        return new EasyAuthMemberVO(new JSONObject().put("OID_KEY", "ORG").put("SID", "S1").put("USER_ID", userId));
    }

    @Test
    public void syncBindsTheDeviceAndAnotherDeviceIsToldTheDeviceChanged() throws Exception {
        server.addUser("ORG", "S1", "sync", "010");
        JSONObject first = json(RestApi.getUsers(ctx, "ORG", "S1", "sync"));
        assertEquals("0", first.getString("RESULT_CODE"));
        assertEquals("sync", first.getJSONObject("POLICY").getString("USER_ID"));
        assertEquals("push-1", server.user("ORG", "S1", "sync").pushToken);

        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals("016", json(RestApi.getUsers(ctx, "ORG", "S1", "sync")).getString("RESULT_CODE"));
        assertEquals("010", json(RestApi.getUsers(ctx, "ORG", "S1", "nobody")).getString("RESULT_CODE"));
    }

    @Test
    public void anAccessTokenServesOnceAndNotWhileTheUserIsLockedOut() throws Exception {
        server.addUser("ORG", "S1", "lock", "010");
        String token = server.issueToken("ORG", "S1", "lock", true);
        RestApi.authFailRegister("ORG", "S1", "lock", "Y");
        assertEquals("015", json(RestApi.accessTokenCheck(ctx, token)).getString("RESULT_CODE"));

        RestApi.authFailRegister("ORG", "S1", "lock", "N");
        token = server.issueToken("ORG", "S1", "lock", true);
        JSONObject ok = json(RestApi.accessTokenCheck(ctx, token));
        assertEquals("0", ok.getString("RESULT_CODE"));
        assertTrue(ok.getJSONObject("POLICY").getBoolean("IS_PUSH"));
        assertEquals("020", json(RestApi.accessTokenCheck(ctx, token)).getString("RESULT_CODE"));

        RestApi.appFailLog("S1", "lock", "Auth", "핀 인증오류 횟수 추가");
        JSONObject log = server.failLogs.get(server.failLogs.size() - 1);
        assertEquals("lock", log.getString("USER_ID"));
        assertEquals("핀 인증오류 횟수 추가", log.getString("MESSAGE"));
    }

    @Test
    public void useFlagsChangeOnlyFromTheBoundDevice() throws Exception {
        server.addUser("ORG", "S1", "use", "010");
        RestApi.updateAuthTypeUse(ctx, member("use"), "2", "Y");
        assertEquals("N", server.user("ORG", "S1", "use").use.get("2"));

        RestApi.getUsers(ctx, "ORG", "S1", "use");
        RestApi.updateAuthTypeUse(ctx, member("use"), "2", "Y");
        JSONObject type2 = json(RestApi.getUsers(ctx, "ORG", "S1", "use"))
                .getJSONObject("POLICY").getJSONArray("AUTH_TYPE_LIST").getJSONObject(1);
        assertEquals("2", type2.getString("AUTH_TYPE_CD"));
        assertEquals("Y", type2.getString("USE_YN"));
    }

    @Test
    public void theRegistrationSessionGivesTheUserAndTheIdentityCheck() throws Exception {
        server.addUser("ORG", "S1", "sess", "010-1234");
        Utils2.setCookie2(server.openSession("ORG", "S1", "sess", "010-9999"));
        assertFalse(RestApi.isHscnfrm());

        Utils2.setCookie2(server.openSession("ORG", "S1", "sess", "010-1234"));
        assertTrue(RestApi.isHscnfrm());
        assertEquals("sess", json(RestApi.getSessionUsers()).getJSONObject("POLICY").getString("USER_ID"));

        Utils2.setCookie2("EASESSION=unknown");
        assertEquals("", RestApi.getSessionUsers());
    }

    @Test
    public void theOtpIsRegisteredOnlyAfterItsSerialWasIssued() throws Exception {
        server.addUser("ORG", "S1", "otp", "010");
        assertFalse(json(RestApi.otpAuthReg(ctx, "4", member("otp"), "REG")).getBoolean("RESULT"));

        JSONObject info = new JSONObject().put("OID_KEY", "ORG").put("SID", "S1").put("USER_ID", "otp");
        JSONObject sn = json(HttpUtil.post(BackendServer.API_URL + "/v2/otp/sn/request", "Content-Type:application/json",
                new JSONObject().put("USERID", "otp").put("USER_INFO", info.toString()).toString()));
        assertEquals(16, sn.getString("SN").length());
        assertTrue(json(RestApi.otpAuthReg(ctx, "4", member("otp"), "REG")).getBoolean("RESULT"));
        assertEquals("Y", server.user("ORG", "S1", "otp").use.get("4"));
    }
}
