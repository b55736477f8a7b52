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
        // coupons and messages
        actions.put("user_listMyCards", this::userListMyCards);
        actions.put("user_listMyMessage", this::userListMyMessage);
        actions.put("user_setMessageStatus", this::userSetMessageStatus);
        actions.put("user_setAllMessageStatus", this::userSetAllMessageStatus);
        actions.put("user_getIstReadMessage", this::userGetIstReadMessage);
        // sign in
        actions.put("user_login", this::userLogin);
        actions.put("user_getUserInfo", this::userGetUserInfo);
        actions.put("system_sendSMSNew", this::systemSendSmsNew);
        actions.put("user_regist", this::userRegist);
        actions.put("user_getbackPassword", this::userGetbackPassword);
        // account security and bank card
        actions.put("user_applyCheckID", this::applyCheckId);
        actions.put("user_setupPasswordPay", this::setupPasswordPay);
        actions.put("user_modifyPasswordPay", this::modifyPasswordPay);
        actions.put("user_getbackPasswordPay", this::getbackPasswordPay);
        actions.put("user_modifyPassword", this::modifyPassword);
        actions.put("system_getBankList", this::bankList);
        actions.put("user_getBankCardInfo", this::bankCardInfo);
        actions.put("user_bindBankCard", this::bindBankCard);
        actions.put("user_unbundlingBankCard", this::unbindBankCard);
        // money
        actions.put("user_deposit", this::userDeposit);
        actions.put("user_withdraw", this::userWithdraw);
        actions.put("user_listMyAccountLog", this::userListMyAccountLog);
        // products and investing
        actions.put("invest_listNoFixed", this::investListNoFixed);
        actions.put("invest_listFixed", this::investListFixed);
        actions.put("invest_getBorrowAllDetail", this::investGetBorrowAllDetail);
        actions.put("user_getInvestById", this::userGetInvestById);
        actions.put("invest_listAvaliableCards", this::investListAvaliableCards);
        actions.put("invest_saveInvest", this::investSaveInvest);
        actions.put("system_getGiftList", this::systemGetGiftList);
        actions.put("user_getIsReceiveGift", this::userGetIsReceiveGift);
        actions.put("user_saveReceiveGift", this::userSaveReceiveGift);
        actions.put("user_listMyExperience", this::userListMyExperience);
        actions.put("invest_saveExperienceInvest", this::investSaveExperienceInvest);
        // investment records
        actions.put("user_listMyInvest", this::listMyInvest);
        actions.put("user_listMyPeriodInvest", this::listMyPeriodInvest);
        actions.put("user_saveRansom", this::saveRansom);
        actions.put("user_listMyMonthUpInvest", this::listMyMonthUpInvest);
        actions.put("user_setMonthUpInvestStatus", this::setMonthUpInvestStatus);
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
        } catch (NotLoggedIn e) {
            return fail(3, EXPIRED);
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
        JSONObject user = loggedIn(form);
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

    /** The user record of a token: a login session's, else the account holding it as its own
     *  "token" (the seed's "seed-token", test accounts); null for a token the server does not know. */
    private JSONObject userByToken(String token) throws JSONException {
        if (sessions.containsKey(token)) {
            return sessions.get(token);
        }
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; token != null && !token.isEmpty() && i < users.length(); i++) {
            if (token.equals(users.getJSONObject(i).optString("token"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static final String EXPIRED = "用户账户已经过期，请重新登录";

    /** Thrown for a token the server does not know; dispatch answers it with code 3. */
    private static class NotLoggedIn extends RuntimeException {
    }

    /** The account of the request's token; an unknown token ends the request with code 3. */
    private JSONObject loggedIn(Map<String, String> form) throws JSONException {
        JSONObject user = userByToken(form.get("token"));
        if (user == null) {
            throw new NotLoggedIn();
        }
        return user;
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
        for (String key : new String[]{"password", "passwordPay", "redPackets", "experiences", "messages", "readNotices"}) {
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
        return ok(userData(form.get("token"), loggedIn(form)));
    }

    private JSONObject systemSendSmsNew(Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile");
        // The code goes to the phone only; the action that uses it checks it.
        sendSms(mobile, form.get("type"));
        return ok(new JSONObject().put("mobile", mobile).put("sendTime", System.currentTimeMillis()));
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
        addMessage(user, "注册成功", "恭喜您注册成功！20元红包和8888元体验金已放入您的账户，请在“我的优惠券”中查看。");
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

    // ---- account security and bank card ---------------------------------------------------

    /** The seed bank whose card prefix starts the number, or null. */
    private JSONObject bankOf(String cardNum) throws JSONException {
        JSONArray banks = db.getJSONArray("banks");
        for (int i = 0; cardNum != null && i < banks.length(); i++) {
            if (cardNum.startsWith(banks.getJSONObject(i).getString("cardPrefix"))) {
                return banks.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject applyCheckId(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        String name = form.get("realName"), id = form.get("idcardNum");
        if (name == null || name.trim().isEmpty() || id == null || !id.matches("\\d{14}[0-9a-zA-Z]|\\d{17}[0-9a-zA-Z]")) {
            return fail(1, "请输入正确的姓名和身份证号码");
        }
        u.put("realName", name.trim()).put("idcardNum", id).put("idcardType", "1").put("statusRealname", 1);
        return ok(null);
    }

    private JSONObject setupPasswordPay(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        if (u.optInt("havePasswordPay") == 1) {
            return fail(1, "支付密码已设置，请修改或找回");
        }
        return setPasswordPay(u, form.get("passwordPay"));
    }

    private JSONObject modifyPasswordPay(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        if (u.optInt("havePasswordPay") != 1 || !u.optString("passwordPay").equals(form.get("passwordPay"))) {
            return fail(1, "原支付密码错误");
        }
        return setPasswordPay(u, form.get("newPasswordPay"));
    }

    private JSONObject getbackPasswordPay(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        if (!checkSms(u.getString("mobile"), "6", form.get("smsCode"))) {
            return fail(1, "验证码错误");
        }
        return setPasswordPay(u, form.get("newPasswordPay"));
    }

    private JSONObject setPasswordPay(JSONObject u, String password) throws JSONException {
        if (password == null || password.isEmpty()) {
            return fail(1, "请输入支付密码");
        }
        u.put("passwordPay", password).put("havePasswordPay", 1).put("statusPassword", 1);
        return ok(null);
    }

    private JSONObject modifyPassword(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        String password = form.get("newPassword");
        if (!u.optString("password").equals(form.get("password"))) {
            return fail(1, "原密码错误");
        }
        if (password == null || password.length() < 6) {
            return fail(1, "为保障您的账户安全，密码至少6位");
        }
        u.put("password", password);
        return ok(null);
    }

    private JSONObject bankList(Map<String, String> form) throws JSONException {
        JSONArray banks = db.getJSONArray("banks");
        JSONArray out = new JSONArray();
        for (int i = 0; i < banks.length(); i++) {
            out.put(new JSONObject().put("bankName", banks.getJSONObject(i).getString("bankName")));
        }
        return ok(out);
    }

    private JSONObject bankCardInfo(Map<String, String> form) throws JSONException {
        JSONObject bank = bankOf(form.get("cardNum"));
        loggedIn(form);
        if (bank == null) {
            return fail(1, "暂不支持该银行卡，请更换");
        }
        return ok(new JSONObject().put("bankName", bank.getString("bankName")).put("isRequired", bank.optString("isRequired", "0")));
    }

    private JSONObject bindBankCard(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        String cardNum = form.get("cardNum");
        JSONObject bank = bankOf(cardNum);
        if (u.optInt("statusRealname") != 1) {
            return fail(1, "请先实名认证");
        }
        if (!u.optString("bankNum").isEmpty()) {
            return fail(1, "您已绑定银行卡，请先解绑");
        }
        if (bank == null || !cardNum.matches("\\d{16}|\\d{19}")) {
            return fail(1, "暂不支持该银行卡，请更换");
        }
        if ("1".equals(bank.optString("isRequired")) && (isEmpty(form.get("bankBranch")) || isEmpty(form.get("cityCode")))) {
            return fail(1, "请输入开户支行和所在地");
        }
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        u.put("bankNum", cardNum).put("bankName", bank.getString("bankName")).put("bindBankTime", now);
        return ok(null);
    }

    private JSONObject unbindBankCard(Map<String, String> form) throws JSONException {
        JSONObject u = loggedIn(form);
        if (u.optString("bankNum").isEmpty() || !u.optString("bankNum").equals(form.get("cardNum"))) {
            return fail(1, "未找到该银行卡");
        }
        if (!u.optString("idcardNum").equalsIgnoreCase(form.get("idCardNum"))) {
            return fail(1, "身份证号与实名信息不符");
        }
        if (u.optInt("havePasswordPay") != 1 || !u.optString("passwordPay").equals(form.get("payPwd"))) {
            return fail(1, "支付密码错误");
        }
        u.put("bankNum", "").put("bankName", "").put("bindBankTime", "");
        return ok(null);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Test support: adds an account signed in with token "token-" + mobile and returns the token.
     *  A verified account is a copy of the seed file's first user (password and pay password
     *  123456, real name, card); an unverified one has no real name, card or pay password. */
    public synchronized String addAccount(String mobile, boolean verified) throws IOException, JSONException {
        JSONArray users = db.getJSONArray("users");
        JSONObject u = loadSeed().getJSONArray("users").getJSONObject(0);
        u.put("userId", 10001 + users.length()).put("mobile", mobile).put("token", "token-" + mobile);
        if (!verified) {
            u.put("realName", "").put("idcardNum", "").put("bankName", "").put("bankNum", "").put("bindBankTime", "")
                    .put("passwordPay", "").put("havePasswordPay", 0).put("statusPassword", 0).put("statusRealname", 0);
        }
        users.put(u);
        return u.getString("token");
    }

    /** Test support: the account that holds the token, as JSON text (tests see their own JSON
     *  classes), or null. */
    public synchronized String account(String token) throws JSONException {
        JSONObject u = userByToken(token);
        return u == null ? null : u.toString();
    }

    // ---- money: recharge orders, withdraw, account log --------------------------------------

    private long lastMoneyId = 100; // above the seed's log ids

    /** Adds a row to the account's log (newest last); amount is negative for money going out. */
    void appendAccountLog(JSONObject user, String logName, double amount) throws JSONException {
        if (!user.has("accountLog")) {
            user.put("accountLog", new JSONArray());
        }
        user.getJSONArray("accountLog").put(new JSONObject().put("logId", ++lastMoneyId)
                .put("logName", logName).put("amount", amount).put("createTime", System.currentTimeMillis()));
    }

    /** Opens an unpaid recharge order; the pay provider's callback would credit it. */
    private JSONObject userDeposit(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        double amount = parseAmount(form.get("amount"));
        if (amount <= 0) {
            return fail(1, "充值金额不正确");
        }
        long transId = ++lastMoneyId;
        String orderNo = String.format("D%tY%<tm%<td%<tH%<tM%<tS%06d", new java.util.Date(), transId);
        if (!user.has("depositOrders")) {
            user.put("depositOrders", new JSONArray());
        }
        user.getJSONArray("depositOrders").put(new JSONObject().put("orderNo", orderNo)
                .put("transId", transId).put("amount", amount).put("paid", false));
        return ok(new JSONObject().put("orderNo", orderNo).put("transId", transId));
    }

    private JSONObject userWithdraw(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        double amount = parseAmount(form.get("amount"));
        if (!user.optString("passwordPay").equals(form.get("payPassword"))) {
            return fail(1, "支付密码错误");
        } else if (amount <= 0) {
            return fail(1, "提现金额不正确");
        } else if (amount > user.getDouble("balance")) {
            return fail(1, "可用余额不足");
        }
        user.put("balance", user.getDouble("balance") - amount);
        user.put("amount", user.getDouble("amount") - amount);
        appendAccountLog(user, "提现", -amount);
        addMessage(user, "提现申请成功", String.format("您申请提现%.2f元，预计1-2个工作日到账。", amount));
        return ok(null);
    }

    /** The account's log, newest first, paged by start and limit. */
    private JSONObject userListMyAccountLog(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONArray log = user.optJSONArray("accountLog");
        int total = log == null ? 0 : log.length();
        int start = (int) parseAmount(form.get("start"));
        int limit = form.containsKey("limit") ? (int) parseAmount(form.get("limit")) : total;
        JSONArray rows = new JSONArray();
        for (int i = total - 1 - Math.max(start, 0); i >= 0 && rows.length() < limit; i--) {
            rows.put(log.getJSONObject(i));
        }
        return ok(new JSONObject().put("total", total).put("rows", rows));
    }

    /** A form number, or 0 when missing or not a number. */
    private static double parseAmount(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    // ---- products and investing --------------------------------------------------------------
    // Per account: "investments" [{investId, borrowId, amount (with the packet), voucher (packet
    // money), redPacketId (investment packet's cardNum, "" otherwise), interest, time, status
    // (the record list's status for the product's class: 2 定期 投资中, 1 活期 申购中, 0 月涨 持有中),
    // gift (once claimed)}], "redPackets" (investment packets, nstatus 1 usable, 5 expired, 10
    // used) and "experiences" (experience money, nstatus 1 unused, 2 used, 3 expired).

    /** The featured products, one of each class, in the order the home list reads them. */
    private static final int[] NO_FIXED = {3, 5, 6, 4};

    private JSONObject investListNoFixed(Map<String, String> form) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int classId : NO_FIXED) {
            for (JSONObject p : products()) {
                if (p.getInt("classId") == classId) {
                    rows.put(p);
                    break;
                }
            }
        }
        return ok(new JSONObject().put("total", rows.length()).put("rows", rows));
    }

    private JSONObject investListFixed(Map<String, String> form) throws JSONException {
        java.util.List<JSONObject> fixed = new java.util.ArrayList<JSONObject>();
        for (JSONObject p : products()) {
            boolean featured = false;
            for (int classId : NO_FIXED) {
                featured |= p.getInt("classId") == classId;
            }
            if (!featured) {
                fixed.add(p);
            }
        }
        return ok(pageOf(fixed, form));
    }

    /** {"total", "rows"} of the rows from form's start, at most limit of them. */
    private static JSONObject pageOf(java.util.List<JSONObject> all, Map<String, String> form) throws JSONException {
        int start = Integer.parseInt(form.get("start")), limit = Integer.parseInt(form.get("limit"));
        JSONArray rows = new JSONArray();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            rows.put(all.get(i));
        }
        return new JSONObject().put("total", all.size()).put("rows", rows);
    }

    private JSONObject investGetBorrowAllDetail(Map<String, String> form) throws JSONException {
        JSONObject p = product(form.get("borrowId"));
        if (p == null) {
            return fail(1, "项目不存在");
        }
        JSONArray items = new JSONArray();
        String[][] intro = {{"项目名称", p.getString("caption")}, {"预期年化", p.get("apr") + "%"},
                {"投资期限", p.getString("termInfo")}, {"起投金额", p.get("investMin") + "元"},
                {"项目总额", p.get("amount") + "元"}, {"还款方式", p.getString("payName")}};
        for (String[] item : intro) {
            items.put(new JSONObject().put("itemName", item[0]).put("itemValue", item[1]));
        }
        JSONArray sections = new JSONArray().put(new JSONObject().put("defineName", "项目介绍").put("defineList", items));
        JSONArray more = new JSONArray(db.getJSONArray("borrowDetail").toString());
        for (int i = 0; i < more.length(); i++) {
            JSONArray images = more.getJSONObject(i).optJSONArray("imageList");
            for (int j = 0; images != null && j < images.length(); j++) {
                images.getJSONObject(j).put("url", abs(images.getJSONObject(j).getString("url")));
            }
            sections.put(more.get(i));
        }
        return ok(sections);
    }

    private JSONObject userGetInvestById(Map<String, String> form) throws JSONException {
        JSONObject p = product(form.get("borrowId"));
        if (p == null) {
            return fail(9999, "项目不存在");
        }
        return ok(new JSONObject().put("total", 1).put("rows", new JSONArray().put(p)));
    }

    private JSONObject investListAvaliableCards(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONArray cards = new JSONArray();
        for (JSONObject card : items(user, "redPackets")) {
            if (card.getInt("nstatus") == 1 && card.getLong("endTime") > System.currentTimeMillis()) {
                cards.put(new JSONObject(card.toString()).put("userId", user.get("userId")).put("userName", user.get("mobile")));
            }
        }
        return ok(cards);
    }

    private JSONObject investSaveInvest(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONObject p = product(form.get("borrowId"));
        if (p == null || p.getInt("nstatus") != 2 || p.getInt("projectStatus") != 2
                || p.getLong("expirationDate") < System.currentTimeMillis()) {
            return fail(1, "该项目当前不可投资");
        }
        String payError = checkPayPassword(user, form.get("payPassword"));
        if (payError != null) {
            return fail(1, payError);
        }
        double amount = Double.parseDouble(form.get("amount"));
        double packet = Double.parseDouble(form.get("cardAmount"));
        double cash = amount - packet;
        String cardNum = form.get("userCardNum") == null ? "" : form.get("userCardNum");
        JSONObject card = null;
        if (!cardNum.isEmpty()) {
            for (JSONObject c : items(user, "redPackets")) {
                if (c.getString("cardNum").equals(cardNum) && c.getInt("nstatus") == 1 && c.getDouble("amount") == packet) {
                    card = c;
                }
            }
            if (card == null) {
                return fail(1, "投资红包不可用");
            }
        }
        if (cash < p.getDouble("investMin")) {
            return fail(1, "起投金额需要超过" + p.get("investMin"));
        } else if (amount > p.getDouble("amountVisible")) {
            return fail(1, "投资金额超过可投金额");
        } else if (cash > user.optDouble("balance", 0)) {
            return fail(1, "您的账户余额不足，请充值");
        } else if (card == null && packet > user.optDouble("voucher", 0)) {
            return fail(1, "超过可用红包");
        }
        long now = System.currentTimeMillis();
        double interest = Math.round(amount * p.getDouble("apr") * p.getInt("days") / 365) / 100.0;
        long investId = db.optLong("nextInvestId", 70001);
        db.put("nextInvestId", investId + 1);
        if (card != null) {
            card.put("nstatus", 10).put("investPrinciple", cash).put("borrowName", p.getString("caption")).put("useTime", now);
        } else {
            user.put("voucher", user.optDouble("voucher", 0) - packet);
        }
        user.put("balance", user.optDouble("balance", 0) - cash)
                .put("receivablePrincipal", user.optDouble("receivablePrincipal", 0) + amount)
                .put("receivableProfits", user.optDouble("receivableProfits", 0) + interest)
                .put("amount", user.optDouble("amount", 0) + packet + interest);
        appendAccountLog(user, "投资", -cash);
        p.put("amountVisible", p.getDouble("amountVisible") - amount);
        if (p.getDouble("amountVisible") <= 0) {
            p.put("nstatus", 3);
        }
        int classId = p.getInt("classId");
        list(user, "investments").put(new JSONObject().put("investId", investId).put("borrowId", p.get("borrowId"))
                .put("amount", amount).put("voucher", packet).put("redPacketId", cardNum).put("interest", interest)
                .put("time", now).put("status", classId == 4 ? 1 : classId == 6 ? 0 : 2));
        addMessage(user, "投资成功", String.format("您已成功投资%s %.2f元，预期收益%.2f元。", p.getString("caption"), amount, interest));
        return ok(new JSONObject().put("message", "投资成功").put("investId", String.valueOf(investId)));
    }

    private JSONObject systemGetGiftList(Map<String, String> form) throws JSONException {
        return ok(giftsFor(Long.parseLong(form.get("borrowId")), Double.parseDouble(form.get("amount"))));
    }

    /** The gifts of the highest tier (giftMoney) the amount reaches, for all products or this one. */
    private JSONArray giftsFor(long borrowId, double amount) throws JSONException {
        JSONArray gifts = db.getJSONArray("gifts"), offer = new JSONArray();
        int tier = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject g = gifts.getJSONObject(i);
                boolean forIt = (g.getLong("borrowId") == 0 || g.getLong("borrowId") == borrowId) && g.getInt("giftMoney") <= amount;
                if (forIt && pass == 0) {
                    tier = Math.max(tier, g.getInt("giftMoney"));
                } else if (forIt && g.getInt("giftMoney") == tier) {
                    offer.put(g);
                }
            }
        }
        return offer;
    }

    /** The user's investment named by form's investId, or null. */
    private JSONObject investment(JSONObject user, Map<String, String> form) throws JSONException {
        for (JSONObject invest : items(user, "investments")) {
            if (String.valueOf(invest.get("investId")).equals(form.get("investId"))) {
                return invest;
            }
        }
        return null;
    }

    private JSONObject userGetIsReceiveGift(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONObject invest = investment(user, form);
        if (invest == null) {
            return fail(1, "没有这笔投资");
        }
        return invest.has("gift") ? fail(1, "您已领取过该笔投资的奖励") : ok(null);
    }

    private JSONObject userSaveReceiveGift(Map<String, String> form) throws JSONException {
        JSONObject check = userGetIsReceiveGift(form);
        if (check.getInt("code") != 0) {
            return check;
        }
        JSONObject user = userByToken(form.get("token")), invest = investment(user, form);
        JSONArray offer = giftsFor(invest.getLong("borrowId"), invest.getDouble("amount"));
        JSONObject gift = null;
        for (int i = 0; i < offer.length(); i++) {
            if (String.valueOf(offer.getJSONObject(i).get("giftId")).equals(form.get("giftId"))) {
                gift = offer.getJSONObject(i);
            }
        }
        if (gift == null) {
            return fail(1, "该奖励不可领取");
        }
        String name = form.get("consignee"), address = form.get("consigneeAddress"), phone = form.get("telephone");
        if (gift.getInt("giftType") == 1 && (name.isEmpty() || address.isEmpty() || phone.isEmpty())) {
            return fail(1, "请填写收货人、电话和地址");
        }
        invest.put("gift", new JSONObject().put("giftId", gift.get("giftId")).put("giftName", gift.get("giftName"))
                .put("consignee", name).put("consigneeAddress", address).put("telephone", phone)
                .put("time", System.currentTimeMillis()));
        user.put("voucher", user.optDouble("voucher", 0) + gift.getDouble("giftVoucher"));
        return ok(new JSONObject());
    }

    private JSONObject userListMyExperience(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        java.util.List<JSONObject> cards = new java.util.ArrayList<JSONObject>();
        for (JSONObject card : items(user, "experiences")) {
            if (form.get("nstatus").isEmpty() || form.get("nstatus").equals(String.valueOf(card.get("nstatus")))) {
                cards.add(card);
            }
        }
        return ok(pageOf(cards, form));
    }

    private JSONObject investSaveExperienceInvest(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONObject p = product(form.get("borrowId"));
        if (p == null || p.getInt("classId") != 5 || p.getInt("nstatus") != 2) {
            return fail(1, "该项目当前不可投资");
        }
        String payError = checkPayPassword(user, form.get("payPassword"));
        if (payError != null) {
            return fail(1, payError);
        }
        for (JSONObject card : items(user, "experiences")) {
            if (String.valueOf(card.get("cardId")).equals(form.get("experienceCardNum")) && card.getInt("nstatus") == 1) {
                double interest = Math.round(card.getDouble("amount") * p.getDouble("apr") * p.getInt("days") / 365) / 100.0;
                card.put("nstatus", 2).put("useTime", System.currentTimeMillis()).put("borrowId", p.get("borrowId"))
                        .put("investName", p.getString("caption")).put("interest", interest);
                addMessage(user, "体验金投资成功", "您已使用" + card.get("cardName") + "投资" + p.getString("caption") + "，预期收益" + interest + "元。");
                return ok(new JSONObject().put("message", "体验金投资成功，预期收益" + interest + "元"));
            }
        }
        return fail(1, "体验金不可用");
    }

    /** Null if the pay password is set and matches, else the message. */
    private static String checkPayPassword(JSONObject user, String password) throws JSONException {
        if (user.optInt("havePasswordPay") != 1) {
            return "请先设置支付密码";
        }
        return user.getString("passwordPay").equals(password) ? null : "支付密码错误";
    }

    private java.util.List<JSONObject> products() throws JSONException {
        return items(db, "products");
    }

    private JSONObject product(String borrowId) throws JSONException {
        for (JSONObject p : products()) {
            if (String.valueOf(p.get("borrowId")).equals(borrowId)) {
                return p;
            }
        }
        return null;
    }

    /** owner's array named key, made empty if it has none. */
    private static JSONArray list(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    /** The objects of owner's array named key. */
    private static java.util.List<JSONObject> items(JSONObject owner, String key) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
        JSONArray array = list(owner, key);
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    // ---- investment records: fixed-term, current (活期) and month-up holdings ---------------
    // The records are the account's "investments" (see products and investing). A record's state
    // follows from its product, its time and what the account asked for: "redeemTime" (a current
    // holding's redemption), "applyTime" (a month-up redemption); a fixed-term record's is its
    // "status" (2 投资中 as made; the seed's repaid ones 4 还款中, 5 已还款).

    private static final long DAY = 24L * 3600 * 1000;

    /** The account's investments with their products, of one kind: 4 current, 6 month-up, 0 the rest. */
    private java.util.List<JSONObject[]> holdings(JSONObject user, int kind) throws JSONException {
        java.util.List<JSONObject[]> out = new java.util.ArrayList<JSONObject[]>();
        for (JSONObject inv : items(user, "investments")) {
            JSONObject p = product(String.valueOf(inv.get("borrowId")));
            int classId = p == null ? -1 : p.getInt("classId");
            if (p != null && (classId == 4 || classId == 6 ? classId : 0) == kind) {
                out.add(new JSONObject[]{inv, p});
            }
        }
        return out;
    }

    private JSONObject holding(JSONObject user, int kind, String investId) throws JSONException {
        for (JSONObject[] h : holdings(user, kind)) {
            if (String.valueOf(h[0].getLong("investId")).equals(investId)) {
                return h[0];
            }
        }
        return null;
    }

    /** Interest of amount at a yearly rate (percent) over days, to the fen. */
    private static double interest(double amount, double rate, double days) {
        return Math.round(amount * rate / 100 * Math.max(days, 0) / 365 * 100) / 100.0;
    }

    private static String date(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(time));
    }

    /** The keys of the fixed-term and current rows (InvestedProjectModel). */
    private static JSONObject recordRow(JSONObject inv, JSONObject p) throws JSONException {
        JSONObject row = new JSONObject().put("investId", inv.getLong("investId")).put("amount", inv.getDouble("amount"))
                .put("voucher", inv.optDouble("voucher", 0)).put("createTime", inv.getLong("time"));
        for (String key : new String[]{"borrowId", "caption", "apr", "termId", "termInfo", "termName", "duration"}) {
            row.put(key, p.get(key));
        }
        for (String key : new String[]{"amountPaid", "feeInvest", "feePaid", "interest", "interestPaid", "reward",
                "rewardPaid", "interestTemp", "nstatus", "statusPeriod", "termPaid", "termTotal", "endTime",
                "termBeginTime", "redeemBeginTime", "redeemEndTime"}) {
            row.put(key, 0);
        }
        return row;
    }

    private static JSONObject rows(JSONArray rows) throws JSONException {
        return ok(new JSONObject().put("total", rows.length()).put("rows", rows));
    }

    /** 定期: nstatus 2 投资中 (while the product raises), 4 还款中, 5 已还款. */
    private JSONObject listMyInvest(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONArray rows = new JSONArray();
        for (JSONObject[] h : holdings(user, 0)) {
            JSONObject inv = h[0], p = h[1];
            int productStatus = p.getInt("nstatus");
            int status = inv.optInt("status", productStatus == 4 || productStatus == 5 ? productStatus : 2);
            if (!String.valueOf(status).equals(form.get("nstatus"))) {
                continue;
            }
            double amount = inv.getDouble("amount"), interest = interest(amount, p.getDouble("apr"), p.getInt("days"));
            int termTotal = "月".equals(p.optString("termName")) ? p.getInt("duration") : 1;
            int termPaid = status == 5 ? termTotal : inv.optInt("termPaid", 0);
            rows.put(recordRow(inv, p).put("nstatus", status).put("interest", interest)
                    .put("interestPaid", Math.round(interest * termPaid / termTotal * 100) / 100.0)
                    .put("amountPaid", status == 5 ? amount : 0).put("termPaid", termPaid).put("termTotal", termTotal)
                    .put("termBeginTime", inv.getLong("time"))
                    .put("endTime", inv.getLong("time") + p.getInt("days") * DAY));
        }
        return rows(rows);
    }

    /** A current holding earns from the day after it was bought. */
    private static long termBegin(JSONObject inv) throws JSONException {
        return (inv.getLong("time") / DAY + 1) * DAY;
    }

    /** 活期: statusPeriod 1 申购中, 5 持有中, 10 赎回中 (until the money arrives), 15 已赎回. */
    private static int periodStatus(JSONObject user, JSONObject inv, long now) throws JSONException {
        long redeem = inv.optLong("redeemTime");
        if (redeem > 0) {
            return now >= redeem + user.optInt("redeemDate") * DAY ? 15 : 10;
        }
        return now < termBegin(inv) ? 1 : 5;
    }

    private JSONObject listMyPeriodInvest(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        long now = System.currentTimeMillis();
        JSONArray rows = new JSONArray();
        for (JSONObject[] h : holdings(user, 4)) {
            JSONObject inv = h[0], p = h[1];
            int status = periodStatus(user, inv, now);
            if (!String.valueOf(status).equals(form.get("statusPeriod"))) {
                continue;
            }
            long redeem = inv.optLong("redeemTime");
            long end = redeem > 0 ? redeem : now;
            rows.put(recordRow(inv, p).put("nstatus", 2).put("statusPeriod", status).put("termBeginTime", termBegin(inv))
                    .put("interestTemp", interest(inv.getDouble("amount"), p.getDouble("apr"), (end - termBegin(inv)) / DAY))
                    .put("redeemBeginTime", redeem)
                    .put("redeemEndTime", redeem > 0 ? redeem + user.optInt("redeemDate") * DAY : 0));
        }
        return rows(rows);
    }

    /** Redeems a current holding (持有中 only): it is 赎回中 until the money arrives. */
    private JSONObject saveRansom(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        String payError = checkPayPassword(user, form.get("payPassword"));
        if (payError != null) {
            return fail(1, payError);
        }
        JSONObject inv = holding(user, 4, form.get("investId"));
        long now = System.currentTimeMillis();
        if (inv == null || periodStatus(user, inv, now) != 5) {
            return fail(1, "该投资当前不能赎回");
        }
        inv.put("redeemTime", now);
        return ok(new JSONObject().put("message", "赎回申请成功，预计" + date(now + user.optInt("redeemDate") * DAY) + "到账"));
    }

    /** Month-up repayment days fall every 30 days from the investment; the first after time t. */
    private static long repaymentAfter(JSONObject inv, long t) throws JSONException {
        long invested = inv.getLong("time");
        return invested + (Math.max(0, (t - invested) / (30 * DAY)) + 1) * 30 * DAY;
    }

    /** The repayment day a month-up redemption applied for pays out: the next one whose 7 review days have not begun. */
    private static long redeemDay(JSONObject inv) throws JSONException {
        long apply = inv.getLong("applyTime"), day = repaymentAfter(inv, apply);
        return day - 7 * DAY <= apply ? day + 30 * DAY : day;
    }

    /** 0 held, 1 redemption applied for (can be cancelled), 3 under review (the 7 days before it pays), 2 redeemed. */
    private static int monthUpState(JSONObject inv, long now) throws JSONException {
        if (!inv.has("applyTime")) {
            return 0;
        }
        long day = redeemDay(inv);
        return now >= day ? 2 : now >= day - 7 * DAY ? 3 : 1;
    }

    /** 月跃升: nstatus 0 持有中 (with the applied-for ones), 1 赎回中, 2 已赎回. */
    private JSONObject listMyMonthUpInvest(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        long now = System.currentTimeMillis();
        JSONArray rows = new JSONArray();
        for (JSONObject[] h : holdings(user, 6)) {
            JSONObject inv = h[0], p = h[1];
            int state = monthUpState(inv, now);
            if (!String.valueOf(state == 1 ? 0 : state == 3 ? 1 : state).equals(form.get("nstatus"))) {
                continue;
            }
            long invested = inv.getLong("time"), end = state == 2 ? redeemDay(inv) : now;
            int periods = (int) ((end - invested) / (30 * DAY)) + 1;
            double mpr = p.getDouble("apr") + p.getDouble("addApr") * (Math.min(periods, 12) - 1);
            java.util.Calendar invest = java.util.Calendar.getInstance();
            invest.setTimeInMillis(invested);
            rows.put(new JSONObject().put("investId", inv.getLong("investId")).put("borrowId", p.get("borrowId"))
                    .put("userId", user.get("userId")).put("amount", inv.getDouble("amount"))
                    .put("voucher", inv.optDouble("voucher", 0)).put("reward", 0).put("nstatus", state == 1 ? 1 : state == 0 ? 0 : 2)
                    .put("beginMpr", p.get("apr")).put("addMpr", p.get("addApr")).put("mpr", mpr).put("periods", periods)
                    .put("interest", interest(inv.getDouble("amount"), mpr, (end - invested) / DAY))
                    .put("monthDay", invest.get(java.util.Calendar.DAY_OF_MONTH)).put("investTime", invested)
                    .put("repaymentNextDay", state == 0 ? repaymentAfter(inv, now) : redeemDay(inv))
                    .put("applyReemDate", inv.optLong("applyTime")).put("redeemEndtime", state == 0 ? 0 : redeemDay(inv))
                    .put("description", p.get("caption")).put("cardNum", ""));
        }
        return rows(rows);
    }

    /** nstatus 1 applies for a month-up redemption (pay password), 0 cancels one not yet under review. */
    private JSONObject setMonthUpInvestStatus(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        JSONObject inv = holding(user, 6, form.get("investId"));
        if (inv == null) {
            return fail(1, "未找到该投资记录");
        }
        int state = monthUpState(inv, System.currentTimeMillis());
        if ("1".equals(form.get("nstatus"))) {
            String payError = checkPayPassword(user, form.get("payPassword"));
            if (payError != null) {
                return fail(1, payError);
            }
            if (state != 0) {
                return fail(1, "该投资已申请赎回");
            }
            inv.put("applyTime", System.currentTimeMillis());
            return ok(new JSONObject().put("message", "赎回申请成功，将于" + date(redeemDay(inv)) + "到账"));
        }
        if (state != 1) {
            return fail(1, state == 0 ? "该投资未申请赎回" : "赎回已在审核中，不能取消");
        }
        inv.remove("applyTime");
        return ok(new JSONObject().put("message", "已取消赎回"));
    }

    /** Test support: a copy of the seed's investor (13700007777, with records of every kind),
     *  as mobile, signed in with token "token-" + mobile. */
    public synchronized String addInvestor(String mobile) throws IOException, JSONException {
        JSONArray seedUsers = loadSeed().getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            if ("13700007777".equals(u.getString("mobile"))) {
                u.put("userId", 10001 + db.getJSONArray("users").length()).put("mobile", mobile).put("token", "token-" + mobile);
                db.getJSONArray("users").put(u);
                return u.getString("token");
            }
        }
        throw new IllegalStateException("no investor in the seed");
    }

    // ---- SMS stand-in --------------------------------------------------------------------------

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

    // ---- coupons and messages ------------------------------------------------------------------
    // Per account: "messages" [{messageId, subject, content, sendTime, isRead}], what the account
    // is told about what it did (addMessage), and "readNotices" [messageId], which of the notices
    // (db "notices", the same for everyone) it has read. messageType 0 is its own, 1 the notices.

    private long lastMessageId = 1000;

    /** Tells the account about something it did: a new unread message of its own. */
    private void addMessage(JSONObject user, String subject, String content) throws JSONException {
        list(user, "messages").put(new JSONObject().put("messageId", ++lastMessageId).put("subject", subject)
                .put("content", content).put("sendTime", System.currentTimeMillis()).put("isRead", 0));
    }

    /** addMessage for the account with this mobile (for tests that need a long message list). */
    public synchronized void addMessage(String mobile, String subject, String content) throws JSONException {
        addMessage(userByMobile(mobile), subject, content);
    }

    /** A new notice for everyone (for tests that need more than a page of notices). */
    public synchronized void addNotice(String subject, String content) throws JSONException {
        list(db, "notices").put(new JSONObject().put("messageId", ++lastMessageId).put("subject", subject)
                .put("content", content).put("sendTime", System.currentTimeMillis()));
    }

    /** The account's messages of a type as the app's rows, newest first. */
    private java.util.List<JSONObject> messages(JSONObject user, String type) throws JSONException {
        boolean notice = "1".equals(type);
        java.util.List<JSONObject> all = items(notice ? db : user, notice ? "notices" : "messages");
        JSONArray read = list(user, "readNotices");
        java.util.List<JSONObject> rows = new java.util.ArrayList<JSONObject>();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject m = new JSONObject(all.get(i).toString()).put("msgType", notice ? 1 : 0)
                    .put("senderId", 0).put("senderName", "猫小贷").put("receiverId", user.get("userId"))
                    .put("receiverName", user.get("mobile"));
            if (notice) {
                m.put("isRead", 0);
                for (int j = 0; j < read.length(); j++) {
                    m.put("isRead", read.getLong(j) == m.getLong("messageId") ? 1 : m.getInt("isRead"));
                }
            }
            rows.add(m);
        }
        return rows;
    }

    private static int unread(java.util.List<JSONObject> rows) throws JSONException {
        int n = 0;
        for (JSONObject m : rows) {
            n += m.getInt("isRead") == 0 ? 1 : 0;
        }
        return n;
    }

    /** Marks the account's message (or notice) read; false if it has no such message. */
    private boolean markRead(JSONObject user, String type, long messageId) throws JSONException {
        for (JSONObject m : items("1".equals(type) ? db : user, "1".equals(type) ? "notices" : "messages")) {
            if (m.getLong("messageId") == messageId) {
                if ("1".equals(type)) {
                    list(user, "readNotices").put(messageId);
                } else {
                    m.put("isRead", 1);
                }
                return true;
            }
        }
        return false;
    }

    private JSONObject userListMyMessage(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        java.util.List<JSONObject> rows = messages(user, form.get("messageType"));
        return ok(pageOf(rows, form).put("noRead", unread(rows)));
    }

    private JSONObject userSetMessageStatus(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        String type = form.get("messageType");
        if (!markRead(user, type, Long.parseLong(form.get("messageId")))) {
            return fail(1, "该消息不存在");
        }
        return ok(new JSONObject().put("total", unread(messages(user, type))));
    }

    private JSONObject userSetAllMessageStatus(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        for (JSONObject m : messages(user, form.get("messageType"))) {
            if (m.getInt("isRead") == 0) {
                markRead(user, form.get("messageType"), m.getLong("messageId"));
            }
        }
        return ok(new JSONObject().put("message", "已全部标为已读"));
    }

    private JSONObject userGetIstReadMessage(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        return ok(new JSONObject().put("total", unread(messages(user, "0")) + unread(messages(user, "1"))));
    }

    /** The account's red packets of a status ("" all), as stored; past endTime is expired. */
    private JSONObject userListMyCards(Map<String, String> form) throws JSONException {
        JSONObject user = loggedIn(form);
        java.util.List<JSONObject> cards = new java.util.ArrayList<JSONObject>();
        for (JSONObject card : items(user, "redPackets")) {
            if (card.getInt("nstatus") == 1 && card.getLong("endTime") < System.currentTimeMillis()) {
                card.put("nstatus", 5);
            }
            if (form.get("nstatus").isEmpty() || form.get("nstatus").equals(String.valueOf(card.get("nstatus")))) {
                cards.add(new JSONObject(card.toString()));
            }
        }
        return ok(pageOf(cards, form));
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
