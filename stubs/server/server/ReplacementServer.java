/*
 * ReplacementServer: a small stand-in for the app's backend server, which can't be had here.
 * It speaks the protocol in protocol.md closely enough for tests and for starting the app
 * against it. It is NOT part of the app.
 *
 * State lives in memory, loaded at start from the class-path resource /server/seed.json.
 * API calls are "/client/<name>.action" (form-encoded POST body and/or query string) and are
 * dispatched by name to the handlers registered in the constructor. GET /images/... answers a
 * generated placeholder PNG; GET /apps/latest/... answers as the app's update service (fir.im);
 * any other path answers a plain HTML page.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

    /** An API handler: takes the parsed form fields, returns the reply envelope. */
    interface Action {
        JSONObject handle(Map<String, String> form) throws JSONException;
    }

    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject db;
    private HttpServer http;
    private ExecutorService pool;

    private ReplacementServer(JSONObject seed) {
        this.db = seed;
        actions.put("system_sync", this::systemSync);
        // more: feedback
        actions.put("user_feedBack", this::userFeedBack);
        // sign in
        actions.put("user_login", this::userLogin);
        actions.put("user_getUserInfo", this::userGetUserInfo);
        actions.put("system_sendSMSNew", this::systemSendSmsNew);
        actions.put("user_regist", this::userRegist);
        actions.put("user_getbackPassword", this::userGetbackPassword);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    public static ReplacementServer start(int port) {
        try {
            ReplacementServer s = new ReplacementServer(loadSeed());
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.http.createContext("/", s::serve);
            s.pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot start replacement server on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Thread.currentThread().join(); // keep running until the process is killed
    }

    private static JSONObject loadSeed() throws IOException, JSONException {
        InputStream in = ReplacementServer.class.getResourceAsStream("/server/seed.json");
        if (in == null) {
            throw new IOException("/server/seed.json is not on the class path");
        }
        try {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    // ---- HTTP routing ----------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/client/")) {
                Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                String name = path.substring("/client/".length()).replaceFirst("\\.action$", "");
                reply(ex, "application/json;charset=UTF-8", dispatch(name, form).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apps/latest/")) {
                reply(ex, "application/json;charset=UTF-8", latestVersion().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") || path.endsWith(".png") || path.endsWith(".jpg")) {
                reply(ex, "image/png", placeholderPng(path));
            } else {
                reply(ex, "text/html;charset=UTF-8", page(ex.getRequestURI().toString()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    /** Runs one API action under the server lock; unknown names and failures become code 9999. */
    synchronized JSONObject dispatch(String name, Map<String, String> form) throws JSONException {
        Action action = actions.get(name);
        if (action == null) {
            return fail(9999, "未知的接口: " + name);
        }
        try {
            return action.handle(form);
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            return fail(9999, "服务器内部错误: " + e.getMessage());
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return form;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    // ---- envelope helpers ------------------------------------------------------------------

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "success").put("data", data == null ? JSONObject.NULL : data);
    }

    static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** Makes a server-relative path ("/images/x.png") absolute on this server; leaves others. */
    String abs(String path) {
        return path != null && path.startsWith("/") ? url() + path : path;
    }

    // ---- API actions -----------------------------------------------------------------------

    private JSONObject systemSync(Map<String, String> form) throws JSONException {
        JSONObject config = db.getJSONObject("config");
        JSONObject data = new JSONObject();
        for (String key : new String[]{"isShowGift", "isShowInvestList", "appShareText", "userShareText", "minDeposit", "minWithdraw"}) {
            data.put(key, config.get(key));
        }
        // The app opens these two directly, so they must be absolute like the ad links.
        data.put("appShareUrl", abs(config.getString("appShareUrl")));
        data.put("userSharePage", abs(config.getString("userSharePage")));
        data.put("adList", absoluteAds(db.getJSONArray("adList")));
        data.put("splashAdList", absoluteAds(db.getJSONArray("splashAdList")));
        return ok(data);
    }

    private JSONArray absoluteAds(JSONArray ads) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            ad.put("image", abs(ad.optString("image")));
            ad.put("url", abs(ad.optString("url")));
            out.put(ad);
        }
        return out;
    }

    // ---- more: feedback and the update service ----------------------------------------------

    private JSONObject userFeedBack(Map<String, String> form) throws JSONException {
        JSONObject user = userByToken(form.get("token"));
        if (user == null) {
            return fail(3, "登录已过期，请重新登录");
        }
        if (!db.has("feedbacks")) {
            db.put("feedbacks", new JSONArray());
        }
        db.getJSONArray("feedbacks").put(new JSONObject().put("userId", user.get("userId"))
                .put("contacts", form.get("contacts")).put("content", form.get("content"))
                .put("model", form.get("model")).put("time", System.currentTimeMillis()));
        return ok(new JSONObject().put("message", "感谢您的反馈，我们会尽快处理"));
    }

    /** The feedback kept so far, as JSON text. */
    public synchronized String feedbacks() {
        JSONArray list = db.optJSONArray("feedbacks");
        return list == null ? "[]" : list.toString();
    }

    /** The update service's answer (fir.im's shape, no envelope): the latest version in the data. */
    private synchronized JSONObject latestVersion() throws JSONException {
        JSONObject v = db.getJSONObject("latestVersion");
        String installUrl = abs(v.getString("installUrl"));
        return new JSONObject().put("name", v.get("name")).put("version", v.get("version"))
                .put("versionShort", v.get("versionShort")).put("build", v.get("build"))
                .put("updated_at", v.get("updated_at")).put("changelog", v.get("changelog"))
                .put("installUrl", installUrl).put("install_url", installUrl)
                .put("direct_install_url", installUrl).put("update_url", installUrl)
                .put("binary", new JSONObject().put("fsize", v.get("fsize")));
    }

    // ---- sign in: login, user info, SMS codes, registration, password recovery ----------

    /** Logged-in sessions: token -> user record in db.users. */
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

    /** The user record with this mobile, or null. */
    private JSONObject userByMobile(String mobile) throws JSONException {
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("mobile").equals(mobile)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user record of a session token, or null for a token the server does not know. */
    private JSONObject userByToken(String token) throws JSONException {
        if (sessions.containsKey(token)) {
            return sessions.get(token);
        }
        // A token kept in the record itself: the seed account's, for trying things without a login.
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length() && token != null && !token.isEmpty(); i++) {
            if (token.equals(users.getJSONObject(i).optString("token"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user record with this mobile as JSON text (for tests, which have their own org.json), or null. */
    public synchronized String userRecord(String mobile) throws JSONException {
        JSONObject user = userByMobile(mobile);
        return user == null ? null : user.toString();
    }

    /** The latest SMS code sent for (mobile, type), or null: what the user reads on the phone. */
    public synchronized String smsCodeSent(String mobile, String type) {
        return smsCodes.get(mobile + "|" + type);
    }

    /** The User shape: {"token", "user"} with the record minus passwords and coupon lists. */
    private JSONObject userData(String token, JSONObject record) throws JSONException {
        JSONObject user = new JSONObject(record.toString());
        for (String key : new String[]{"password", "passwordPay", "redPackets", "experiences"}) {
            user.remove(key);
        }
        user.put("userShareUrl", abs(user.optString("userShareUrl")));
        return new JSONObject().put("token", token).put("user", user);
    }

    private JSONObject userLogin(Map<String, String> form) throws JSONException {
        JSONObject user = userByMobile(form.get("userkey"));
        if (user == null) {
            return fail(1, "该用户不存在");
        }
        if (!user.getString("password").equals(form.get("password"))) {
            return fail(2, "用户名或密码错误");
        }
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        sessions.put(token, user);
        return ok(userData(token, user));
    }

    private JSONObject userGetUserInfo(Map<String, String> form) throws JSONException {
        JSONObject user = userByToken(form.get("token"));
        return user == null ? fail(3, "用户账户已经过期，请重新登录") : ok(userData(form.get("token"), user));
    }

    private JSONObject systemSendSmsNew(Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile");
        String code = sendSms(mobile, form.get("type"));
        return ok(new JSONObject().put("mobile", mobile).put("sendTime", System.currentTimeMillis()).put("smsCode", code));
    }

    /** A new account gets what the share texts promise: 8888 yuan experience money, 20 yuan red packet. */
    private JSONObject userRegist(Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile");
        if (userByMobile(mobile) != null) {
            return fail(1001, "该手机号已注册");
        }
        if (!checkSms(mobile, "1", form.get("smsCode"))) {
            return fail(2, "验证码错误");
        }
        JSONArray users = db.getJSONArray("users");
        long userId = 10001;
        for (int i = 0; i < users.length(); i++) {
            userId = Math.max(userId, users.getJSONObject(i).getLong("userId") + 1);
        }
        long now = System.currentTimeMillis(), month = 30L * 24 * 3600 * 1000;
        JSONObject user = new JSONObject().put("userId", userId).put("mobile", mobile)
                .put("password", form.get("password")).put("passwordPay", "").put("unionUserId", form.get("unionUserId"))
                .put("userShareUrl", "/mobile/herong_phone/dravinia.html?unionCode=" + mobile)
                .put("statusAccount", 1).put("statusPhone", 1).put("redeemDate", 1).put("voucher", 20);
        for (String key : new String[]{"amount", "balance", "frozen", "receivableProfits", "receivablePrincipal",
                "receivedProfits", "investmentVoucher", "useVoucher", "havePasswordPay", "statusPassword",
                "statusRealname", "statusEmail"}) {
            user.put(key, 0);
        }
        for (String key : new String[]{"realName", "nickName", "idcardNum", "idcardType", "bankName", "bankNum", "bindBankTime"}) {
            user.put(key, "");
        }
        // Rows in the shapes of user_listMyCards and user_listMyExperience.
        user.put("redPackets", new JSONArray().put(new JSONObject().put("cardId", userId * 10 + 1)
                .put("cardName", "注册红包").put("cardNum", "HB" + userId).put("amount", 20).put("nstatus", 1)
                .put("days", 30).put("beginTime", now).put("endTime", now + month).put("activeTime", now)
                .put("activeEndTime", now + month).put("useTime", 0).put("borrowName", "").put("investPrinciple", 0)));
        user.put("experiences", new JSONArray().put(new JSONObject().put("cardId", userId * 10 + 2)
                .put("cardName", "注册体验金").put("cardNum", "TYJ" + userId).put("amount", 8888).put("nstatus", 1)
                .put("experienceStatus", 0).put("days", 30).put("beginTime", now).put("endTime", now + month)
                .put("activeTime", now).put("activeEndTime", 0).put("useTime", 0).put("investName", "").put("interest", 0)));
        users.put(user);
        return ok(new JSONObject().put("message", "注册成功"));
    }

    private JSONObject userGetbackPassword(Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile");
        JSONObject user = userByMobile(mobile);
        if (user == null) {
            return fail(1, "该手机号未注册");
        }
        if (!checkSms(mobile, "3", form.get("smsCode"))) {
            return fail(2, "验证码错误");
        }
        user.put("password", form.get("newPassword"));
        return ok(new JSONObject().put("message", "密码修改成功"));
    }

    // ---- SMS stand-in (for later endpoints) ------------------------------------------------

    /** "Sends" a fresh random 6-digit code for (mobile, type), printing it as a gateway would. */
    public synchronized String sendSms(String mobile, String type) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "|" + type, code);
        System.out.println("SMS to " + mobile + ": code " + code + " (type " + type + ")");
        return code;
    }

    /** True if code is the latest one sent for (mobile, type). */
    public synchronized boolean checkSms(String mobile, String type, String code) {
        return code != null && code.equals(smsCodes.get(mobile + "|" + type));
    }

    // ---- images and pages ------------------------------------------------------------------

    /** A solid-colour PNG whose colour depends on the path; banner/splash images are wide. */
    static byte[] placeholderPng(String path) throws IOException {
        boolean wide = path.contains("banner") || path.contains("splash");
        int w = wide ? 640 : 200, h = wide ? 300 : 200;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.9f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A plain HTML page titled after the last path segment, e.g. "withdraw_explain". */
    static String page(String uri) {
        String path = uri.split("\\?")[0];
        String title = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
        title = escape(title.isEmpty() ? "home" : title);
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>Placeholder page for " + escape(uri)
                + " (replacement server).</p></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
