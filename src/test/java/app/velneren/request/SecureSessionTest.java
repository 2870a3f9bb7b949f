/*
 * Round-trips an encrypted request and response between the integrity client's SecureSession and
 * an IntegrityServer. It then checks that a response sealed with a replaced nonce is refused with
 * code 62.
 */
package app.velneren.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normerio.hsjpki.common.util.Initializer;

import org.junit.Test;

import stubs.server.IntegrityServer;

/** The encrypted request/response of the integrity client, against the server's key. */
public class SecureSessionTest {

    @Test
    public void requestAndAnswerRoundTripAndAForeignNonceIsRefused() throws Exception {
        Initializer.initialize(); // as VelnerenRequest and PkiProvider do before any session
        IntegrityServer server = new IntegrityServer();
        SecureSession s = new SecureSession();
        // init, makeRequest and parseResponse each return 0 on success; for rc, the error log
        // serves as the failure message.
        assertEquals(0, s.init(server.publicKey()));
        int rc = s.makeRequest("device request".getBytes());
        assertEquals(s.getErrorLog(), 0, rc);

        byte[][] opened = server.open(s.getRequestData());
        assertArrayEquals("device request".getBytes(), opened[1]);

        // The 7 sealed into the response comes back through getErrorCode, separate from
        // parseResponse's own return value of 0.
        assertEquals(0, s.parseResponse(server.seal(opened, 7, "answer".getBytes())));
        assertEquals(7, s.getErrorCode());
        assertArrayEquals("answer".getBytes(), s.getResponseData());

        byte[][] foreign = {opened[0], null, new byte[20]};
        assertEquals(62, s.parseResponse(server.seal(foreign, 0, "answer".getBytes())));
    }
}
