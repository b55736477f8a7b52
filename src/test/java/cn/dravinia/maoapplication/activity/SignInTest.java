/*
 * Tests login, keeping the login across an app restart, registration with its SMS code and
 * phone-state permission, the agreement page, and password recovery. Before each test the user is
 * logged out, and the telephony shadow reports a fixed IMEI. Screens are built directly or from
 * the intent the previous screen started. Clicks idle the main looper so local refusals can be
 * checked at once. Server answers are awaited through outcome, which returns the sheet's message,
 * or null when the screen closed on success.
 */
package cn.dravinia.maoapplication.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import server.ReplacementServer;
import server.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * SEED is the seeded account's mobile. IMEI is both reported by the telephony shadow and
     * passed to direct server calls.
     */
    private static final String SEED = "13800000000";
    private static final String IMEI = "860000000000001";
    private final ReplacementServer server = TestServer.get();

    @Before
    public void loggedOutOnAPhoneWithAnImei() {
        // LoginHelper is a singleton, so without this a login from an earlier test would carry
        // over.
        LoginHelper.getInstance().doLoginOut();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(IMEI);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen that the given one has just opened. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the started intent off the queue, checks its target, then builds that screen from
        // it so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work posted by the click, such as showing a sheet, before the caller inspects the
        // screen.
        shadowOf(getMainLooper()).idle();
    }

    /** The message of the sheet on screen; null if none (or only a progress sheet) shows. */
    private static String sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String text = ((TextView) dialog.findViewById(R.id.tv_sheet_message)).getText().toString();
        // A progress sheet has an empty message, so it counts as no sheet.
        return text.isEmpty() ? null : text;
    }

    /** Waits for the request to end: returns the message shown, or null if the screen closed. */
    private static String outcome(final Activity activity) {
        Wait.until(() -> activity.isFinishing() || sheet() != null);
        // Closing wins: if the screen is finishing, null is returned even when a sheet is also
        // showing.
        return activity.isFinishing() ? null : sheet();
    }

    private static String logIn(String user, String password) {
        // A fresh LoginActivity per call, so earlier input or sheets do not interfere.
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_login_user_key, user);
        type(login, R.id.et_login_user_password, password);
        click(login, R.id.btn_login_button);
        return outcome(login);
    }

    @Test
    public void theSeedAccountLogsInAndBadInputIsRefused() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Empty input is refused locally, user name first and password next, with no wait.
        click(login, R.id.btn_login_button);
        assertEquals("用户名不能为空", sheet());
        type(login, R.id.et_login_user_key, SEED);
        click(login, R.id.btn_login_button);
        assertEquals("密码不能为空", sheet());

        assertEquals("用户名或密码错误", logIn(SEED, "654321"));
        // A right password closes the login screen and sets the current user.
        assertNull(logIn(SEED, "123456"));
        assertEquals(SEED, LoginHelper.getInstance().getCurrentUser().mMobileNum);
    }

    @Test
    public void aLoginIsKeptWhenTheAppStartsAgain() throws Exception {
        assertNull(logIn(SEED, "123456"));
        String token = LoginHelper.getInstance().getCurrentUser().mToken;

        // Clearing the user and running Application.onCreate again simulates a restart. The token
        // can then only come from stored state.
        LoginHelper.getInstance().setCurrentUser(null);
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals(token, LoginHelper.getInstance().getCurrentUser().mToken);
        assertEquals(SEED, OnlineDataHelper.getUserInfo(token).mMobileNum);
        // With a restored login, LoginActivity closes as soon as it starts.
        assertTrue(start(LoginActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void aNewMobileRegistersAndIsLoggedIn() throws Exception {
        final String mobile = "13903000001";
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.tv_login_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.et_reg_phone, mobile);
        click(register, R.id.btn_reg_get_code);
        // The app asks to read the phone state; the user allows it.
        assertEquals(100, shadowOf(register).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        register.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // smsCodeSent stays null until the server has sent the code, and the same second argument
        // reads it back.
        Wait.until(() -> server.smsCodeSent(mobile, "1") != null);

        type(register, R.id.et_reg_code, server.smsCodeSent(mobile, "1"));
        type(register, R.id.et_reg_pwd, "abc123");
        click(register, R.id.btn_reg_toreg);

        // A successful registration closes the screen and logs the new user in. The server record
        // then holds the voucher and the first experience money.
        assertNull(outcome(register));
        assertEquals(mobile, LoginHelper.getInstance().getCurrentUser().mMobileNum);
        JSONObject user = new JSONObject(server.userRecord(mobile));
        assertEquals(20, user.getInt("voucher"));
        assertEquals(8888, user.getJSONArray("experiences").getJSONObject(0).getInt("amount"));
    }

    @Test
    public void registrationRefusesAShortPasswordAKnownMobileAndAWrongCode() {
        // Granting up front lets registering go ahead without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.et_reg_phone, SEED);
        type(register, R.id.et_reg_pwd, "12345");
        click(register, R.id.btn_reg_toreg);
        // A five-character password is refused locally, before any request.
        assertEquals("为保障您的账户安全，密码至少6位", sheet());

        type(register, R.id.et_reg_pwd, "123456");
        click(register, R.id.btn_reg_toreg);
        // A six-character password passes locally; the server then refuses the known mobile.
        assertEquals("该用户已注册，请直接登录", outcome(register));

        type(register, R.id.et_reg_phone, "13903000003");
        // An unsent code "0" on a new mobile gets the server's code refusal.
        type(register, R.id.et_reg_code, "0");
        click(register, R.id.btn_reg_toreg);
        assertEquals("验证码错误", outcome(register));
    }

    @Test
    public void aDeniedPhoneStateClosesTheRegisteringSheet() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.et_reg_phone, "13903000004");
        type(register, R.id.et_reg_pwd, "123456");
        // Without the permission, registering shows a progress sheet and requests the permission
        // with code 200.
        click(register, R.id.btn_reg_toreg);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(200, shadowOf(register).getLastRequestedPermission().requestCode);
        register.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Denial must close the progress sheet and show the parameter error.
        assertFalse(progress.isShowing());
        assertEquals("参数错误", sheet());
    }

    @Test
    public void theAgreementLinkOpensItsPage() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        click(register, R.id.tv_reg_protocol);
        BrowserActivity page = next(register, BrowserActivity.class);

        WebView web = (WebView) page.findViewById(R.id.wv_browser);
        assertEquals(WebConfig.SERVICE_PROTOCOL_URL, shadowOf(web).getLastLoadedUrl());
        // Also fetches the agreement URL over HTTP, checking that the link the browser loads is
        // actually served.
        HttpURLConnection served = (HttpURLConnection) new URL(WebConfig.SERVICE_PROTOCOL_URL).openConnection();
        assertEquals(200, served.getResponseCode());
    }

    @Test
    public void aForgottenPasswordIsReplaced() throws Exception {
        final String mobile = "13903000002";
        // Sets up the account directly through OnlineDataHelper, with a password the recovery will
        // replace.
        OnlineDataHelper.getRegSmsCode(mobile, IMEI);
        OnlineDataHelper.getUserRegister(mobile, "oldpass", server.smsCodeSent(mobile, "1"), IMEI, "");

        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.tv_login_forget_password);
        final ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_forget_pwd_phone, mobile);
        click(forget, R.id.btn_forget_pwd_get_code);
        Wait.until(() -> server.smsCodeSent(mobile, "3") != null);
        type(forget, R.id.et_forget_pwd_code, server.smsCodeSent(mobile, "3"));
        // 下一步 goes on once the app has heard the code is sent; a click before that gets a sheet.
        Wait.until(() -> {
            forget.findViewById(R.id.btn_forget_pwd_next).performClick();
            if (shadowOf(forget).peekNextStartedActivity() != null) {
                return true;
            }
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });

        FindPasswordActivity find = next(forget, FindPasswordActivity.class);
        type(find, R.id.et_find_pwd_new, "newpass");
        type(find, R.id.et_find_pwd_confirm, "newpass");
        click(find, R.id.btn_find_pwd_submit);
        assertEquals("密码修改成功,请重新登录", outcome(find));
        // The success sheet's confirm button closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sheet_positive).performClick();
        assertTrue(find.isFinishing());

        // The old password no longer works; the new one logs in.
        assertEquals("用户名或密码错误", logIn(mobile, "oldpass"));
        assertNull(logIn(mobile, "newpass"));
    }

    @Test
    public void recoveryRefusesAWrongCodeAShortPasswordAndDifferingPasswords() {
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, new Intent());
        type(forget, R.id.et_forget_pwd_phone, SEED);
        type(forget, R.id.et_forget_pwd_code, "0");
        click(forget, R.id.btn_forget_pwd_next);
        // A wrong code on this screen is refused without waiting on the server.
        assertEquals("验证码输入错误", sheet());

        // Starts the new-password screen directly with phone and code extras, skipping the code
        // step.
        FindPasswordActivity find = start(FindPasswordActivity.class,
                new Intent().putExtra("phone", SEED).putExtra("smsCode", "0"));
        type(find, R.id.et_find_pwd_new, "12345");
        type(find, R.id.et_find_pwd_confirm, "12345");
        click(find, R.id.btn_find_pwd_submit);
        assertEquals("为保障您的账户安全，密码至少6位", sheet());
        type(find, R.id.et_find_pwd_new, "123456");
        type(find, R.id.et_find_pwd_confirm, "654321");
        click(find, R.id.btn_find_pwd_submit);
        assertEquals("两次密码不一致", sheet());
        // The server checks the code.
        type(find, R.id.et_find_pwd_confirm, "123456");
        click(find, R.id.btn_find_pwd_submit);
        Wait.until(() -> "验证码错误".equals(sheet()));
    }
}
