/*
 * Stand-in for the E2E key server that hsjpki's E2EClientCrypto registers its session key with: the library's own
 * server side (com.normerio.hsjpki.process.E2ECryptoProcess, configured with E2ECryptoProcess.setConfig) behind HTTP.
 * POST KEY_REGIST=hex("CID:<cid>#KEY:<wrapped key>") unwraps and stores the key and answers the CID;
 * POST KEY_CHECK=<cid> answers OK when a key is stored for the CID.
 */
package stubs.server;

import com.normerio.hsjpki.process.E2ECryptoProcess;
import com.normerio.hsjpki.process.HexCodec;
import java.nio.charset.StandardCharsets;

public final class E2EKeyServer {

    public static final String PATH = "/e2e/key_regist";

    private E2EKeyServer() {
    }

    public static void start() {
        StubServer.get().handle(PATH, ex -> {
            String answer = "";
            for (String field : new String(StubServer.body(ex), StandardCharsets.UTF_8).split("&")) {
                E2ECryptoProcess process = new E2ECryptoProcess();
                if (field.startsWith("KEY_REGIST=")) {
                    String items = new String(HexCodec.decode(field.substring(11)), StandardCharsets.UTF_8);
                    process.decryptData(items, "UTF-8");
                    answer = process.getClientID();
                } else if (field.startsWith("KEY_CHECK=")) {
                    answer = process.findKeySet(field.substring(10)) != null ? "OK" : "NO";
                }
            }
            StubServer.reply(ex, 200, "text/plain", answer);
        });
    }
}
