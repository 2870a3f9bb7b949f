/*
 * Stand-in for the FIDO UAF server that the app reaches at its policy's SP_URL. Under a path prefix P on StubServer:
 *   POST P/request  {"op": "Reg" | "Auth" | "Dereg", "username", "aaid", "transaction" (optional text)}
 *        -> {"statusCode": 1200, "uafRequest": "<UAF protocol message>"}, with a fresh challenge; Auth and Dereg
 *           name the user's registered keys of that AAID (Dereg forgets them), 1491 when there are none
 *   POST P/response {"uafResponse": "<UAF message or protocol message>"}
 *        -> {"statusCode": 1200} when the registration or authentication response answers an open challenge of ours
 *           and its UAFV1TLV assertion checks out (signature by the key it registers or by the registered key, final
 *           challenge hash, counter); else a UAF error code: 1400 bad message, 1491 unknown or used challenge,
 *           1481 unknown key, 1498 assertion refused
 *   GET  P/facets   the trusted facet list of the app ID (the facet IDs given to start)
 * The app ID it issues is https://<host>P/facets.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FidoServer implements HttpHandler {

    private static final Map<String, FidoServer> SERVERS = new HashMap<>();

    /** Starts (once) the server under prefix, e.g. "/fido", trusting the given facet IDs. */
    public static synchronized FidoServer start(String prefix, String... trustedFacets) {
        FidoServer s = SERVERS.get(prefix);
        if (s == null) {
            s = new FidoServer(prefix, trustedFacets);
            SERVERS.put(prefix, s);
            StubServer.get().handle(prefix, s);
        }
        return s;
    }

    /** One challenge we issued and not yet saw answered. */
    private static final class Pending {
        String op, username, aaid, appID, challenge, transaction;
    }

    /** One registered key. */
    private static final class Registration {
        String username, aaid, keyID;
        PublicKey key;
        long counter;
    }

    private final String prefix;
    private final String[] trustedFacets;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FidoServer(String prefix, String[] trustedFacets) {
        this.prefix = prefix;
        this.trustedFacets = trustedFacets;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        String appID = "https://" + ex.getRequestHeaders().getFirst("Host") + prefix + "/facets";
        String answer;
        try {
            if (path.equals("/facets")) {
                answer = new JSONObject().put("trustedFacets", new JSONArray().put(new JSONObject()
                        .put("version", new JSONObject().put("major", 1).put("minor", 0))
                        .put("ids", new JSONArray(Arrays.asList(trustedFacets))))).toString();
            } else if (path.equals("/request")) {
                answer = request(new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)), appID);
            } else if (path.equals("/response")) {
                answer = status(response(new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8))));
            } else {
                StubServer.reply(ex, 404, "text/plain", "");
                return;
            }
        } catch (Exception e) {
            answer = status(1400);
        }
        StubServer.reply(ex, 200, "application/json", answer);
    }

    private static String status(int code) {
        return "{\"statusCode\":" + code + "}";
    }

    private String request(JSONObject in, String appID) throws Exception {
        Pending p = new Pending();
        p.op = in.getString("op");
        p.username = in.getString("username");
        p.aaid = in.getString("aaid");
        p.appID = appID;
        p.transaction = in.optString("transaction", null);
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        p.challenge = b64(nonce);
        String serverData = b64(MessageDigest.getInstance("SHA-256").digest(nonce));

        JSONObject request = new JSONObject().put("header", new JSONObject()
                .put("upv", new JSONObject().put("major", 1).put("minor", 0))
                .put("op", p.op).put("appID", appID).put("serverData", serverData));
        List<Registration> keys = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.username.equals(p.username) && r.aaid.equals(p.aaid)) keys.add(r);
        }
        JSONArray keyIDs = new JSONArray();
        JSONArray authenticators = new JSONArray();
        for (Registration r : keys) {
            keyIDs.put(r.keyID);
            authenticators.put(new JSONObject().put("aaid", r.aaid).put("keyID", r.keyID));
        }
        JSONObject criteria = new JSONObject().put("aaid", new JSONArray().put(p.aaid));
        switch (p.op) {
            case "Reg":
                request.put("challenge", p.challenge).put("username", p.username)
                        .put("policy", new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(criteria))));
                break;
            case "Auth":
                if (keys.isEmpty()) return status(1491);
                request.put("challenge", p.challenge)
                        .put("policy", new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(criteria.put("keyIDs", keyIDs)))));
                if (p.transaction != null) {
                    request.put("transaction", new JSONArray().put(new JSONObject().put("contentType", "text/plain")
                            .put("content", b64(p.transaction.getBytes(StandardCharsets.UTF_8)))));
                }
                break;
            case "Dereg":
                if (keys.isEmpty()) return status(1491);
                registrations.removeAll(keys);
                request.put("authenticators", authenticators);
                break;
            default:
                return status(1400);
        }
        if (!p.op.equals("Dereg")) pending.put(serverData, p);
        return new JSONObject().put("statusCode", 1200).put("uafRequest", new JSONArray().put(request).toString()).toString();
    }

    private int response(JSONObject in) throws Exception {
        String message = in.getString("uafResponse");
        if (message.trim().startsWith("{")) message = new JSONObject(message).getString("uafProtocolMessage");
        JSONObject response = new JSONArray(message).getJSONObject(0);
        JSONObject header = response.getJSONObject("header");
        Pending p = pending.remove(header.getString("serverData"));
        if (p == null || !p.op.equals(header.getString("op"))) return 1491;

        String fcParams = response.getString("fcParams");
        JSONObject fc = new JSONObject(new String(unb64(fcParams), StandardCharsets.UTF_8));
        // In this stub only the challenge and appID of the final challenge parameters are
        // compared, and the facetID and channel binding are ignored. A UAF server must also find
        // the facetID in the app ID's trusted facet list and check the channel binding.
        if (!p.challenge.equals(fc.getString("challenge")) || !p.appID.equals(fc.getString("appID"))) return 1491;
        byte[] fcHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));

        JSONObject assertion = response.getJSONArray("assertions").getJSONObject(0);
        if (!"UAFV1TLV".equals(assertion.getString("assertionScheme"))) return 1498;
        Map<Integer, byte[]> outer = tlv(tlv(unb64(assertion.getString("assertion"))).get(p.op.equals("Reg") ? 0x3E01 : 0x3E02));
        if (p.op.equals("Reg")) {
            byte[] krd = outer.get(0x3E03);
            Map<Integer, byte[]> f = tlv(krd);
            Registration r = new Registration();
            r.username = p.username;
            r.aaid = new String(f.get(0x2E0B), StandardCharsets.US_ASCII);
            r.keyID = b64(f.get(0x2E09));
            r.key = ecKey(f.get(0x2E0C));
            // In this stub only surrogate basic attestation (tag 0x3E08, signed with the key being
            // registered) is read. A UAF server also accepts full basic attestation (tag 0x3E07)
            // and checks its certificate chain against the authenticator's metadata, which is
            // never consulted here.
            byte[] signature = tlv(outer.get(0x3E08)).get(0x2E06);
            if (!r.aaid.equals(p.aaid) || !Arrays.equals(fcHash, f.get(0x2E0A))
                    || !verify(r.key, withHeader(0x3E03, krd), signature)) return 1498;
            registrations.removeIf(old -> old.username.equals(r.username) && old.aaid.equals(r.aaid) && old.keyID.equals(r.keyID));
            registrations.add(r);
            return 1200;
        }
        byte[] signed = outer.get(0x3E04);
        Map<Integer, byte[]> f = tlv(signed);
        String aaid = new String(f.get(0x2E0B), StandardCharsets.US_ASCII);
        String keyID = b64(f.get(0x2E09));
        Registration r = null;
        for (Registration x : registrations) {
            if (x.username.equals(p.username) && x.aaid.equals(aaid) && x.keyID.equals(keyID)) r = x;
        }
        if (r == null) return 1481;
        long counter = ByteBuffer.wrap(f.get(0x2E0D)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        byte[] tcHash = p.transaction == null ? new byte[0]
                : MessageDigest.getInstance("SHA-256").digest(p.transaction.getBytes(StandardCharsets.UTF_8));
        if (!Arrays.equals(fcHash, f.get(0x2E0A)) || !Arrays.equals(tcHash, f.get(0x2E10)) || counter <= r.counter
                || !verify(r.key, withHeader(0x3E04, signed), outer.get(0x2E06))) return 1498;
        r.counter = counter;
        return 1200;
    }

    /** The TLV fields one level down: 16-bit little-endian tag and length. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> fields = new HashMap<>();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 4) {
            int tag = b.getShort() & 0xFFFF;
            byte[] value = new byte[b.getShort() & 0xFFFF];
            b.get(value);
            fields.put(tag, value);
        }
        return fields;
    }

    private static byte[] withHeader(int tag, byte[] value) {
        return ByteBuffer.allocate(value.length + 4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    /** A P-256 public key from its raw X9.62 uncompressed point. */
    private static PublicKey ecKey(byte[] raw) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        // In this stub only a raw uncompressed point in the 65-byte layout is read. UAF also
        // defines DER-encoded public keys, and a UAF server picks the encoding from the public key
        // algorithm and encoding field in the registration data.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class)));
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // In this stub signatures are always checked as DER-encoded ECDSA over SHA-256, whatever
        // authentication algorithm the authenticator declares. UAF also defines raw r||s ECDSA and
        // other algorithms, which a UAF server verifies by the declared algorithm.
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text);
    }
}
