/*
 * Runs the app's launch from SplashActivity into MainActivity against stub back-end and integrity
 * servers. It then hands the integrity callback a success by hand to check what MainActivity does
 * next. setUp resets the statics of AuthConstants, sets the store version the back end reports and
 * obtains one integrity token per sandbox. launch checks the failed check's error dialog. pass
 * then calls the listener stored in VelneRenAuth and waits for a page or for the activity to
 * finish. Results are read from the URL last loaded into MainActivity's static WebView, from
 * dialogs, toasts and stored preferences.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.aldetor.velneren.android.client.AapClient;
import com.aldetor.velneren.android.client.SharedNativeRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.aap.AapService;
import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.Utils2;
import kr.co.talsalin.easyauth.velneren.VelneRenAuth;
import stubs.server.BackendServer;
import stubs.server.IntegrityServer;

/** The launch up to the integrity check, and what MainActivity does behind it once the check has passed. */
@RunWith(MainActivityTest.OwnSandbox.class)
public class MainActivityTest {

    /** The shared native runner in a sandbox of its own, so that the integrity client's statics set here stay here. */
    public static class OwnSandbox extends SharedNativeRunner {
        /**
         * Takes the test class as any JUnit runner does and passes it on to the shared native
         * runner.
         */
        public OwnSandbox(Class<?> c) throws InitializationError {
            super(c);
        }

        /**
         * Starts from the shared runner's configuration, but keeps this runner class out of what
         * the sandbox loads itself. The changed configuration is what sets this class's sandbox
         * apart.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(OwnSandbox.class.getName()).build();
        }
    }

    private static final String MAIN = "https://signportal.example/app/v2/main";
    private static final String REGISTER = "https://signportal.example/app/svc/v2/registerPage";
    /**
     * Static, so the token is fetched once and reused by every test in this sandbox;
     * integrityToken returns it whenever it is set.
     */
    private static String token;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        stubs.device.Device.setUp(ctx);
        server = BackendServer.get();
        // Each test starts from store version 2.3.2. The store-version test raises it to get the
        // redirect.
        server.storeVersion = "2.3.2";
        ShadowSettings.setCanDrawOverlays(true);
        // AuthConstants keeps its state in statics, so a fail count, policy or callback URL left
        // by an earlier test is cleared here.
        AuthConstants.failCount = 0;
        AuthConstants.currentPolicy = null;
        AuthConstants.callbackUrl = "";
        // before any MainActivity of this sandbox starts the integrity client's own init
        integrityToken();
    }

    /**
     * Calls by reflection a private AapClient method that takes a Context. Pass an instance for an
     * instance method, or null for a static one.
     */
    private static Object call(Object on, String name, Context ctx) throws Exception {
        Method m = AapClient.class.getDeclaredMethod(name, Context.class);
        m.setAccessible(true);
        return m.invoke(on, ctx);
    }

    /**
     * Sets an AapClient field by reflection with a null target, so only static fields can be set
     * this way.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = AapClient.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A token that the integrity server issued to this device, through the integrity client's requests past its licence gate. */
    private String integrityToken() throws Exception {
        // Later calls return the cached token without further requests.
        if (token != null) return token;
        // The first 40 hex characters of SHA-256 of "apk" act as the app hash. The same hash and
        // byte count 1000 are set on the client and registered with the integrity server, so both
        // sides hold the same values.
        String hash = Utils2.sha256Hex("apk").substring(0, 40);
        set("appHash", hash);
        set("hashedByteCount", 1000);
        // The server's application id for this package is put into the service config before
        // loadApplicationId reads it.
        AapService.setConfig(IntegrityServer.get().issueApplicationId("EasyAuth", ctx.getPackageName(), "", hash, 1000));
        call(null, "loadApplicationId", ctx);
        AapClient client = new AapClient();
        // The device id is requested before the token, and requestToken has to return 0 before the
        // token is kept.
        call(client, "requestDeviceId", ctx);
        assertEquals(0, call(client, "requestToken", ctx));
        // Assigns and returns in one step, caching the token for later calls.
        return token = client.getToken();
    }

    /**
     * Polls up to 100 rounds, each with 100 ms of main-looper time and a 20 ms real sleep for
     * other threads. On timeout it returns quietly and leaves the caller's assertion to fail.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is still showing; otherwise its noti_contents text.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.noti_contents)).getText().toString() : null;
    }

    private static String page() {
        // The static WebView's last loaded URL, null when nothing has been loaded.
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    /** MainActivity as SplashActivity starts it, once its integrity check has failed as it does (null licence). */
    private MainActivity launch(Intent splash) throws Exception {
        // The splash screen has to start MainActivity and finish. Its started intent is then built
        // into a MainActivity here, since Robolectric only records the start.
        Activity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(s.isFinishing());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Waits for the dialog carrying error E2002, which the integrity check shows in this
        // environment.
        until(() -> message() != null);
        assertEquals(ctx.getString(R.string.velneren_error, "E2002"), message());
        return a;
    }

    /** Behind the check: the integrity callback with a success, as VelneRenAuth would give it. */
    private MainActivity pass(Intent splash) throws Exception {
        MainActivity a = launch(splash);
        // The callback VelneRenAuth keeps in its static listener field is called directly, with
        // success, the cached token and a hash of "client".
        Field f = VelneRenAuth.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((VelneRenAuth.VelneRenCallback) f.get(null)).onFinish(true, token, Utils2.sha256Hex("client"), null);
        // Done once a page has loaded or the activity is finishing, as it does on the store
        // redirect.
        until(() -> page() != null || a.isFinishing());
        return a;
    }

    /** A user of the back end whose policy this device stored, with PIN registered and in use. */
    private String registered(String userId) throws Exception {
        // The back-end user has PIN (type 1) marked in use. The device gets the matching policy
        // row and auth type list under the same hashed key.
        server.addUser("ORG", "S1", userId, "010").use.put("1", "Y");
        String userKey = Utils2.sha256Hex("ORG_S1_" + userId);
        new PolicyDbHelper(ctx, "EasyAuth.db", null, 2).insertPolicy(userKey, new JSONObject().put("OID_KEY", "ORG")
                .put("SID", "S1").put("USER_ID", userId).toString());
        Utils2.savePref(ctx, userKey, "USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"1\",\"USE_YN\":\"Y\"}]");
        return userKey;
    }

    @Test
    public void theLaunchEndsInTheIntegrityErrorDialog() throws Exception {
        // The app's launcher intent resolves to SplashActivity, so the test starts from the real
        // entry point.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity a = launch(launcher);
        // Confirming the error dialog finishes MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.noti_btnOk).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void syncLoadsTheRegisterPageWithNoUserAndTheMainPageForARegisteredOne() throws Exception {
        // With no stored policy, the register page loads.
        pass(new Intent(ctx, SplashActivity.class));
        assertEquals(REGISTER, page());

        registered("main");
        MainActivity a = pass(new Intent(ctx, SplashActivity.class));
        assertEquals(MAIN, page());
        // back on the main page asks to press again to leave, even with history behind it
        shadowOf(MainActivity.webView).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("뒤로 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // the policy stored on sync carries this device's push token and id
        assertEquals(AuthConstants.currentUserKey, new PolicyDbHelper(ctx, "EasyAuth.db", null, 2).loadPolicy().getPushToken());
        // The device id kept with the stored policy equals the one the back end holds for the
        // user.
        assertEquals(server.user("ORG", "S1", "main").deviceId, new PolicyDbHelper(ctx, "EasyAuth.db", null, 2).loadPolicy().getDeviceId());
    }

    @Test
    public void aUserBoundToAnotherDeviceIsToldAndSentToRegister() throws Exception {
        String userKey = registered("moved");
        // Binding the user to another device id on the server leads sync to show the notice, clear
        // the auth type list, log a failure and load the register page.
        server.user("ORG", "S1", "moved").deviceId = "AND:other";
        pass(new Intent(ctx, SplashActivity.class));
        assertEquals(REGISTER, page());
        assertTrue(message(), message().startsWith("다른 기기에 등록된 사용자입니다"));
        assertEquals("", Utils2.getPrefValue(ctx, userKey, "USER_AUTH_TYPE_LIST"));
        assertTrue(server.failLogs.toString().contains("디바이스 변경 됨."));
    }

    @Test
    public void aNewerVersionInTheStoreSendsTheUserThereAnyOtherPageGoesOn() throws Exception {
        // With 2.4.0 in the store, MainActivity opens the market page and finishes before any page
        // loads.
        server.storeVersion = "2.4.0";
        MainActivity a = pass(new Intent(ctx, SplashActivity.class));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=kr.co.talsalin.easyauth"), store.getData());
        assertTrue(a.isFinishing());
        assertEquals(null, page());

        // a store page that shows no x.y.z version (not the E2003 end of the start)
        server.storeVersion = "Varies with device";
        pass(new Intent(ctx, SplashActivity.class));
        assertEquals(REGISTER, page());
    }

    @Test
    public void theDeepLinkHandsItsCallbackOnPastThePushToken() throws Exception {
        registered("link");
        // An access token the back end issued for the user is passed in through the easyauth deep
        // link, together with a URL-encoded callback.
        String access = server.issueToken("ORG", "S1", "link", false);
        Activity external = Robolectric.buildActivity(ExternalActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("easyauth://auth?ACCESS_TOKEN=" + access + "&CALLBACK=https%3A%2F%2Fcaller.example%2Fdone"))).setup().get();
        // ExternalActivity hands the token on to SplashActivity as an extra.
        Intent splash = shadowOf(external).getNextStartedActivity();
        assertEquals(access, splash.getStringExtra("ACCESS_TOKEN"));

        MainActivity a = pass(splash);
        assertEquals(MAIN, page());
        // The sign-in screen starts some time after the main page loads, so the test polls for it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(AuthenticatedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The decoded callback URL is kept in AuthConstants. The current user key is set and
        // differs from it.
        assertEquals("https://caller.example/done", AuthConstants.callbackUrl);
        assertFalse(AuthConstants.currentUserKey.isEmpty());
        assertNotEquals(AuthConstants.callbackUrl, AuthConstants.currentUserKey);
    }
}
