/*
 * Robolectric tests of the investment-records screen and its three tabs, run against the shared
 * test server. records() logs in a freshly added investor and clicks a tab header. page() finds a
 * tab's fragment view by fragment type and its isDingqi argument. rows() waits for loading to end
 * with an exact row count and then inflates each row. filter() opens a page's status dropdown and
 * clicks the matching entry. investment() reads one investment back from the server's account
 * JSON, and confirm() fills the latest dialog's pay password and presses OK. The tests cover
 * per-status lists, redemption and its cancelling, opening products only online, reloading an
 * empty list, and teardown during dropdown slides.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.fragment.RecordMonthUpFragment;
import cn.dravinia.maoapplication.model.ProjectModel;
import server.ReplacementServer;
import server.TestServer;

import static android.os.Looper.getMainLooper;
import static cn.dravinia.maoapplication.activity.MainActivityTest.logIn;
import static cn.dravinia.maoapplication.activity.MainActivityTest.press;
import static cn.dravinia.maoapplication.activity.MainActivityTest.sheet;
import static cn.dravinia.maoapplication.activity.MainActivityTest.text;
import static cn.dravinia.maoapplication.activity.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The investment records of an investor with records of every kind (a copy of the seed's). */
@RunWith(AppTestRunner.class)
public class InvestRecordActivityTest {
    /**
     * The one shared server. Each test adds its own investor under a distinct mobile so their
     * records stay apart.
     */
    private final ReplacementServer server = TestServer.get();

    /** The records screen of a fresh investor, on the tab of that header label. */
    private InvestRecordActivity records(String mobile, int tab) throws Exception {
        // The investor that addInvestor returns is logged in through MainActivityTest.logIn before
        // the screen starts, so the screen loads that investor's records.
        logIn(server.addInvestor(mobile));
        InvestRecordActivity a = Robolectric.setupActivity(InvestRecordActivity.class);
        // setupActivity has already run the full startup, so the click selects the tab whose
        // header has this id.
        a.findViewById(tab).performClick();
        return a;
    }

    /** The page of the tab: 0 fixed-term, 1 month-up, 2 monthly interest. */
    private static View page(InvestRecordActivity a, int tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // A fixed-term page is marked by an isDingqi argument set to true. A missing argument
            // bundle counts as false.
            boolean fixed = f.getArguments() != null && f.getArguments().getBoolean("isDingqi");
            // A RecordMonthUpFragment maps to 1, other isDingqi fragments to 0 and the rest to 2.
            // If no fragment matches, the method returns null.
            if ((f instanceof RecordMonthUpFragment ? 1 : fixed ? 0 : 2) == tab) {
                return f.getView();
            }
        }
        return null;
    }

    /** The rows of a page's list once loaded, as the list shows them. */
    private static View[] rows(InvestRecordActivity a, int tab, int count) {
        View page = page(a, tab);
        // Requires both the hidden spinner and the exact count, so neither a list still loading
        // nor one with stale rows can pass.
        until(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE
                && ((ListView) page.findViewById(R.id.lv_investment)).getAdapter().getCount() == count);
        ListView list = (ListView) page.findViewById(R.id.lv_investment);
        View[] rows = new View[count];
        for (int i = 0; i < count; i++) {
            // Calling getView with no recycled view inflates a fresh row, bound as the list would
            // show it.
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    /** Picks a status from the page's dropdown. */
    private static void filter(InvestRecordActivity a, int tab, String status) {
        View page = page(a, tab);
        page.findViewById(R.id.ll_record_status).performClick();
        ListView down = (ListView) page.findViewById(R.id.lv_down_info);
        // Clicks every entry equal to the status. If none matches, the assertion below fails,
        // because the label does not change.
        for (int i = 0; i < down.getAdapter().getCount(); i++) {
            if (status.equals(down.getAdapter().getItem(i))) {
                down.performItemClick(down.getAdapter().getView(i, null, down), i, i);
            }
        }
        assertEquals(status, text(page, R.id.tv_record_status));
    }

    private JSONObject investment(String mobile, long investId) throws Exception {
        // The server keys accounts by "token-" plus the mobile. The method returns null if no
        // investment has this investId.
        JSONArray all = new JSONObject(server.account("token-" + mobile)).getJSONArray("investments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("investId") == investId) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Types the pay password into the redemption dialog and confirms. */
    private static void confirm(String password) {
        // Takes the most recent dialog, which must be the redemption dialog opened by the last
        // tap.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_shuhui_paypassword)).setText(password);
        d.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void tabsListTheRecordsOfEachStatus() throws Exception {
        InvestRecordActivity a = records("13988880001", R.id.tv_regular_record);
        // The fixed-term page holds two records before any status is picked.
        View[] fixed = rows(a, 0, 2);
        assertEquals("稳盈3个月", text(fixed[0], R.id.title));
        assertEquals("9950.00+50.00元", text(fixed[0], R.id.numText));
        filter(a, 0, "还款中");
        // Each pick reloads the page, and rows() waits until the new single row is in.
        assertEquals("5/6", text(rows(a, 0, 1)[0], R.id.huankuanDateText));
        filter(a, 0, "已还款");
        assertEquals("5443.84元", text(rows(a, 0, 1)[0], R.id.dateText));

        a.findViewById(R.id.tv_monthup_record).performClick();
        assertEquals("申请赎回", text(rows(a, 1, 1)[0], R.id.tv_shuhui));
        filter(a, 1, "已赎回");
        assertEquals("10000.00元", text(rows(a, 1, 1)[0], R.id.tv_invest_num));

        a.findViewById(R.id.tv_no_regular_record).performClick();
        View current = rows(a, 2, 1)[0];
        assertEquals("8000.00元", text(current, R.id.numText));
        assertEquals("年化收益：4.5%", text(current, R.id.tv_nianhua));
        filter(a, 2, "已赎回");
        assertEquals("3000.00元", text(rows(a, 2, 1)[0], R.id.numText));
        filter(a, 2, "申购中");
        // A status with no records shows the empty view instead of rows.
        until(() -> page(a, 2).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void redeemingAHoldingNeedsTheRightPayPassword() throws Exception {
        InvestRecordActivity a = records("13988880002", R.id.tv_no_regular_record);
        rows(a, 2, 1)[0].findViewById(R.id.tv_shuhui).performClick();
        // An empty password is refused with a toast straight away, so this check does not poll.
        confirm("");
        assertEquals("请输入支付密码", ShadowToast.getTextOfLatestToast());
        confirm("000000");
        // A wrong password has to go through the server first, so the toast is polled for.
        until(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        confirm("123456");
        until(() -> sheet() != null && sheet().startsWith("赎回申请成功"));
        // The redeemed holding leaves the list at once, and the server's investment 511 now has a
        // redeemTime.
        assertEquals(0, ((ListView) page(a, 2).findViewById(R.id.lv_investment)).getAdapter().getCount());
        assertTrue(investment("13988880002", 511).has("redeemTime"));
        // Under the redeeming status, that holding appears as the only row.
        filter(a, 2, "赎回中");
        rows(a, 2, 1);
    }

    @Test
    public void aMonthUpRedemptionIsAppliedForAndCancelled() throws Exception {
        InvestRecordActivity a = records("13988880003", R.id.tv_monthup_record);
        rows(a, 1, 1)[0].findViewById(R.id.tv_shuhui).performClick();
        confirm("000000");
        until(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        confirm("123456");
        until(() -> sheet() != null && sheet().startsWith("赎回申请成功"));
        // After the application the row's button shows the cancel action. It is polled because the
        // list reloads.
        until(() -> "取消赎回".equals(text(rows(a, 1, 1)[0], R.id.tv_shuhui)));
        assertTrue(investment("13988880003", 521).has("applyTime"));

        // Tapping again asks for confirmation in a sheet. Confirming cancels the application, and
        // the button goes back to applying.
        rows(a, 1, 1)[0].findViewById(R.id.tv_shuhui).performClick();
        assertEquals("确定取消赎回？", sheet());
        press("确定");
        until(() -> "已取消赎回".equals(sheet()));
        until(() -> "申请赎回".equals(text(rows(a, 1, 1)[0], R.id.tv_shuhui)));
    }

    @Test
    public void aRecordOpensItsProductOnlyOnline() throws Exception {
        InvestRecordActivity a = records("13988880004", R.id.tv_regular_record);
        rows(a, 0, 2)[0].findViewById(R.id.my_invested_project).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The fixed-term row passes the detail screen a ProjectModel with borrowId 1005.
        assertEquals(1005, ((ProjectModel) detail.getSerializableExtra("project")).borrowId);

        a.findViewById(R.id.tv_monthup_record).performClick();
        rows(a, 1, 1)[0].findViewById(R.id.my_invested_project).performClick();
        // This start is checked without polling, because the month-up row starts its detail screen
        // at once.
        assertEquals(MonthupDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With no active network, the next tap shows the network-error sheet instead of opening a
        // screen.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rows(a, 0, 2)[0].findViewById(R.id.my_invested_project).performClick();
        assertEquals("网络请求错误", sheet());
    }

    @Test
    public void tappingAnEmptyListLoadsItAgain() throws Exception {
        InvestRecordActivity a = records("13988880005", R.id.tv_monthup_record);
        // Waits for the month-up row, then picks statuses under which the month-up and
        // current-holding pages are expected to be empty.
        rows(a, 1, 1);
        filter(a, 1, "赎回中");
        filter(a, 2, "申购中");
        for (int tab = 1; tab <= 2; tab++) {
            View page = page(a, tab);
            // The page must be settled, with the empty view showing and loading done, before the
            // tap.
            until(() -> page.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                    && page.findViewById(R.id.loading).getVisibility() == View.GONE);
            page.findViewById(R.id.empty).performClick();
            // Tapping the empty view shows the spinner at once, which means a reload has started.
            // The next line waits for that reload to end.
            assertEquals(View.VISIBLE, page.findViewById(R.id.loading).getVisibility());
            until(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE);
        }
    }

    @Test
    public void leavingWhileAStatusMenuSlidesOpenCrashesNothing() throws Exception {
        ActivityController<InvestRecordActivity> screen = Robolectric.buildActivity(InvestRecordActivity.class).setup();
        // Opens the status dropdowns on the month-up and current-holding pages so their slides are
        // running while the activity is torn down.
        page(screen.get(), 1).findViewById(R.id.ll_record_status).performClick();
        page(screen.get(), 2).findViewById(R.id.ll_record_status).performClick();
        screen.pause().stop().destroy();
        Thread.sleep(300); // the slides take about 160 ms
        shadowOf(getMainLooper()).idle(); // and the steps they posted run
    }
}
