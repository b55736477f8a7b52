/*
 * Robolectric tests of the total-assets screen and of the recharge and withdraw screens reached
 * from its buttons, run against the ReplacementServer that TestServer shares across the JVM. Most
 * tests add their own account with a distinct mobile through server.addAccount, make it the
 * current user with logIn, open screens with from, fill fields with type and read the answer from
 * the latest sheet dialog. Server-side effects are then checked through account, which returns the
 * stored record as JSON, so both the screen and the server side of each action are verified.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.logic.MobileSecurePayer;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.User;
import server.ReplacementServer;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Total assets, and recharge and withdraw reached from its buttons. */
@RunWith(AppTestRunner.class)
public class TotalMoneyActivityTest {
    final ReplacementServer server = TestServer.get();

    /**
     * The withdraw tests expect 99 to be refused with a 100-yuan message, which matches the
     * minWithdraw written here. commit() writes synchronously, so the value is in place before any
     * activity is created.
     */
    @Before
    public void syncedConfig() {
        // as system_sync leaves it (seed config)
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("minWithdraw", 100).commit();
    }

    /** Holds the account of a token as the app does after login; addAccount(.., true) copies the seed
     *  account (balance 100000, pay password 123456). */
    static User logIn(String token) throws Exception {
        // The server knows the token because addAccount stores it on the account record itself, so
        // no login round trip is needed.
        User user = OnlineDataHelper.getUserInfo(token);
        // Tests later change fields of the returned User (mStatusRealName) or read them
        // (mBalanceNum) and expect the screens and the withdraw result to agree with it.
        LoginHelper.getInstance().setCurrentUser(user);
        return user;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives null when no dialog has been shown or the latest one is closed. A test that asserts
     * null therefore checks that nothing is on screen, not just that the message is empty.
     */
    static String sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_sheet_message)).getText().toString();
    }

    /**
     * Use this for answers that arrive after a server round trip, where calling sheet() straight
     * after the click would still give null.
     */
    static String waitForSheet() {
        Wait.until(() -> sheet() != null);
        return sheet();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so two clicks checked in
     * turn each get their own intent. It throws if nothing was started.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens total assets and taps one of its buttons, as a user reaches recharge and withdraw. */
    static <T extends Activity> T from(int button, Class<T> cls) {
        // setupActivity takes the screen through create, start and resume, so its buttons already
        // have their listeners.
        TotalMoneyActivity a = Robolectric.setupActivity(TotalMoneyActivity.class);
        a.findViewById(button).performClick();
        // The intent the click started is replayed to build the target, so the target receives
        // whatever extras the total-assets screen put into it.
        return Robolectric.buildActivity(cls, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Parses the server's text again on every call, so each use shows the record as it is at that
     * moment.
     */
    JSONObject account(String token) throws Exception {
        return new JSONObject(server.account(token));
    }

    @Test
    public void showsTheFiguresOfTheAccountAndLeadsToRechargeAndWithdraw() throws Exception {
        // Logs in the seed account by mobile and password rather than through a test token.
        LoginHelper.getInstance().setCurrentUser(OnlineDataHelper.getUserAccount("13900006666", "123456"));
        TotalMoneyActivity a = Robolectric.setupActivity(TotalMoneyActivity.class);
        // The percentages are shares of this 5,000.00 total: 800 / 5000 = 16.00% and 200 / 5000 =
        // 4.00%, and 60% and 20% stand for 3,000 and 1,000.
        assertEquals("5,000.00", text(a, R.id.tv_total_money_num));
        assertEquals("60.00%", text(a, R.id.tv_total_money_can_use_per));
        assertEquals("20.00%", text(a, R.id.tv_total_money_freeze_per));
        assertEquals("800.00元", text(a, R.id.tv_total_money_capital_num));
        assertEquals("16.00%", text(a, R.id.tv_total_money_capital_per));
        assertEquals("200.00元", text(a, R.id.tv_total_money_income_num));
        assertEquals("4.00%", text(a, R.id.tv_total_money_income_per));
        a.findViewById(R.id.btn_total_money_recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), started(a));
        // The recharge intent was already taken off the queue at 100, so this assertion sees only
        // the withdraw start.
        a.findViewById(R.id.btn_total_money_withdraw).performClick();
        assertEquals(WithdrawActivity.class.getName(), started(a));
    }

    @Test
    public void withoutARealNameOrACardTheButtonsLeadThereFirst() throws Exception {
        // With no current user, a tap on recharge closes the screen instead of showing a sheet.
        LoginHelper.getInstance().setCurrentUser(null);
        TotalMoneyActivity loggedOut = Robolectric.setupActivity(TotalMoneyActivity.class);
        loggedOut.findViewById(R.id.btn_total_money_recharge).performClick();
        assertTrue(loggedOut.isFinishing());

        // An unverified account has no real name, card or pay password, so recharge must first ask
        // for real-name verification.
        User user = logIn(server.addAccount("13966660001", false));
        TotalMoneyActivity a = Robolectric.setupActivity(TotalMoneyActivity.class);
        a.findViewById(R.id.btn_total_money_recharge).performClick();
        assertEquals("您尚未实名认证，请先实名认证", sheet());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sheet_positive).performClick();
        assertEquals(RealNameActivity.class.getName(), started(a));

        // Changes only the local User; the server record stays unverified. The withdraw tap then
        // moves on to the card check, which shows that the real-name check runs first and reads
        // the local user.
        user.mStatusRealName = 1; // as after verifying the real name
        a.findViewById(R.id.btn_total_money_withdraw).performClick();
        assertEquals("您还未绑定银行卡", sheet());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sheet_positive).performClick();
        assertEquals(BindBankCardTipActivity.class.getName(), started(a));
    }

    @Test
    public void rechargeGetsAnOrderAndShowsThePayersUnpaidAnswer() throws Exception {
        String token = server.addAccount("13966660002", true);
        logIn(token);
        RechargeActivity a = from(R.id.btn_total_money_recharge, RechargeActivity.class);
        type(a, R.id.et_recharge_money, "200");
        a.findViewById(R.id.btn_recharge_next).performClick();
        // The pay call answers with ret_code 1006 and ret_msg 未完成支付 unless testAnswerPaidOnce is
        // set, and the sheet shows both.
        assertEquals("未完成支付，交易状态码:1006", waitForSheet());
        // The server stored the order of 200. The balance stays at the seed's 100000 because the
        // order was never paid.
        assertEquals(200, account(token).getJSONArray("depositOrders").getJSONObject(0).getDouble("amount"), 0);
        assertEquals(100000, account(token).getDouble("balance"), 0);
    }

    @Test
    public void rechargeRefusesNoAmountAndTooLittleAndFinishesWhenPaid() throws Exception {
        logIn(server.addAccount("13966660003", true));
        RechargeActivity a = from(R.id.btn_total_money_recharge, RechargeActivity.class);
        a.findViewById(R.id.btn_recharge_next).performClick();
        assertEquals("请输入金额", sheet());
        type(a, R.id.et_recharge_money, "99");
        a.findViewById(R.id.btn_recharge_next).performClick();
        assertEquals("充值金额不能少于100元", sheet());
        // A lone "." gets the same minimum message as 99, not a separate format error.
        type(a, R.id.et_recharge_money, ".");
        a.findViewById(R.id.btn_recharge_next).performClick();
        assertEquals("充值金额不能少于100元", sheet());

        // The next pay() call reads this flag and clears it, so only the 100-yuan attempt below is
        // paid.
        MobileSecurePayer.testAnswerPaidOnce = true;
        type(a, R.id.et_recharge_money, "100");
        a.findViewById(R.id.btn_recharge_next).performClick();
        Wait.until(a::isFinishing);
        // The screen reports the paid recharge to its caller with result code 100.
        assertEquals(100, shadowOf(a).getResultCode());
    }

    @Test
    public void withdrawLowersTheBalance() throws Exception {
        String token = server.addAccount("13966660004", true);
        User user = logIn(token);
        WithdrawActivity a = from(R.id.btn_total_money_withdraw, WithdrawActivity.class);
        // Shows the copied seed balance of 100000 with two decimals.
        assertEquals("可用金额：100000.00元", text(a, R.id.tv_wd_last_money));
        type(a, R.id.et_wd_money, "100");
        type(a, R.id.et_wd_pay_pass, "123456");
        a.findViewById(R.id.btn_wd_do).performClick();
        Wait.until(a::isFinishing);
        assertEquals(100, shadowOf(a).getResultCode());
        // Worked through the server: 100000 - 100 = 99900. The local User is expected to hold the
        // same value, and the newest account-log row is the withdrawal.
        assertEquals(99900, account(token).getDouble("balance"), 0);
        assertEquals(99900, user.mBalanceNum, 0);
        JSONArray log = account(token).getJSONArray("accountLog");
        assertEquals("提现", log.getJSONObject(log.length() - 1).getString("logName"));
    }

    @Test
    public void withdrawRefusesMissingFieldsTooLittleAndAWrongPayPassword() throws Exception {
        String token = server.addAccount("13966660005", true);
        logIn(token);
        WithdrawActivity a = from(R.id.btn_total_money_withdraw, WithdrawActivity.class);
        type(a, R.id.et_wd_money, "100");
        a.findViewById(R.id.btn_wd_do).performClick();
        // Only the amount is filled in here, so the empty pay-password field triggers the message.
        assertEquals("支付密码和提现金额都不能为空", sheet());
        type(a, R.id.et_wd_money, "99");
        type(a, R.id.et_wd_pay_pass, "123456");
        a.findViewById(R.id.btn_wd_do).performClick();
        assertEquals("提现金额不能少于100元", sheet());
        type(a, R.id.et_wd_money, ".");
        a.findViewById(R.id.btn_wd_do).performClick();
        assertEquals("提现金额不能少于100元", sheet());
        type(a, R.id.et_wd_money, "100");
        // 000000 differs from the seed pay password 123456, so the server refuses the withdrawal
        // and nothing is deducted.
        type(a, R.id.et_wd_pay_pass, "000000");
        a.findViewById(R.id.btn_wd_do).performClick();
        Wait.until(() -> "支付密码错误".equals(sheet()));
        assertEquals(100000, account(token).getDouble("balance"), 0);

        // A screen left while its request runs shows nothing when the answer comes.
        ShadowDialog.getLatestDialog().dismiss();
        // A separate screen whose request is still running when destroy is called. The earlier
        // sheet was dismissed first so that a later null from sheet() can only mean this screen
        // showed nothing.
        ActivityController<WithdrawActivity> left = Robolectric.buildActivity(WithdrawActivity.class).setup();
        type(left.get(), R.id.et_wd_money, "100");
        type(left.get(), R.id.et_wd_pay_pass, "000000");
        left.get().findViewById(R.id.btn_wd_do).performClick();
        left.destroy();
        // Lets the pending request finish before checking that no sheet appeared.
        Wait.settle();
        assertEquals(null, sheet());
    }
}
