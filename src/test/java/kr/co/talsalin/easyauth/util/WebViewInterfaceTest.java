/*
 * Drives WebViewInterface the way the page does. Each call takes a JSON string with a callback
 * name and the arguments v1 and v2. The app answers in one of two ways: it loads a javascript: URL
 * into MainActivity.webView, or it starts a screen. setUp builds an activity around a fresh
 * WebView stored in that static field, stores one policy for user web under ORG and S1, and saves
 * a type list with types 1 and 3 on and type 2 off. Tests that reach the back end add users and
 * open sessions on BackendServer, and the reset test also starts FidoServer.
 */
package kr.co.talsalin.easyauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.activitys.FingerprintActivity;
import kr.co.talsalin.easyauth.activitys.MainActivity;
import kr.co.talsalin.easyauth.activitys.PatternRegActivity;
import kr.co.talsalin.easyauth.activitys.PincodeRegActivity;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BackendServer;
import stubs.server.FidoServer;

/** The page's calls to the app (window.app) and what the app answers or starts. */
@RunWith(RobolectricTestRunner.class)
public class WebViewInterfaceTest {

    /**
     * BackendServer.get() gives the instance whose users the tests add and later read back.
     */
    private final BackendServer server = BackendServer.get();
    private Activity page;
    private Context ctx;
    private WebViewInterface app;
    private String userKey;

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        ctx = page;
        // answer() reads the last loaded URL from this static field, so each test puts a fresh
        // view here before building the interface.
        MainActivity.webView = new WebView(page);
        page.setContentView(MainActivity.webView);
        app = new WebViewInterface(page, ctx);
        AuthConstants.currentUserKey = "push-1";
        // Derived the same way as the row key of the policy inserted below: SHA-256 hex of
        // OID_KEY, SID and user id joined by underscores.
        userKey = Utils2.sha256Hex("ORG_S1_web");
        // The double quotes in OID_NAME and APP_HELPDESK test that getAppInfo escapes them inside
        // its single-quoted JavaScript literal.
        new PolicyDbHelper(ctx, "EasyAuth.db", null, 2).insertPolicy(userKey, new JSONObject().put("OID_KEY", "ORG")
                .put("SID", "S1").put("USER_ID", "web").put("SP_URL", "https://auth.example/fido")
                .put("OID_NAME", "ACME \"Seoul\"").put("APP_HELPDESK", "Call \"us\"").toString());
        Utils2.savePref(ctx, userKey, "USER_AUTH_TYPE_LIST",
                "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"Y\"},{\"AUTH_TYPE_CD\":\"2\",\"USE_YN\":\"N\"},{\"AUTH_TYPE_CD\":\"3\",\"USE_YN\":\"Y\"}]");
    }

    /** The JavaScript the app sent back to the page. */
    private static String answer() {
        // Runs pending main-thread work first, since the interface may post its answer there, and
        // then takes the last URL the view loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    /** The text of a single-quoted JS literal's content, as the page's script reads it. */
    private static String jsLiteral(String content) {
        // Reverses the escapes the page's script would read. A backslash followed by x and two hex
        // digits gives that character code, a backslash followed by n gives a newline, and a
        // backslash before any other character gives that character. For example, a\'b reads as
        // a'b.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\\') {
                c = content.charAt(++i);
                if (c == 'x') {
                    c = (char) Integer.parseInt(content.substring(i + 1, i + 3), 16);
                    i += 2;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            text.append(c);
        }
        return text.toString();
    }

    private Intent started() {
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void theAppAnswersThePageAndRefusesABlankArgument() throws Exception {
        app.getAppID("{\"callback\":\"fn_id\"}");
        // The app id comes back as the package name, passed as a single-quoted argument to the
        // named callback.
        assertEquals("javascript:fn_id('kr.co.talsalin.easyauth');", answer());
        app.getAppVersion("{\"callback\":\"fn_ver\"}");
        assertEquals("javascript:fn_ver('{\"VERSION\":\"2.3.2\"}');", answer());

        // A dotted callback such as app.cb is accepted. mainAuthTypeChange saves v1 as the main
        // type and calls back with no argument.
        app.mainAuthTypeChange("{\"callback\":\"app.cb\",\"v1\":\"3\"}");
        assertEquals("javascript:app.cb();", answer());
        assertEquals("3", Utils2.getPrefValue(ctx, userKey, "MAIN_AUTH_TYPE"));

        app.getAppInfo("{\"callback\":\"fn_info\"}");
        String js = answer();
        assertTrue(js, js.startsWith("javascript:fn_info('") && js.endsWith("');"));
        // Index 20 is the length of javascript:fn_info(' (11 + 8 + 1), and the last 3 characters
        // are the closing ');, so only the literal's content is left.
        JSONObject info = new JSONObject(jsLiteral(js.substring(20, js.length() - 3)));
        assertEquals("web", info.getString("USER_ID"));
        assertEquals("https://auth.example/fido", info.getString("SP_URL"));
        assertEquals("ACME \"Seoul\"", info.getString("OID_NAME"));
        assertEquals("Call \"us\"", info.getString("APP_HELPDESK"));
        assertEquals("3", info.getJSONObject("MAIN_AUTH_INFO").getString("AUTH_TYPE"));
        // All three listed types come back, including type 2, which is switched off.
        assertEquals(3, info.getJSONArray("USER_AUTH_TYPE_LIST").length());

        // An empty argument gets the parameter_error toast instead of a callback, and so does a
        // callback name that carries quotes and code.
        app.getAppID("");
        assertEquals("javascript:fn_toast('" + ctx.getString(R.string.parameter_error) + "');", answer());
        app.getAppID("{\"callback\":\"x');alert(1);//\"}");
        assertEquals("javascript:fn_toast('" + ctx.getString(R.string.parameter_error) + "');", answer());
    }

    @Test
    public void changingARegisteredTypeSetsItsUseAtTheBackEndAndInTheList() throws Exception {
        // getUsers loads this user, whose type 1 is in use, from the back end, and the stored PIN
        // value marks type 1 as registered. So v2 false turns its use off both at the back end and
        // in the stored list.
        server.addUser("ORG", "S1", "web", "010").use.put("1", "Y");
        RestApi.getUsers(ctx, "ORG", "S1", "web");
        Utils2.savePref(ctx, userKey, "1", "pin");
        app.easyAuthChange("{\"callback\":\"fn_reload\",\"v1\":\"1\",\"v2\":false}");
        assertEquals("N", server.user("ORG", "S1", "web").use.get("1"));
        assertEquals("N", new JSONArray(Utils2.getPrefValue(ctx, userKey, "USER_AUTH_TYPE_LIST")).getJSONObject(0).getString("USE_YN"));

        // a type not registered, switched off: nothing to do; switched on: its registration screen
        app.easyAuthChange("{\"callback\":\"fn_reload\",\"v1\":\"2\",\"v2\":false}");
        assertEquals(null, started());
        assertEquals("N", server.user("ORG", "S1", "web").use.get("2"));
        app.easyAuthChange("{\"callback\":\"fn_reload\",\"v1\":\"2\",\"v2\":true}");
        Intent reg = started();
        assertEquals(PatternRegActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("Reg", reg.getStringExtra("Operation"));
        // The registration screen receives the type list with type 2, at index 1, already marked
        // Y.
        assertEquals("Y", new JSONArray(reg.getStringExtra("USER_AUTH_TYPE_LIST")).getJSONObject(1).getString("USE_YN"));

        // Deleting type 3 opens FingerprintActivity in Dereg mode, with AUTH_TYPE 3 in its policy.
        app.easyAuthDelete("{\"callback\":\"fn_reload\",\"v1\":\"3\"}");
        Intent del = started();
        assertEquals(FingerprintActivity.class.getName(), del.getComponent().getClassName());
        assertEquals("Dereg", del.getStringExtra("Operation"));
        assertEquals("3", new JSONObject(del.getStringExtra("POLICY")).getString("AUTH_TYPE"));
    }

    @Test
    public void registrationNeedsALiveSession() throws Exception {
        // The app answers with the svc_reg_expire toast when the cookie given as v2 is not a live
        // session.
        String expired = "javascript:fn_toast('" + ctx.getString(R.string.svc_reg_expire) + "');";
        server.addUser("ORG", "S1", "newbie", "010-1");
        String cookie = server.openSession("ORG", "S1", "newbie", "010-1");
        // With a cookie from openSession, the PIN registration screen opens for newbie and no
        // expiry toast is sent.
        app.easyAuthReg("{\"callback\":\"fn_callbackEasyAuthReg\",\"v1\":\"1\",\"v2\":\"" + cookie + "\"}");
        assertNotEquals(expired, answer());
        Intent reg = started();
        assertEquals(PincodeRegActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("newbie", new JSONObject(reg.getStringExtra("POLICY")).getString("USER_ID"));

        // An unknown session id starts no screen and sends the expiry toast instead.
        app.easyAuthReg("{\"callback\":\"fn_callbackEasyAuthReg\",\"v1\":\"1\",\"v2\":\"EASESSION=gone\"}");
        assertEquals(null, started());
        assertEquals(expired, answer());
    }

    @Test
    public void resetOfALockedMethodRunsUnderTheFreshSessionItWasGiven() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        server.addUser("ORG", "S1", "web", "010");
        // The app's stored cookie names a session the server never opened, while the opened
        // session is passed as v2. The PIN screen below reaching its normal description shows the
        // reset ran under v2.
        Utils2.setCookie2("EASESSION=expired");
        String fresh = server.openSession("ORG", "S1", "web", "010");
        app.easyAuthReset("{\"callback\":\"easyAuthReset.callbackEasyAuthReset\",\"v1\":\"1\",\"v2\":\"" + fresh + "\"}");
        Intent reset = started();
        assertEquals(PincodeRegActivity.class.getName(), reset.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PincodeRegActivity.class, reset).setup().get();
        // Lets one second of main-looper time pass so the screen's startup work finishes before
        // its description text is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(ctx.getString(R.string.auth_pincode_reg_description),
                ((TextView) screen.findViewById(R.id.auth_description)).getText().toString());
    }
}
