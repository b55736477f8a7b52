/*
 * End-to-end Robolectric tests of browsing and investing against the test server. Helpers log in
 * through the real login screen, fetch products from OnlineDataHelper, start screens, read sheet
 * dialogs and use Wait.until for asynchronous results. An investment goes from the detail screen
 * through investScreen(), which saves the for-result intent in the request field, then
 * typeAmount(), confirm() with a pay password and closed(). Outcomes are checked by rereading the
 * account JSON from TestServer. Some tests take the API down with MainActivityTest.serverDown, and
 * the @After method brings it back up.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.fragment.RegularFragment;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.LoadMoreListView;
import server.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class InvestTest {

    /** An account with a pay password, 100000 yuan, a 50 yuan cash voucher, packets and experience money. */
    private static final String INVESTOR = "13900000051";
    /** An account with 500 yuan and no pay password, packets or experience money. */
    private static final String NO_PAY = "13900000052";

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the screen returned is
        // already on display with the given intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void logIn(String mobile) {
        // Logs out first, so the login screen starts fresh even if an earlier test left a user
        // logged in.
        LoginHelper.getInstance().doLoginOut();
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_login_user_key)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_user_password)).setText("123456");
        login.findViewById(R.id.btn_login_button).performClick();
        // The login screen finishes itself on success. Every log-in here uses the password 123456.
        Wait.until(login::isFinishing);
    }

    private static JSONObject account(String mobile) throws Exception {
        // Parses the record anew on each call, so every read shows the server's state after the
        // latest action.
        return new JSONObject(TestServer.get().userRecord(mobile));
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // On an empty array the index is -1, and the lookup throws.
        return array.getJSONObject(array.length() - 1);
    }

    /** The home list's product of this class. */
    private static ProjectModel featured(int classId) throws Exception {
        // Fetches directly from the server rather than through a screen, and fails the test if no
        // product has the class.
        for (ProjectModel p : OnlineDataHelper.getNoFixedList().projectModelList) {
            if (p.classId == classId) {
                return p;
            }
        }
        throw new AssertionError("no product of class " + classId);
    }

    /** The fixed-term list's product with this id. */
    private static ProjectModel fixed(long borrowId) throws Exception {
        // Searches only the list this single call returns. A product outside it raises the
        // AssertionError.
        for (ProjectModel p : OnlineDataHelper.getFixedList(0, 20).projectModelList) {
            if (p.borrowId == borrowId) {
                return p;
            }
        }
        throw new AssertionError("no product " + borrowId);
    }

    private static Intent showing(ProjectModel project) {
        return new Intent().putExtra("project", project);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the sheet on screen, or "" if none shows. */
    private static String sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog, or one without tv_sheet_message, reads as "", so comparisons
        // never meet null.
        View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_sheet_message);
        return message == null ? "" : ((TextView) message).getText().toString();
    }

    private static void waitForSheet(String message) {
        try {
            Wait.until(() -> sheet().equals(message));
        } catch (AssertionError timedOut) {
            // On a timeout this compares again, so the failure shows the expected and actual
            // messages instead of a bare timeout.
            assertEquals(message, sheet());
        }
    }

    /** Taps the item of the list sheet on screen. */
    private static void pick(int position) {
        // The list sheet keeps its ListView as the first child of fl_sheet_content.
        ListView list = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.fl_sheet_content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling runs whatever the item click posted, so the screen reflects the pick by the time
        // this returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the screen to open another for a result, and returns what it opened. */
    private static ShadowActivity.IntentForResult opened(Activity from) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns. The assignment inside the
        // condition keeps the one found.
        Wait.until(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** What the detail screen asked for: the invest screen. */
    private Intent request;

    /** Taps 立即投资 on a product's detail screen and opens the invest screen it leads to. */
    private ProjectInvestActivity investScreen(ProjectDetailActivity detail) {
        detail.findViewById(R.id.btn_project_invest).performClick();
        // Kept in a field because receiveResult needs this same request to match the result to it.
        request = opened(detail).intent;
        assertEquals(ProjectInvestActivity.class.getName(), request.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the invest screen is built
        // from that intent.
        return start(ProjectInvestActivity.class, request);
    }

    private static void typeAmount(ProjectInvestActivity invest, String amount) {
        ((EditText) invest.findViewById(R.id.et_invest_money)).setText(amount);
    }

    /** Taps the invest button and confirms with the pay password once its sheet shows. */
    private static void confirm(Activity invest, int button, String payPassword) {
        invest.findViewById(button).performClick();
        // Polls because the sheet can open after an asynchronous step. A sheet without
        // input_pay_pwd, such as an error sheet, does not count.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_pay_pwd) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.input_pay_pwd)).setText(payPassword);
        sheet.findViewById(R.id.tv_sheet_positive).performClick();
    }

    private static void invest(ProjectInvestActivity invest, String amount) {
        typeAmount(invest, amount);
        // Confirms with the test pay password, then requires the screen to close, which is how a
        // successful investment ends.
        confirm(invest, R.id.btn_invest, "123456");
        closed(invest);
    }

    private static void closed(Activity screen) {
        try {
            Wait.until(screen::isFinishing);
        } catch (AssertionError timedOut) {
            // On a timeout the failure includes the message of the sheet on screen, so a refusal
            // shows up in the report.
            throw new AssertionError("still open, showing: " + sheet());
        }
    }

    /** Waits for the screen to start one of this type, passing over others it started. */
    private static Intent started(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        // Takes started intents one by one and drops those of other classes until one of the
        // wanted class turns up.
        Wait.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    /** Opens the red packet choice once the usable investment packets have loaded, as a user who waits a moment. */
    private static void choosePacket(ProjectInvestActivity invest, int choice) throws Exception {
        invest.findViewById(R.id.ll_invest_select_type).performClick();
        // The tap starts loading the usable packets. Picking before investRedPacketList is set
        // would act on no data, so the test polls that private field by reflection.
        java.lang.reflect.Field loaded = ProjectInvestActivity.class.getDeclaredField("investRedPacketList");
        loaded.setAccessible(true);
        Wait.until(() -> {
            try {
                return loaded.get(invest) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        pick(choice);
    }

    @After
    public void apiBackOnTheServer() throws Exception {
        // Brings the API back after every test, so a test that took it down cannot leave later
        // tests offline.
        MainActivityTest.serverDown(false);
    }

    /** Scrolls the fixed-term list to its end, which starts loading more; returns the footer. */
    private static View loadMore(LoadMoreListView list) {
        // Selecting the last position brings the footer into view, and idling lays the list out so
        // the footer is its last child.
        list.setSelection(list.getCount() - 1);
        shadowOf(getMainLooper()).idle();
        View footer = list.getChildAt(list.getChildCount() - 1);
        // The list loads more when scrolling comes to rest at its end, so the idle scroll state is
        // reported by hand.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        return footer;
    }

    @Test
    public void theFixedTermListLoadsMoreAtItsEndAndOpensAProductWithItsDetailTabs() {
        RegularActivity regular = start(RegularActivity.class, new Intent());
        LoadMoreListView list = (LoadMoreListView) regular.findViewById(R.id.listView);
        android.widget.ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first page of the fixed-term list holds three products.
        Wait.until(() -> rows.getCount() == 3);
        assertEquals("稳盈3个月", text(rows.getView(0, null, list), R.id.tv_regular_project_title));
        assertEquals("投标中", text(rows.getView(0, null, list), R.id.tv_regular_project_status));
        assertEquals("已满标", text(rows.getView(2, null, list), R.id.tv_regular_project_status));

        // Scrolling past the three rows starts a load, and the footer shows with top padding 0.
        // When no rows come, the padding goes negative to hide the footer, and the count stays at
        // three.
        list.setSelection(3);
        shadowOf(getMainLooper()).idle();
        View footer = list.getChildAt(list.getChildCount() - 1);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, footer.getPaddingTop());
        Wait.until(() -> footer.getPaddingTop() < 0);
        assertEquals(3, rows.getCount());

        list.setSelection(0);
        shadowOf(getMainLooper()).idle();
        // Clicking the first row starts the detail screen, which is then built from that intent.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(regular).getNextStartedActivity();
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, open);
        assertEquals("项目详情", text(detail, R.id.tv_title_name));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        // The pager's adapter and first page fragment appear asynchronously, so the test polls for
        // them.
        Wait.until(() -> pager.getAdapter() != null && ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0) != null);
        SmartTabLayout tabs = (SmartTabLayout) detail.findViewById(R.id.view_pager_tab);
        assertEquals("相关资料", ((TextView) tabs.getTabAt(2)).getText().toString());
        ListView intro = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView().findViewById(R.id.listview);
        assertEquals(6, intro.getAdapter().getCount());
        assertEquals("稳盈3个月", text(intro.getAdapter().getView(0, null, intro), R.id.tv_item_value));

        // The third tab shows three images in a grid and hides its list.
        tabs.getTabAt(2).performClick();
        Wait.until(() -> ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(2) != null);
        View images = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(2).getView();
        assertEquals(View.GONE, images.findViewById(R.id.listview).getVisibility());
        assertEquals(3, ((android.widget.GridView) images.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void anInvestmentLowersTheBalanceAndItsGiftIsClaimedOnce() throws Exception {
        logIn(INVESTOR);
        // Read before investing, so the later checks are relative to the seeded values.
        double balance = account(INVESTOR).getDouble("balance"), voucher = account(INVESTOR).getDouble("voucher");
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, showing(featured(3)));
        assertEquals("新人宝", text(detail, R.id.tv_title_name));
        ProjectInvestActivity invest = investScreen(detail);
        // This product offers no red-packet selector.
        assertEquals(View.GONE, invest.findViewById(R.id.ll_invest_select_type).getVisibility());
        typeAmount(invest, "2000");
        // The expected income updates as the amount is typed.
        assertEquals("16.44元", text(invest, R.id.tv_invest_expect_income));
        // Replaces the 2000 with 10000 before confirming.
        invest(invest, "10000");
        assertEquals(balance - 10000, account(INVESTOR).getDouble("balance"), 0.001);
        // The account log ends with a debit entry of -10000.
        assertEquals(-10000, last(account(INVESTOR).getJSONArray("accountLog")).getDouble("amount"), 0.001);

        Intent result = shadowOf(invest).getResultIntent();
        // Hands the invest screen's result to the detail screen with the saved request, which
        // Robolectric does not do by itself. The detail screen then shows the gift dialog.
        shadowOf(detail).receiveResult(request, shadowOf(invest).getResultCode(), result);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertEquals("我要智能手环", text(gift.getWindow().getDecorView(), R.id.tv_jiangli_book));
        gift.findViewById(R.id.tv_jiangli_hongbao).performClick();
        // Claiming the cash gift fills the tip once the server answers. The server then records
        // gift 4 on the investment and raises the voucher by 50.
        Wait.until(() -> text(gift.getWindow().getDecorView(), R.id.tv_jiangli_tip).length() > 0);
        assertEquals("恭喜您50元现金红包已到账\n继续投资享收益吧", text(gift.getWindow().getDecorView(), R.id.tv_jiangli_tip));
        JSONObject record = last(account(INVESTOR).getJSONArray("investments"));
        assertEquals(1001, record.getInt("borrowId"));
        assertEquals(4, record.getJSONObject("gift").getInt("giftId"));
        assertEquals(voucher + 50, account(INVESTOR).getDouble("voucher"), 0.001);

        // Delivering a result again, now with code 100, reopens the gift dialog for the same
        // investment, and the server refuses a second claim.
        shadowOf(detail).receiveResult(request, 100, result);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_jiangli_hongbao).performClick();
        waitForSheet("您已领取过该笔投资的奖励");
    }

    @Test
    public void anInvestmentPacketAndTheCashVoucherAreSpentOnInvestments() throws Exception {
        logIn(INVESTOR);
        JSONObject before = account(INVESTOR);
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, showing(fixed(1005)));
        ProjectInvestActivity invest = investScreen(detail);
        typeAmount(invest, "2000");
        // Position 1 is the investment packet, which adds 10 to the amount: 2000 + 10 = 2010 is
        // recorded, under packet id HB100511.
        choosePacket(invest, 1);
        assertEquals("红包金额:10 截至日期:2100-01-01", text(invest, R.id.tv_invest_invest_red_title));
        assertEquals("2,010.00元 = 2,000.00元 + 10.00元", text(invest, R.id.tv_invest_total));
        confirm(invest, R.id.btn_invest, "123456");
        closed(invest);
        JSONObject record = last(account(INVESTOR).getJSONArray("investments"));
        assertEquals(2010, record.getDouble("amount"), 0.001);
        assertEquals("HB100511", record.getString("redPacketId"));
        assertEquals(10, account(INVESTOR).getJSONArray("redPackets").getJSONObject(0).getInt("nstatus"));

        invest = investScreen(detail);
        typeAmount(invest, "1000");
        // Position 0 is the cash voucher. Its amount is typed into et_invest_red_money, and 20 of
        // it is spent.
        choosePacket(invest, 0);
        ((EditText) invest.findViewById(R.id.et_invest_red_money)).setText("20");
        confirm(invest, R.id.btn_invest, "123456");
        closed(invest);
        JSONObject after = account(INVESTOR);
        // The two investments of 2000 and 1000 take 3000 from the balance. The packet's 10 does
        // not come out of the balance.
        assertEquals(before.getDouble("balance") - 3000, after.getDouble("balance"), 0.001);
        assertEquals(before.getDouble("voucher") - 20, after.getDouble("voucher"), 0.001);
        assertEquals(20, last(after.getJSONArray("investments")).getDouble("voucher"), 0.001);
    }

    @Test
    public void experienceMoneyIsInvestedInTheExperienceProduct() throws Exception {
        logIn(INVESTOR);
        TasteProjectDetailActivity detail = start(TasteProjectDetailActivity.class, showing(featured(5)));
        detail.findViewById(R.id.btn_project_invest).performClick();
        Intent request = opened(detail).intent;
        TasteInvestActivity invest = start(TasteInvestActivity.class, request);
        assertEquals("8,888.00元", text(invest, R.id.tv_taste_invest_balance));
        invest.findViewById(R.id.btn_taste_invest).performClick();
        // Investing before choosing an experience card is refused at once.
        assertEquals("请选择投资体验金", sheet());

        invest.findViewById(R.id.ll_taste_invest_select).performClick();
        // Picks the first experience card, and the expected income follows from it.
        pick(0);
        assertEquals("5.84元", text(invest, R.id.tv_taste_invest_expect_income));
        confirm(invest, R.id.btn_taste_invest, "123456");
        closed(invest);
        // Delivers the result by hand, as above, so the detail screen shows the success sheet.
        shadowOf(detail).receiveResult(request, shadowOf(invest).getResultCode(), shadowOf(invest).getResultIntent());
        assertEquals("体验金投资成功，预期收益5.84元", sheet());
        JSONObject card = account(INVESTOR).getJSONArray("experiences").getJSONObject(0);
        // The used card now has nstatus 2 and names the product it went into.
        assertEquals(2, card.getInt("nstatus"));
        assertEquals("体验宝", card.getString("investName"));
    }

    @Test
    public void amountsTheProductOrBalanceCannotTakeAreRefusedAndNoPayPasswordLeadsToSettingOne() throws Exception {
        logIn(NO_PAY);
        ProjectModel product = fixed(1005);
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, showing(product));
        ProjectInvestActivity invest = investScreen(detail);
        // With no amount typed, the invest button is refused at once.
        invest.findViewById(R.id.btn_invest).performClick();
        assertEquals("请输入投资金额", sheet());
        // Each pair is an amount and the sheet it must bring: one below the minimum of 100, one
        // above the product's visible amount, and one above the 500 balance. The visible amount is
        // formatted with StringUtils to build the message.
        String[][] refused = {{"50", "起投金额需要超过100"},
                {"5000000", "投资金额超过可投金额" + StringUtils.getAfterPoinrTwo((float) product.amountVisible)},
                {"1000", "您的账户余额不足，请充值"}};
        for (String[] amount : refused) {
            typeAmount(invest, amount[0]);
            invest.findViewById(R.id.btn_invest).performClick();
            waitForSheet(amount[1]);
        }
        // The positive button on the low-balance sheet leads to the recharge screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sheet_positive).performClick();
        started(invest, RechargeActivity.class);

        // 100 fits both the product and the balance, so the missing pay password sends the user to
        // SetPayPasswordActivity with isInvest set, and the balance stays at 500.
        typeAmount(invest, "100");
        invest.findViewById(R.id.btn_invest).performClick();
        assertTrue(started(invest, SetPayPasswordActivity.class).getBooleanExtra("isInvest", false));
        assertEquals(500, account(NO_PAY).getDouble("balance"), 0.001);
    }

    @Test
    public void redPacketsMustFitTheAmountAndTheVoucherAndAWrongPayPasswordIsRefused() throws Exception {
        logIn(INVESTOR);
        ProjectInvestActivity invest = investScreen(start(ProjectDetailActivity.class, showing(fixed(1006))));
        invest.findViewById(R.id.ll_invest_select_type).performClick();
        // Opening the packet choice before typing an amount is refused first.
        assertEquals("请输入投资金额", sheet());
        typeAmount(invest, "500");
        choosePacket(invest, 1);
        // No investment packet fits an amount of 500, so picking one is refused.
        assertEquals("没有满足当前金额的可用投资红包", sheet());
        choosePacket(invest, 0);
        ((EditText) invest.findViewById(R.id.et_invest_red_money)).setText("100000");
        confirm(invest, R.id.btn_invest, "123456");
        assertEquals("超过可用红包", sheet());
        // With the amount typed again, a wrong pay password goes to the server, which refuses it.
        typeAmount(invest, "500");
        confirm(invest, R.id.btn_invest, "000000");
        waitForSheet("支付密码错误");
    }

    @Test
    public void investingNeedsALiveLoginAnOpenProductAndExperienceMoney() throws Exception {
        // Logged out, the detail screen refuses to invest at once.
        LoginHelper.getInstance().doLoginOut();
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, showing(featured(3)));
        detail.findViewById(R.id.btn_project_invest).performClick();
        assertEquals("登录后才能进行投标，请登录", sheet());

        logIn(NO_PAY);
        // Puts a token the server does not know into storage, so the next tap gets the
        // expired-account message.
        UserCacheController.getPreferences().setUserToken("expired-token");
        detail.findViewById(R.id.btn_project_invest).performClick();
        waitForSheet("用户账户已经过期，请重新登录");

        ProjectDetailActivity ended = start(ProjectDetailActivity.class, showing(fixed(1007)));
        // Product 1007 shows its invest button as ended.
        assertEquals("已结束", text(ended, R.id.btn_project_invest));

        // Logs in again because the stored token was spoiled. NO_PAY has no experience money, so
        // the experience product refuses it.
        logIn(NO_PAY);
        TasteProjectDetailActivity taste = start(TasteProjectDetailActivity.class, showing(featured(5)));
        taste.findViewById(R.id.btn_project_invest).performClick();
        waitForSheet("您没有可用体验金，暂不能投资");
    }

    @Test
    public void aLonePointIsNoAmountAndACashPacketAfterAnInvestmentPacketStartsAtNothing() throws Exception {
        TestServer.get().addAccount("13900000181", true);
        logIn("13900000181");
        ProjectInvestActivity invest = investScreen(start(ProjectDetailActivity.class, showing(fixed(1005))));
        // A lone point counts as no amount, and the total shows 0.00 instead of failing.
        typeAmount(invest, ".");
        assertEquals("0.00元", text(invest, R.id.tv_invest_total));
        typeAmount(invest, "2000");
        choosePacket(invest, 1);
        assertEquals("2,010.00元 = 2,000.00元 + 10.00元", text(invest, R.id.tv_invest_total));
        // Switching from the investment packet to the cash voucher drops the 10, and the voucher
        // part starts at 0.00.
        choosePacket(invest, 0);
        assertEquals("2,000.00元 = 2,000.00元 + 0.00元", text(invest, R.id.tv_invest_total));
        ((EditText) invest.findViewById(R.id.et_invest_red_money)).setText(".");
        assertEquals("2,000.00元 = 2,000.00元 + 0.00元", text(invest, R.id.tv_invest_total));
    }

    @Test
    public void anInvestmentWhoseGiftLookupFailsStillClosesTheInvestScreen() throws Exception {
        TestServer.get().addAccount("13900000182", true);
        logIn("13900000182");
        ProjectInvestActivity invest = investScreen(start(ProjectDetailActivity.class, showing(fixed(1005))));
        typeAmount(invest, "1000");
        // Counts the investments first, so the loop below can spot the new one on the server.
        int investments = account("13900000182").getJSONArray("investments").length();
        confirm(invest, R.id.btn_invest, "123456");
        while (account("13900000182").getJSONArray("investments").length() == investments) {
            Thread.sleep(10); // invested once this ends; the reply waits on the main looper
        }
        // The API goes down before the screen handles the reply, so the gift lookup after the
        // investment fails.
        MainActivityTest.serverDown(true);
        closed(invest);
        // The screen still finishes with result code 100, but without the investGiftModelList
        // extra.
        assertEquals(100, shadowOf(invest).getResultCode());
        assertFalse(shadowOf(invest).getResultIntent().hasExtra("investGiftModelList"));
    }

    @Test
    public void theDetailCountdownCountsDaysAsHoursAndEndsTheProductAtItsDeadline() throws Exception {
        ProjectDetailActivity newHand = start(ProjectDetailActivity.class, showing(featured(3)));
        // hours() reads the countdown as hours, and a value above 24 shows that days are given as
        // hours.
        assertTrue(MainActivityTest.hours(text(newHand, R.id.tv_project_leftover_time)) > 24); // it ends in 2100
        ProjectDetailActivity detail = start(ProjectDetailActivity.class, showing(fixed(1005)));
        ((ProjectModel) ReflectionHelpers.getField(detail, "project")).expirationDate = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("已结束", text(detail, R.id.tv_project_leftover_time));
        assertEquals("已结束", text(detail, R.id.btn_project_invest));
        assertFalse(detail.findViewById(R.id.btn_project_invest).isClickable());
    }

    @Test
    public void aLoadMoreWithoutNetworkOrAnswerIsFinishedAndGivesItsPageBack() throws Exception {
        RegularActivity regular = start(RegularActivity.class, new Intent());
        LoadMoreListView list = (LoadMoreListView) regular.findViewById(R.id.listView);
        // A count above 3 means the first page's rows are in.
        Wait.until(() -> list.getCount() > 3);
        // Reads the static mPagerSize by reflection. A failed load must leave it unchanged.
        int pages = ReflectionHelpers.getStaticField(RegularFragment.class, "mPagerSize");
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) regular.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, loading more is refused with a network-error sheet and the
        // footer hides again.
        shadowOf(net).setActiveNetworkInfo(null);
        View footer = loadMore(list);
        assertEquals("网络错误，请检查网络", sheet());
        assertTrue(footer.getPaddingTop() < 0);
        assertEquals(pages, (int) ReflectionHelpers.getStaticField(RegularFragment.class, "mPagerSize"));

        shadowOf(net).setActiveNetworkInfo(online);
        // With the network back but the API down, the load starts with footer padding 0, then
        // fails and hides the footer without advancing mPagerSize.
        MainActivityTest.serverDown(true);
        assertEquals(0, loadMore(list).getPaddingTop());
        Wait.until(() -> footer.getPaddingTop() < 0);
        assertEquals(pages, (int) ReflectionHelpers.getStaticField(RegularFragment.class, "mPagerSize"));
    }
}
