/*
 * Stand-in for the service's back end that the app calls (util/RestApi at https://auth.example/app/api/v2, the
 * mobile-OTP serial request at the policy's API_URL), for the web pages that the app's web view opens
 * (https://signportal.example/app/...) and for the app store's page that the update check reads
 * (https://play.google.com/store/apps/details). It keeps users and their policies by OID_KEY, SID and USER_ID, the
 * device each user is bound to, registration sessions (cookie EASESSION), one-time access tokens, failure logs, the
 * lock-out flag, the use flag of each sign-in type and the OTP serials it issued.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class BackendServer {

    public static final String API_URL = "https://auth.example/app/api";
    public static final String MAIN_PAGE = "https://signportal.example/app/v2/main";
    static final long TOKEN_LIFE_MS = 5 * 60_000, SESSION_LIFE_MS = 10 * 60_000;

    /** One user of the service, with the policy the app gets for them. */
    public static final class User {
        public final JSONObject policy;
        public final String phone;
        /** Sign-in type ("1" PIN, "2" pattern, "3" fingerprint, "4" MOTP) -> "Y"/"N", for the types the policy offers. */
        public final Map<String, String> use = new TreeMap<>();
        public volatile boolean locked;
        public volatile String deviceId, pushToken, otpSerial;
        public volatile boolean otpRegistered;

        User(JSONObject policy, String phone) {
            this.policy = policy;
            this.phone = phone;
        }
    }

    private static final class Grant {
        final String userKey;
        final boolean flag;
        final long time = System.currentTimeMillis();

        Grant(String userKey, boolean flag) {
            this.userKey = userKey;
            this.flag = flag;
        }
    }

    private static BackendServer instance;

    /** The version the store's page carries. */
    public volatile String storeVersion = "2.3.2";
    public final List<JSONObject> failLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Grant> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Returns the back end, its paths registered with the stand-in server on each call: a class loader of its own
     * (a Robolectric sandbox) has its own instance, and the one got last serves.
     */
    public static synchronized BackendServer get() {
        if (instance == null) instance = new BackendServer();
        BackendServer b = instance;
        StubServer.get().handle("/app/api/", b::api).handle("/app/svc/", b::page).handle("/app/v2/", b::page)
                .handle("/app/setup/", b::page).handle("/store/apps/details", b::store);
        return b;
    }

    static String key(String oidKey, String sid, String userId) {
        return oidKey + "_" + sid + "_" + userId;
    }

    /** Adds a user whose organisation offers every sign-in type, none in use yet; returns the user to adjust. */
    public synchronized User addUser(String oidKey, String sid, String userId, String phone) {
        JSONObject p = new JSONObject();
        try {
            p.put("OID_KEY", oidKey).put("SID", sid).put("USER_ID", userId).put("OID_NAME", oidKey)
                    .put("AUTH_METHOD_CD", "1").put("ENC_YN", "N").put("API_URL", API_URL)
                    .put("SP_URL", "https://auth.example/fido").put("APP_TITLE", "EasyAuth");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        User u = new User(p, phone);
        for (String t : new String[]{"1", "2", "3", "4"}) u.use.put(t, "N");
        users.put(key(oidKey, sid, userId), u);
        return u;
    }

    public synchronized User user(String oidKey, String sid, String userId) {
        return users.get(key(oidKey, sid, userId));
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A one-time access token for a sign-in request to the user, sent by push (isPush) or handed to a deep link. */
    public synchronized String issueToken(String oidKey, String sid, String userId, boolean isPush) {
        String t = newId(16);
        tokens.put(t, new Grant(key(oidKey, sid, userId), isPush));
        return t;
    }

    /**
     * Opens a registration session for a known user; their identity counts as confirmed when the phone number given
     * is theirs, and a confirmed session lets the next device that syncs bind to them. Returns the session cookie,
     * null for an unknown user.
     */
    public synchronized String openSession(String oidKey, String sid, String userId, String phone) {
        User u = user(oidKey, sid, userId);
        if (u == null) return null;
        boolean confirmed = u.phone != null && u.phone.equals(phone);
        if (confirmed) u.deviceId = null;
        String id = newId(16);
        sessions.put(id, new Grant(key(oidKey, sid, userId), confirmed));
        return "EASESSION=" + id;
    }

    /** The policy as the app gets it: the user's settings with AUTH_TYPE_LIST from the use flags. */
    private static JSONObject policyOf(User u) throws JSONException {
        JSONObject p = new JSONObject(u.policy.toString());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : u.use.entrySet()) {
            list.put(new JSONObject().put("AUTH_TYPE_CD", e.getKey()).put("USE_YN", e.getValue()));
        }
        p.put("AUTH_TYPE_LIST", list);
        p.put("AUTH_FAIL_YN", u.locked ? "Y" : "N");
        if (u.deviceId != null) p.put("DEVICE_ID", u.deviceId);
        return p;
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("RESULT_CODE", code).put("MESSAGE", message);
    }

    /** Binds the device to the user on their first sync; another device gets "016" with the user's policy. */
    private JSONObject sync(User u, JSONObject req) throws JSONException {
        String device = req.optString("DEVICE_ID", null);
        if (u.deviceId != null && !u.deviceId.equals(device)) {
            return result("016", "다른 기기에 등록된 사용자입니다. 다시 등록해 주세요.").put("POLICY", policyOf(u));
        }
        if (u.deviceId == null) u.deviceId = device;
        if (req.has("PUSH_TOKEN")) u.pushToken = req.getString("PUSH_TOKEN");
        return null;
    }

    private User userOf(JSONObject req) {
        return users.get(key(req.optString("OID_KEY"), req.optString("SID"), req.optString("USER_ID")));
    }

    private Grant session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("EASESSION")) {
                Grant g = sessions.get(kv[1]);
                if (g != null && System.currentTimeMillis() - g.time < SESSION_LIFE_MS) return g;
            }
        }
        return null;
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/app/api".length());
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        Object out;
        try {
            synchronized (this) {
                out = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body), ex);
            }
        } catch (JSONException e) {
            StubServer.reply(ex, 400, "text/plain", e.getMessage());
            return;
        }
        if (out == null) {
            StubServer.reply(ex, 404, "text/plain", "");
        } else {
            StubServer.reply(ex, 200, "application/json;charset=utf-8", out.toString());
        }
    }

    private Object answer(String path, JSONObject req, HttpExchange ex) throws JSONException {
        switch (path) {
            case "/v2/token/check": {
                Grant g = tokens.remove(req.optString("ACCESS_TOKEN"));
                if (g == null || System.currentTimeMillis() - g.time > TOKEN_LIFE_MS) {
                    return result("020", "유효하지 않은 인증 요청입니다.");
                }
                User u = users.get(g.userKey);
                if (u.locked) return result("015", "인증 오류 횟수를 초과하여 잠긴 사용자입니다.");
                JSONObject changed = sync(u, req);
                if (changed != null) return changed;
                return result("0", "").put("POLICY", policyOf(u).put("IS_PUSH", g.flag));
            }
            case "/v2/users": {
                User u = userOf(req);
                if (u == null) return result("010", "등록되지 않은 사용자입니다.");
                JSONObject changed = sync(u, req);
                return changed != null ? changed : result("0", "").put("POLICY", policyOf(u));
            }
            case "/v2/log/fail":
                failLogs.add(req);
                return new JSONObject().put("RESULT", true);
            case "/v2/auth/fail": {
                User u = userOf(req);
                String yn = req.optString("AUTH_FAIL_YN");
                boolean ok = u != null && (yn.equals("Y") || yn.equals("N"));
                if (ok) u.locked = yn.equals("Y");
                return new JSONObject().put("RESULT", ok);
            }
            case "/v2/auth/use": {
                User u = userOf(req);
                String type = req.optString("AUTH_TYPE"), yn = req.optString("USE_YN");
                boolean ok = u != null && u.use.containsKey(type) && (yn.equals("Y") || yn.equals("N"))
                        && req.optString("DEVICE_ID").equals(u.deviceId);
                if (ok) u.use.put(type, yn);
                return new JSONObject().put("RESULT", ok);
            }
            case "/v2/otp/sn/request": {
                if (req.has("ENC_DATA")) return otpError("3001");
                JSONObject info = new JSONObject(req.getString("USER_INFO"));
                User u = userOf(info);
                if (u == null) return otpError("3002");
                if (!u.use.containsKey("4")) return otpError("3003");
                u.otpSerial = String.format("%016d", Math.abs(random.nextLong() % 10_000_000_000_000_000L));
                u.otpRegistered = false;
                return new JSONObject().put("RESULT", "OK").put("SN", u.otpSerial);
            }
            case "/v2/otp/reg": {
                User u = userOf(req);
                boolean ok = u != null && u.otpSerial != null && "4".equals(req.optString("AUTH_TYPE"))
                        && (u.deviceId == null || u.deviceId.equals(req.optString("DEVICE_ID")));
                if (ok) {
                    u.otpRegistered = true;
                    u.use.put("4", "Y");
                }
                return new JSONObject().put("RESULT", ok);
            }
            case "/v2/session/hscnfrm": {
                Grant g = session(ex);
                return new JSONObject().put("RESULT", g != null && g.flag);
            }
            case "/v2/session/users": {
                Grant g = session(ex);
                return g == null ? "" : new JSONObject().put("POLICY", policyOf(users.get(g.userKey)));
            }
            default:
                return null;
        }
    }

    private static JSONObject otpError(String code) throws JSONException {
        return new JSONObject().put("RESULT", "ERROR").put("ERRORCODE", code);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String part : text.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title><script>"
                + "function fn_toast(m){document.getElementById('toast').textContent=m;}"
                + "function call(f,o){window.app[f](JSON.stringify(o));}</script></head><body><h1>" + title
                + "</h1><p id=\"toast\"></p>" + body + "</body></html>";
    }

    private static final String[] TYPE_NAMES = {"PIN", "패턴", "지문", "모바일 OTP"};

    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String out;
        switch (path) {
            case "/app/svc/v2/registerPage":
                out = html("사용자 등록", "<form method=\"post\" action=\"/app/svc/v2/register\">"
                        + "기관 <input name=\"OID_KEY\"> 서비스 <input name=\"SID\"> 아이디 <input name=\"USER_ID\">"
                        + " 휴대폰 <input name=\"PHONE\"> 인증수단 <select name=\"AUTH_TYPE\"><option value=\"1\">PIN</option>"
                        + "<option value=\"2\">패턴</option><option value=\"3\">지문</option><option value=\"4\">모바일 OTP</option>"
                        + "</select> <button>등록</button></form>");
                break;
            case "/app/svc/v2/register": {
                Map<String, String> f = form(new String(StubServer.body(ex), StandardCharsets.UTF_8));
                String cookie = openSession(f.get("OID_KEY"), f.get("SID"), f.get("USER_ID"), f.get("PHONE"));
                out = cookie == null ? html("사용자 등록", "<p>등록되지 않은 사용자입니다.</p>")
                        : html("사용자 등록", "<script>function fn_callbackEasyAuthReg(){location.href='" + MAIN_PAGE + "';}"
                        + "call('easyAuthReg',{callback:'fn_callbackEasyAuthReg',v1:'" + f.get("AUTH_TYPE").replaceAll("\\D", "")
                        + "',v2:'" + cookie + "'});</script>");
                break;
            }
            case "/app/v2/main":
                out = html("EasyAuth", "<button onclick=\"call('easyAuth',{})\">통합인증</button>"
                        + "<button onclick=\"call('qrCodeScan',{})\">QR 인증</button>"
                        + "<a href=\"/app/setup/v2/authTypeMgmt\">인증수단 관리</a>"
                        + "<script>function fn_info(j){document.getElementById('toast').textContent=j;}"
                        + "call('getAppInfo',{callback:'fn_info'});</script>");
                break;
            case "/app/setup/v2/authTypeMgmt": {
                StringBuilder sb = new StringBuilder("<script>function fn_reload(){location.reload();}</script><ul>");
                for (int i = 0; i < TYPE_NAMES.length; i++) {
                    String t = String.valueOf(i + 1);
                    sb.append("<li>").append(TYPE_NAMES[i])
                            .append(" <button onclick=\"call('easyAuthChange',{callback:'fn_reload',v1:'").append(t).append("',v2:true})\">사용</button>")
                            .append(" <button onclick=\"call('easyAuthChange',{callback:'fn_reload',v1:'").append(t).append("',v2:false})\">사용 안 함</button>")
                            .append(" <button onclick=\"call('easyAuthDelete',{callback:'fn_reload',v1:'").append(t).append("'})\">삭제</button>")
                            .append(" <button onclick=\"call('mainAuthTypeChange',{callback:'fn_reload',v1:'").append(t).append("'})\">주 인증수단</button></li>");
                }
                out = html("인증수단 관리", sb.append("</ul>").toString());
                break;
            }
            default:
                StubServer.reply(ex, 404, "text/plain", "");
                return;
        }
        StubServer.reply(ex, 200, "text/html;charset=utf-8", out);
    }

    private void store(HttpExchange ex) throws IOException {
        StubServer.reply(ex, 200, "text/html;charset=utf-8", "<!DOCTYPE html><html><body><div><span>현재 버전</span>"
                + "<div class=\"htlgb\">" + storeVersion + "</div></div></body></html>");
    }
}
