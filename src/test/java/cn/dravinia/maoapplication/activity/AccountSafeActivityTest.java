/*
 * Drives the account-security screens under Robolectric against the one shared replacement server.
 * Each test seeds an account on that server and logs in as it. It then builds the first activity,
 * and builds each following one from the intent the previous one started, as next() does. Clicks
 * and typing go straight to views, and server answers arrive on background workers, so Wait runs
 * the main looper until a sheet, a page or a finish appears. Outcomes are read back from the
 * server's stored account. Some tests point the API at a local server that answers HTML, and
 * @After points it back.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.model.User;
import server.ReplacementServer;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account security, real name, pay password and bank card, each reached from the account screen
 * (or the bind-card tip) as a user does.
 */
@RunWith(AppTestRunner.class)
public class AccountSafeActivityTest {

    /**
     * TestServer.get() returns the one server that AppTestRunner started, shared by every test, so
     * each test adds its account under its own phone number.
     */
    private final ReplacementServer server = TestServer.get();
    /** A local server that answers every request with an HTML page, counting them. */
    private HttpServer html;
    /**
     * JUnit builds a new instance of this class for each test, so this count and html start afresh
     * in every test.
     */
    private final AtomicInteger htmlRequests = new AtomicInteger();

    /** Points the app's API at the HTML server, or back at the replacement server. */
    private void apiAnswersHtml(boolean on) throws Exception {
        if (on && html == null) {
            // Port 0 lets the system pick a free loopback port; the port actually chosen is read
            // back below through getAddress().
            html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            html.createContext("/", ex -> {
                htmlRequests.incrementAndGet();
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
                // Status 200 with an HTML body: the request succeeds at the HTTP level, and what
                // the app receives is a body that is not JSON.
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            html.start();
        }
        // With on false the ternary never reads html, so this also works when no HTML server was
        // made; with on true, the block above has made sure html exists.
        MainActivityTest.apiAt(on ? "http://127.0.0.1:" + html.getAddress().getPort() : WebConfig.IMAGE_URL_PRE);
    }

    @After
    public void apiBackOnTheServer() throws Exception {
        // The API is pointed back before the HTML server stops, so a test that ends with it on, as
        // aBindAnsweredWithHtmlIsTold leaves it, does not pass it on to the next test.
        apiAnswersHtml(false);
        if (html != null) {
            // stop(0) closes the server at once, without waiting for exchanges still in progress.
            html.stop(0);
        }
    }

    /** Logs in as the account that holds the token, the way a login leaves LoginHelper. */
    private User login(String token) throws JSONException {
        User user = new User();
        // The server's stored account goes under "user" with the token beside it, and doParseData
        // reads that object into the User the app then holds.
        user.doParseData(new JSONObject().put("token", token).put("user", new JSONObject(server.account(token))));
        LoginHelper.getInstance().setCurrentUser(user);
        return user;
    }

    private ActivityController<AccountSafeActivity> accountSafe(String token) throws JSONException {
        login(token);
        // setup() takes the activity through create, start and resume, so its rows already reflect
        // the logged-in account.
        return Robolectric.buildActivity(AccountSafeActivity.class,
                new Intent().putExtra("back_name", "示例金融")).setup();
    }

    /** Starts the screen that from has just started, after checking it is the expected one. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so the next call sees the one
        // after it; if the click started nothing, it is null and getComponent fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The new activity is built from the very intent that was started, so its extras reach it
        // as they would on a device.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The message of the latest dialog shown in this test; "" stands for none, so callers can
        // compare strings without a null check.
        return d == null ? "" : ((TextView) d.findViewById(R.id.tv_sheet_message)).getText().toString();
    }

    private static void waitForSheet(final String message) {
        // Runs the main looper until the latest sheet carries exactly this message; Wait.until
        // fails the test after ten seconds.
        Wait.until(() -> message.equals(sheet()));
    }

    private static void waitForFinish(final Activity a) {
        // Done once the activity has called finish(), after which the result it set can be read
        // from its shadow.
        Wait.until(a::isFinishing);
    }

    private String field(String token, String key) throws JSONException {
        // Reads the account as the server holds it now, not as the app's cached User has it.
        return new JSONObject(server.account(token)).getString(key);
    }

    @Test
    public void realNameIsVerified() throws Exception {
        // The false account starts unverified, as the first assertion checks.
        String token = server.addAccount("13955550001", false);
        ActivityController<AccountSafeActivity> safe = accountSafe(token);
        assertEquals("未认证", text(safe.get(), R.id.tv_safe_realname));
        click(safe.get(), R.id.ll_safe_realname);
        RealNameActivity realName = next(safe.get(), RealNameActivity.class);

        type(realName, R.id.et_rn_name, "李四");
        // Fourteen characters is not a full ID number, and the screen refuses it at once, so the
        // sheet is read without waiting.
        type(realName, R.id.et_rn_id, "11010119900307");
        click(realName, R.id.btn_rn_submit);
        assertEquals("请输入正确的身份证号码", sheet());

        // Eighteen characters ending in X passes the screen's check and goes to the server, hence
        // the wait for finish.
        type(realName, R.id.et_rn_id, "11010119900307777X");
        click(realName, R.id.btn_rn_submit);
        waitForFinish(realName);
        // 100 is the success result code these screens set in every test here.
        assertEquals(100, shadowOf(realName).getResultCode());
        assertEquals("1", field(token, "statusRealname"));
        assertEquals("李四", field(token, "realName"));
        assertEquals("11010119900307777X", field(token, "idcardNum"));

        // Back on the account screen the row shows the verified name and opens nothing more.
        safe.pause().resume();
        // The row masks the name to one star plus its last character: "李四" becomes "*四".
        assertEquals("*四", text(safe.get(), R.id.tv_safe_realname));
        click(safe.get(), R.id.ll_safe_realname);
        // A verified row starts nothing, so the queue of started activities stays empty.
        assertNull(shadowOf(safe.get()).getNextStartedActivity());
    }

    @Test
    public void aRealNameWithBracketsIsShownMasked() throws Exception {
        String token = server.addAccount("13955550011", false);
        login(token);
        // Verifies the name directly through OnlineDataHelper, without the form, before the screen
        // is built.
        OnlineDataHelper.getRealNameCheck("李四(先生)", "11010119900307777X");
        // Brackets are kept: "李四(先生)" still shows one star plus its last character, "*)".
        assertEquals("*)", text(accountSafe(token).get(), R.id.tv_safe_realname));
    }

    @Test
    public void aCardIsBoundThroughTheGuide() throws Exception {
        String token = server.addAccount("13955550002", false);
        AccountSafeActivity safe = accountSafe(token).get();
        assertEquals("未绑定", text(safe, R.id.tv_safe_bank_card));
        click(safe, R.id.ll_safe_bank_card);
        // With no card, the row leads to the tip screen rather than to the card list that
        // openReplaceCard reaches.
        BindBankCardTipActivity tip = next(safe, BindBankCardTipActivity.class);
        click(tip, R.id.btn_bind_tip);
        // peek leaves the intent queued for next() and keeps it, with its request code, so the
        // guide's result can be handed back to the tip below.
        Intent guideIntent = shadowOf(tip).peekNextStartedActivityForResult().intent;
        final NoviceGuideActivity guide = next(tip, NoviceGuideActivity.class);
        final ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);

        type(guide, R.id.et_rn_name, "王五");
        type(guide, R.id.et_rn_id, "110101198805051234");
        click(guide, R.id.btn_rn_submit);
        // A successful real-name step turns the pager to page 1, the bind page, which shows the
        // holder's name masked.
        Wait.until(() -> pager.getCurrentItem() == 1);
        assertEquals("*五", text(guide, R.id.tv_bbc_card_hoster));

        // The number is typed with spaces and stored without them, as checked below; the bank name
        // is filled in from the typed number.
        type(guide, R.id.et_bbc_card_num, "6222 0200 1234 5678");
        Wait.until(() -> "中国工商银行".equals(text(guide, R.id.tv_bbc_bank_name)));
        click(guide, R.id.btn_bbc_bind);
        // Binding turns the pager to page 2, the pay-password page.
        Wait.until(() -> pager.getCurrentItem() == 2);

        type(guide, R.id.dealPassword, "246810");
        type(guide, R.id.subdealPassword, "246810");
        click(guide, R.id.btn_submit);
        waitForFinish(guide);
        assertEquals(100, shadowOf(guide).getResultCode());
        // Activities built separately pass no results to each other, so the guide's 100 is handed
        // to the tip by hand, and the tip then finishes with 100 too.
        shadowOf(tip).receiveResult(guideIntent, 100, null);
        assertTrue(tip.isFinishing());
        assertEquals(100, shadowOf(tip).getResultCode());

        JSONObject account = new JSONObject(server.account(token));
        assertEquals("6222020012345678", account.getString("bankNum"));
        assertEquals("中国工商银行", account.getString("bankName"));
        // Only the length of the bind time is checked, not its value.
        assertEquals(19, account.getString("bindBankTime").length());
        assertEquals("246810", account.getString("passwordPay"));
        // havePasswordPay is read as a number, where the other fields are read as strings.
        assertEquals(1, account.getInt("havePasswordPay"));
    }

    @Test
    public void payPasswordIsSetThenChangedWithTheOldOne() throws Exception {
        String token = server.addAccount("13955550003", false);
        ActivityController<AccountSafeActivity> safe = accountSafe(token);
        assertEquals("未设置", text(safe.get(), R.id.tv_safe_pay_pwd));
        click(safe.get(), R.id.ll_safe_pay_pwd);
        // With no pay password yet, the row leads to the set screen.
        SetPayPasswordActivity set = next(safe.get(), SetPayPasswordActivity.class);
        type(set, R.id.dealPassword, "112233");
        type(set, R.id.subdealPassword, "112234");
        click(set, R.id.btn_submit);
        // Differing entries are refused on the screen at once, so the sheet is read without
        // waiting.
        assertEquals("两次密码不一致", sheet());
        type(set, R.id.subdealPassword, "112233");
        click(set, R.id.btn_submit);
        waitForFinish(set);
        assertEquals("112233", field(token, "passwordPay"));
        assertEquals("1", field(token, "statusPassword"));

        safe.pause().resume();
        // Pausing and resuming reruns the refresh, after which the row offers to change the
        // password instead of setting it.
        assertEquals("修改", text(safe.get(), R.id.tv_safe_pay_pwd));
        click(safe.get(), R.id.ll_safe_pay_pwd);
        ChangePasswordActivity change = next(safe.get(), ChangePasswordActivity.class);
        // type 0 marks the pay password; loginPasswordIsChanged sees 1 for the login password.
        assertEquals(0, change.getIntent().getIntExtra("type", -1));
        type(change, R.id.et_cgpwd_old_pwd, "000000");
        type(change, R.id.et_cgpwd_new_pwd, "445566");
        type(change, R.id.et_cgpwd_confirm_pwd, "445566");
        click(change, R.id.btn_cgpwd_submit);
        // The server refuses the wrong old password, so the sheet is awaited, and the stored
        // password stays unchanged.
        waitForSheet("原支付密码错误");
        assertEquals("112233", field(token, "passwordPay"));

        type(change, R.id.et_cgpwd_old_pwd, "112233");
        click(change, R.id.btn_cgpwd_submit);
        waitForFinish(change);
        // 0x64 is 100, the same success code the other screens return.
        assertEquals(0x64, shadowOf(change).getResultCode());
        assertEquals("445566", field(token, "passwordPay"));
    }

    /** The pay password is recovered from the card screen's "forgot" link. */
    @Test
    public void payPasswordIsRecoveredWithTheSmsCode() throws Exception {
        // true seeds the account with a bound card, which the card list needs for its first row.
        String token = server.addAccount("13955550004", true);
        AccountSafeActivity safe = accountSafe(token).get();

        // A screen left while its submit runs shows nothing when the answer comes.
        final ActivityController<FindPayPasswordActivity> left = Robolectric.buildActivity(FindPayPasswordActivity.class).setup();
        // This screen is built directly and is left before the server answers.
        click(left.get(), R.id.btn_get_code);
        Wait.until(() -> codeSent(left.get()));
        // The code may be wrong here: the check is only that no sheet appears once the screen is
        // gone.
        type(left.get(), R.id.smscode, "0");
        type(left.get(), R.id.passwordOne, "778899");
        type(left.get(), R.id.passwordTwo, "778899");
        click(left.get(), R.id.btn_submit);
        // The screen is destroyed while the submit is in flight; Wait.settle then runs the looper
        // for a second so the answer is delivered.
        left.destroy();
        Wait.settle();
        // "" means no dialog at all has been shown in this test, not even for the screen left
        // above.
        assertEquals("", sheet());

        ReplaceBankCardActivity replace = openReplaceCard(safe);
        click(replace, R.id.tv_rbc_forget);
        final FindPayPasswordActivity find = next(replace, FindPayPasswordActivity.class);
        // 13955550004 shows its first three and last four digits, giving "139 **** 0004".
        assertEquals("139 **** 0004", text(find, R.id.phoneNum));

        click(find, R.id.btn_get_code);
        Wait.until(() -> codeSent(find));
        // The replacement server reports the code it sent to this number, so the test can type it.
        String code = server.smsCodeSent("13955550004", "6");
        // The right code with a digit added, so the server refuses it.
        type(find, R.id.smscode, code + "9");
        type(find, R.id.passwordOne, "778899");
        type(find, R.id.passwordTwo, "778800");
        click(find, R.id.btn_submit);
        // The mismatch is caught on the screen before the code is checked, with no wait.
        assertEquals("两次密码输入不一致", sheet());
        type(find, R.id.passwordTwo, "778899");
        click(find, R.id.btn_submit);
        waitForSheet("验证码错误");

        type(find, R.id.smscode, code);
        click(find, R.id.btn_submit);
        waitForFinish(find);
        assertEquals(100, shadowOf(find).getResultCode());
        assertEquals("778899", field(token, "passwordPay"));
    }

    /** True once the screen has heard that the SMS code is sent. */
    private static boolean codeSent(FindPayPasswordActivity a) {
        // The screen keeps the send-code answer in its private field "object"; if that field is
        // renamed, this lookup throws an AssertionError rather than returning false.
        try {
            Field f = FindPayPasswordActivity.class.getDeclaredField("object");
            f.setAccessible(true);
            SmsCodeModel sms = (SmsCodeModel) f.get(a);
            // Null until the answer arrives, so Wait.until keeps polling.
            return sms != null && sms.isAvailable();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private ReplaceBankCardActivity openReplaceCard(AccountSafeActivity safe) {
        click(safe, R.id.ll_safe_bank_card);
        MyBankCardActivity cards = next(safe, MyBankCardActivity.class);
        ListView list = (ListView) cards.findViewById(R.id.listview);
        // Builds the first row straight from the adapter, so the row's views and its replace
        // button exist without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        // The seeded card 6222020000000001 shows only its last four digits, 0001.
        assertEquals(" **** **** **** 0001", ((TextView) row.findViewById(R.id.cardNum)).getText().toString());
        row.findViewById(R.id.btn_replace_bank_card).performClick();
        ReplaceBankCardActivity replace = next(cards, ReplaceBankCardActivity.class);
        // Lets work that the replace screen posted during setup run before the caller types into
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return replace;
    }

    @Test
    public void loginPasswordIsChanged() throws Exception {
        String token = server.addAccount("13955550005", false);
        AccountSafeActivity safe = accountSafe(token).get();
        click(safe, R.id.ll_safe_login_pwd);
        ChangePasswordActivity change = next(safe, ChangePasswordActivity.class);
        assertEquals(1, change.getIntent().getIntExtra("type", -1));
        // "abc12" has five characters and is refused on the screen, before the server sees the old
        // password.
        type(change, R.id.et_cgpwd_old_pwd, "123456");
        type(change, R.id.et_cgpwd_new_pwd, "abc12");
        type(change, R.id.et_cgpwd_confirm_pwd, "abc12");
        click(change, R.id.btn_cgpwd_submit);
        assertEquals("为保障您的账户安全，密码至少6位", sheet());

        // A six-character new password passes the screen's check, so the wrong old password
        // reaches the server.
        type(change, R.id.et_cgpwd_old_pwd, "654321");
        type(change, R.id.et_cgpwd_new_pwd, "abcdef");
        type(change, R.id.et_cgpwd_confirm_pwd, "abcdef");
        click(change, R.id.btn_cgpwd_submit);
        waitForSheet("原密码错误");

        // 123456 is the account's login password as seeded, which this last attempt confirms.
        type(change, R.id.et_cgpwd_old_pwd, "123456");
        click(change, R.id.btn_cgpwd_submit);
        waitForFinish(change);
        // Logging in with the new password directly through OnlineDataHelper shows that the server
        // changed it.
        assertTrue(OnlineDataHelper.getUserAccount("13955550005", "abcdef").isAvailable());
    }

    @Test
    public void theCardIsReplaced() throws Exception {
        final String token = server.addAccount("13955550006", true);
        AccountSafeActivity safe = accountSafe(token).get();
        // The true account starts with a card, which the row names by its bank.
        assertEquals("中国工商银行", text(safe, R.id.tv_safe_bank_card));
        final ReplaceBankCardActivity replace = openReplaceCard(safe);
        final ViewPager pager = (ViewPager) replace.findViewById(R.id.viewpager);

        // The ID number passes but the pay password is wrong; the server refuses, and the old card
        // stays.
        type(replace, R.id.et_rbc_id, "110101199001011234");
        type(replace, R.id.et_rbc_pay_pwd, "000000");
        click(replace, R.id.btn_rbc_remove);
        waitForSheet("支付密码错误");
        assertEquals("6222020000000001", field(token, "bankNum"));

        // With 123456, the seeded pay password, the card is removed: the server clears bankNum and
        // the pager turns to the bind page.
        type(replace, R.id.et_rbc_pay_pwd, "123456");
        click(replace, R.id.btn_rbc_remove);
        Wait.until(() -> pager.getCurrentItem() == 1);
        assertEquals("", field(token, "bankNum"));

        type(replace, R.id.et_bbc_card_num, "6217 0000 1111 2222");
        Wait.until(() -> "中国建设银行".equals(text(replace, R.id.tv_bbc_bank_name)));
        click(replace, R.id.btn_bbc_bind);
        waitForFinish(replace);
        assertEquals("6217000011112222", field(token, "bankNum"));
        assertEquals("中国建设银行", field(token, "bankName"));
        // Binding also refreshes the app's cached user, not only the server's record.
        assertEquals("6217000011112222", LoginHelper.getInstance().getCurrentUser().mBankNum);
    }

    @Test
    public void logOutForgetsTheUser() throws Exception {
        String token = server.addAccount("13955550007", true);
        // The user is also saved to preferences, so logout has to clear both stores.
        UserCacheController.getPreferences().setUser(login(token));
        AccountSafeActivity safe = accountSafe(token).get();
        click(safe, R.id.btn_safe_logout);
        // The user info asked for on resume answers after the logout and brings no one back.
        Wait.settle();
        assertFalse(LoginHelper.getInstance().isLogin());
        assertNull(UserCacheController.getPreferences().getUser());
        assertTrue(safe.isFinishing());

        // The screen needs a login: opened without one, it closes at once.
        AccountSafeActivity again = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        // With no login, the screen finishes during setup().
        assertTrue(again.isFinishing());
        assertTrue(Robolectric.buildActivity(MyBankCardActivity.class).setup().get().isFinishing());
    }

    /** The bind form checks the card before it sends anything. */
    @Test
    public void bindingRefusesUnknownCardsAndMissingBranch() throws Exception {
        String token = server.addAccount("13955550008", true);
        login(token);
        // Built directly, because the account already has a card and only the bind form is under
        // test.
        final ReplaceBankCardActivity replace = Robolectric.buildActivity(ReplaceBankCardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown 16-digit card is told only when the bind button looks it up again.
        type(replace, R.id.et_bbc_card_num, "9999 0000 1111 2222");
        // The bind button looks the number up again and reports the card as unsupported.
        click(replace, R.id.btn_bbc_bind);
        waitForSheet("暂不支持该银行卡，请更换");

        type(replace, R.id.et_bbc_card_num, "6228 4800 1111 2222");
        // For this card the form shows tl_other_view, and the bind then asks for its branch and
        // location fields one at a time.
        Wait.until(() -> replace.findViewById(R.id.tl_other_view).getVisibility() == View.VISIBLE);
        assertEquals("中国农业银行", text(replace, R.id.tv_bbc_bank_name));
        click(replace, R.id.btn_bbc_bind);
        // Each missing field is reported on the screen at once, without a server call.
        assertEquals("请输入开户支行", sheet());
        type(replace, R.id.et_bbc_bank_of_deposit, "朝阳支行");
        click(replace, R.id.btn_bbc_bind);
        assertEquals("请输入所在地", sheet());
        // No bind reached the server, so the seeded card is unchanged.
        assertEquals("6222020000000001", field(token, "bankNum"));
    }

    /** The replace screen's bind form tells of what fails, and a bind left running still counts. */
    @Test
    public void theBindFormTellsOfFailuresAndABindLeftRunningStillCounts() throws Exception {
        String token = server.addAccount("13955550009", false);
        final User before = login(token);
        // The real name is set first through OnlineDataHelper, as the bind form comes after that
        // step.
        assertTrue(OnlineDataHelper.getRealNameCheck("赵六", "110101199001011234").isAvailable());
        // A bank list that keeps failing is asked for a few times, not on and on.
        apiAnswersHtml(true);
        // Built while the API answers HTML, so the bank list it loads on start keeps failing.
        ActivityController<ReplaceBankCardActivity> controller = Robolectric.buildActivity(ReplaceBankCardActivity.class).setup();
        Wait.settle();
        // Within the one second of settle, the list is requested at most four times.
        assertTrue(htmlRequests.get() <= 4);
        apiAnswersHtml(false);

        final ReplaceBankCardActivity replace = controller.get();
        type(replace, R.id.et_bbc_card_num, "6217 0000 1111 2222");
        Wait.until(() -> "中国建设银行".equals(text(replace, R.id.tv_bbc_bank_name)));
        // This call leaves the API answering HTML, and the next line points it back.
        aBindAnsweredWithHtmlIsTold(replace);
        apiAnswersHtml(false);

        // The user leaves at once; the binding still asks for the user info, which comes back
        // with the card.
        click(replace, R.id.btn_bbc_bind);
        // Destroyed right after the click, before the bind is answered.
        controller.destroy();
        // Compares by reference: a fresh User object is set once the user info comes back.
        Wait.until(() -> LoginHelper.getInstance().getCurrentUser() != before);
        assertEquals("6217000011112222", LoginHelper.getInstance().getCurrentUser().mBankNum);
    }

    /** A bind answered with no JSON closes its progress sheet and says so. */
    private void aBindAnsweredWithHtmlIsTold(Activity a) throws Exception {
        apiAnswersHtml(true);
        click(a, R.id.btn_bbc_bind);
        // Read right after the click, the latest dialog is the progress sheet that the bind
        // opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForSheet("网络请求错误");
        // The error closes the progress sheet rather than opening a second sheet over it.
        assertFalse(progress.isShowing());
    }

    /** The guide's bind step tells of what fails. */
    @Test
    public void theGuidesBindStepTellsOfFailures() throws Exception {
        login(server.addAccount("13955550010", false));
        // Built directly with a logged-in account; the test turns straight to the bind page below.
        final NoviceGuideActivity guide = Robolectric.buildActivity(NoviceGuideActivity.class).setup().get();
        // The bind page loads the bank list; one that keeps failing is asked for a few times only.
        apiAnswersHtml(true);
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Turning to page 1 makes the bind page load its bank list while the API answers HTML, and
        // settle gives the retries one second.
        Wait.settle();
        assertTrue(htmlRequests.get() <= 4);
        apiAnswersHtml(false);

        type(guide, R.id.et_bbc_card_num, "6222 0200 1234 5678");
        Wait.until(() -> "中国工商银行".equals(text(guide, R.id.tv_bbc_bank_name)));
        // The helper leaves the API answering HTML, and @After points it back.
        aBindAnsweredWithHtmlIsTold(guide);
    }
}
