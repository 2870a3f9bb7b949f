/*
 * Runs FidoHelper's registration and authentication round trips against FidoServer on /fido, with
 * key material kept by the provider that install() registers. Each step works in three parts:
 * requestFidoServer fetches a request from the server, SSUserManager answers it through the answer
 * helper, and responseFidoServer posts that answer and is expected to return 1200. Every request
 * passes the same device id from SSGetDUID, and authentication reuses the PIN given at
 * registration.
 */
package kr.co.talsalin.easyauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.FidoServer;

/** The screens' FIDO round trips (called on the main thread, as the fingerprint screen does) against the FIDO stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FidoHelperTest {

    /** What the SDK answers to the server's request, as the screens' listeners receive it. */
    private static String answer(SSUserManager sdk, Activity activity, String request, String pin) throws Exception {
        // The anonymous listener hands its result back through this one-slot array, and the loop
        // below stops as soon as the slot is filled.
        final String[] result = new String[1];
        sdk.setFidoListener(new SSUserManager.SSFidoListener() {
            public void authenticationSucceeded(String r) {
                result[0] = r;
            }

            public void authenticationFailed(int code, String description) {
                result[0] = "failed " + code;
            }
        }, activity, "u1", request, pin, "PINCODE", false);
        // Idles the main looper and sleeps 10 ms per pass, at most 1000 times, so callbacks posted
        // to the main thread can run. If no callback arrives, the helper returns null.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void pinRegistrationThenSignedAuthentication() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EasyAuthMemberVO policy = new EasyAuthMemberVO(new JSONObject().put("OID_KEY", "K1").put("SID", "S1")
                .put("USER_ID", "u1").put("SP_URL", "https://auth.example/fido"));

        FidoHelper fido = new FidoHelper(activity, "Reg", "u1");
        assertEquals(0, fido.init(policy.getSpUrl()));
        String duid = fido.getUserManager().SSGetDUID();
        // Before anything is registered, an authentication request comes back as the code 1491.
        assertEquals("1491", fido.requestFidoServer("Auth", "", "PINCODE", duid, policy));

        String reg = fido.requestFidoServer("Reg", "", "PINCODE", duid, policy);
        assertEquals(1200, fido.responseFidoServer(answer(fido.userManager, activity, reg, "pin-1"), "Reg", "1", policy, "REG"));

        String auth = fido.requestFidoServer("Auth", "SIGN 1000 KRW", "PINCODE", duid, policy);
        String signed = answer(fido.userManager, activity, auth, "pin-1");
        assertEquals(1200, fido.responseFidoServer(signed, "Auth", "1", policy, ""));

        // A helper aimed at a path where no FIDO server was started still initialises with 0, but
        // its request yields null.
        FidoHelper nowhere = new FidoHelper(activity, "Auth", "u1");
        assertEquals(0, nowhere.init("https://auth.example/nofido"));
        assertNull(nowhere.requestFidoServer("Auth", "", "PINCODE", duid, policy));
    }
}
