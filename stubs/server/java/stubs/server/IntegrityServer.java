/*
 * Stand-in for the app-integrity server (AAP/VelneRen) at https://signportal.example/app/velneren_svr/: the server
 * that com.aldetor.velneren.android.client.AapClient and ReportClient call (client_request.jsp: device_chk_pass,
 * device_regist, device_token, device_pass_thru, device_err_report) and MainActivity's verify call
 * (velneren_server.jsp). It issues ApplicationIDs that carry its RSA key, registers devices, issues signed tokens
 * that carry the genuine build's hash, takes reports, and checks a token and its client value.
 */
package stubs.server;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IntegrityServer {

    public static final String URL = "https://signportal.example/app/velneren_svr/";

    private static IntegrityServer instance;

    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();
    /** issued ApplicationIDs by the SHA-1 (Base64) of their bytes: {app name, package, genuine hash, genuine length} */
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    /** issued device IDs by the SHA-1 (Base64) of their bytes: package */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** issued tokens by their verify key: package */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** reports received, "command:text" */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    /** A server's keys and records; get() gives the one that serves the app's requests. */
    public IntegrityServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        keys = g.generateKeyPair();
    }

    public static synchronized IntegrityServer get() {
        if (instance == null) {
            try {
                instance = new IntegrityServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            StubServer.get().handle("/app/velneren_svr/", instance::serve);
        }
        return instance;
    }

    /** The server's public key, DER (SubjectPublicKeyInfo), as an ApplicationID carries it. */
    public byte[] publicKey() {
        return keys.getPublic().getEncoded();
    }

    /**
     * Issues the Base64 ApplicationID of an app: SEQ(ApplicationInfo, signature), ApplicationInfo = SEQ(name,
     * package, version code, server URL, server key, licence). The genuine build hashes to apkHash over apkLength bytes.
     */
    public String issueApplicationId(String appName, String pkg, String license, String apkHash, int apkLength) throws Exception {
        byte[] info = seq(appName.getBytes(), pkg.getBytes(), "1".getBytes(), URL.getBytes(), publicKey(), license.getBytes());
        byte[] id = seq(info, sign(info));
        apps.put(sha1(id), new String[] {appName, pkg, apkHash, String.valueOf(apkLength)});
        return Base64.getEncoder().encodeToString(id);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery(), true);
        boolean verifyCall = ex.getRequestURI().getPath().endsWith("velneren_server.jsp");
        byte[] answer;
        try {
            if (verifyCall) {
                answer = verify(q.get("VELNEREN_TOKEN"), q.get("VELNEREN_CLIENT_VALUE")).getBytes(StandardCharsets.UTF_8);
            } else {
                byte[] req = HexFormat.of().parseHex(q.getOrDefault("req_data", ""));
                answer = command(String.valueOf(q.get("command")), req);
            }
        } catch (Exception e) {
            answer = (verifyCall ? json(false, "token unreadable") : "ERROR:" + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, answer.length);
        try (java.io.OutputStream o = ex.getResponseBody()) {
            o.write(answer);
        }
    }

    private byte[] command(String command, byte[] req) throws Exception {
        String text = new String(req, StandardCharsets.UTF_8);
        switch (command) {
            case "device_chk_pass":
                // no app is set to pass without verification: anything but a leading "P"
                return ("N:" + text).getBytes(StandardCharsets.UTF_8);
            case "device_regist":
                return register(req);
            case "device_token":
                return token(req);
            case "device_pass_thru":
            case "device_err_report":
                String nonce = query(text, false).get("SERVER_NONCE");
                if (nonce == null || !tokens.containsKey(nonce))
                    return "ERROR:unknown SERVER_NONCE".getBytes(StandardCharsets.UTF_8);
                reports.add(command + ":" + text);
                return "OK".getBytes(StandardCharsets.UTF_8);
            default:
                return ("ERROR:unknown command " + command).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** ServiceRequest(request id, user name, auth code = package, ReqDeviceIdInfo) gives a signed DeviceID. */
    private byte[] register(byte[] req) throws Exception {
        byte[][] s = open(req);
        UtilPlainText r = parse(s[1], 4);
        UtilPlainText d = parse(r.getBytes(3), 7);
        String pkg = new String(r.getBytes(2));
        if (!Arrays.equals(d.getBytes(4), publicKey()) || !pkg.equals(new String(d.getBytes(1))))
            return "ERROR:device request not made for this server".getBytes(StandardCharsets.UTF_8);
        if (!apps.values().stream().anyMatch(a -> a[1].equals(pkg)))
            return ("ERROR:no ApplicationID issued for " + pkg).getBytes(StandardCharsets.UTF_8);
        byte[] info = seq(Base64.getEncoder().encodeToString(bytes(16)).getBytes(), pkg.getBytes(), d.getBytes(2),
                d.getBytes(0), bytes(20), d.getBytes(5), d.getBytes(6));
        byte[] deviceId = seq(info, sign(info));
        devices.put(sha1(deviceId), pkg);
        return seal(s, 0, deviceId);
    }

    /** TokenMessage(client code, RSA(client nonce), SHA-1 of the ApplicationID, SHA-1 of the DeviceID) gives a signed AuthToken. */
    private byte[] token(byte[] req) throws Exception {
        byte[][] s = open(req);
        UtilPlainText t = parse(s[1], 4);
        String[] app = apps.get(new String(t.getBytes(2)).trim());
        String pkg = devices.get(new String(t.getBytes(3)).trim());
        if (app == null || !app[1].equals(pkg))
            return "ERROR:unknown ApplicationID or DeviceID".getBytes(StandardCharsets.UTF_8);
        rsa(Cipher.DECRYPT_MODE).doFinal(t.getBytes(1)); // the client nonce must open under this server's key
        String verifyKey = Base64.getEncoder().encodeToString(bytes(20));
        byte[] info = seq(app[0].getBytes(), pkg.getBytes(), t.getBytes(2), app[2].getBytes(), app[3].getBytes(),
                t.getBytes(3), t.getBytes(0), "VELNEREN".getBytes(), new byte[] {1},
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes(), verifyKey.getBytes());
        tokens.put(verifyKey, pkg);
        return seal(s, 0, seq(info, sign(info)));
    }

    /**
     * The token must be one this server signed and issued. The client value is the native side's (64 hex characters,
     * not one of its error codes); it mixes in what only the device holds, so it cannot be recomputed here.
     */
    private String verify(String token, String clientValue) throws Exception {
        if (token == null || clientValue == null)
            return json(false, "VELNEREN_TOKEN and VELNEREN_CLIENT_VALUE are required");
        UtilPlainText at = parse(Base64.getMimeDecoder().decode(token), 2);
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(keys.getPublic());
        v.update(at.getBytes(0));
        if (!v.verify(at.getBytes(1)))
            return json(false, "token signature invalid");
        String verifyKey = new String(parse(at.getBytes(0), 11).getBytes(10));
        if (!tokens.containsKey(verifyKey))
            return json(false, "token not issued here");
        return clientValue.matches("[0-9a-f]{64}") ? json(true, "OK") : json(false, "client value invalid: " + clientValue);
    }

    /** Opens SEQ("SEED-CBC-128", RSA(key||iv), SEED-CBC(SEQ(nonce, plain))): {key||iv, plain, nonce}. */
    public byte[][] open(byte[] req) throws Exception {
        UtilPlainText o = parse(req, 3);
        if (!"SEED-CBC-128".equals(new String(o.getBytes(0))))
            throw new IllegalArgumentException("cipher " + new String(o.getBytes(0)));
        byte[] keyIv = rsa(Cipher.DECRYPT_MODE).doFinal(o.getBytes(1));
        UtilPlainText in = parse(seed(Cipher.DECRYPT_MODE, keyIv, o.getBytes(2)), 2);
        return new byte[][] {keyIv, in.getBytes(1), in.getBytes(0)};
    }

    /** The answer to an opened request: SEQ(SEED-CBC(SEQ(nonce, code, data))). */
    public byte[] seal(byte[][] s, int code, byte[] data) throws Exception {
        return seq(seed(Cipher.ENCRYPT_MODE, s[0], seq(s[2], String.valueOf(code).getBytes(), data)));
    }

    private static byte[] seed(int mode, byte[] keyIv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        c.init(mode, new SecretKeySpec(keyIv, 0, 16, "SEED"), new IvParameterSpec(keyIv, 16, 16));
        return c.doFinal(data);
    }

    private Cipher rsa(int mode) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, keys.getPrivate());
        return c;
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data);
        return s.sign();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String sha1(byte[] b) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(b));
    }

    private static byte[] seq(byte[]... items) {
        UtilPlainText t = new UtilPlainText();
        for (byte[] i : items)
            t.add(i);
        return t.toASN1Object().getBuffer();
    }

    private static UtilPlainText parse(byte[] der, int count) {
        UtilPlainText t = new UtilPlainText();
        if (t.fromASN1Object(new ByteArray(der)) != 0 || t.count() != count)
            throw new IllegalArgumentException("expected a sequence of " + count + " items");
        return t;
    }

    private static Map<String, String> query(String q, boolean urlEncoded) {
        Map<String, String> m = new HashMap<>();
        if (q != null)
            for (String p : q.split("&")) {
                int i = p.indexOf('=');
                if (i > 0)
                    m.put(p.substring(0, i), urlEncoded ? URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8) : p.substring(i + 1));
            }
        return m;
    }

    private static String json(boolean ok, String message) {
        return "{\"RESULT\":" + ok + ",\"MESSAGE\":\"" + message + "\"}";
    }
}
