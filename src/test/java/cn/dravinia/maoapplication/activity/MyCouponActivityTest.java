/*
 * Tests the coupon screen's two tabs, red packets and experience money. It covers loading, the
 * status dropdown filter, pull-up paging, the use buttons that open products, the offline message,
 * the empty-filter hint and the expired-login error view. Tabs are reached as ViewPager children
 * in tab order. A list's adapter count includes one footer row. Logins go through LoginHelper
 * before the screen is built, because the screen loads its lists during setup.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MyCouponActivityTest {

    /**
     * Tab indices, used as ViewPager child positions: red packets first, experience money second.
     */
    private static final int HB = 0, TYJ = 1;

    /** The seed account with red packets of every status and eleven experience cards. */
    private static MyCouponActivity openAsCouponAccount() throws Exception {
        // Logs in over the test server first, since the screen reads the current user as soon as
        // it is set up.
        LoginHelper.getInstance().setCurrentUser(OnlineDataHelper.getUserAccount("13900000071", "123456"));
        return Robolectric.buildActivity(MyCouponActivity.class).setup().get();
    }

    private static View page(MyCouponActivity screen, int tab) {
        return ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getChildAt(tab);
    }

    private static ListView list(MyCouponActivity screen, int tab) {
        return (ListView) page(screen, tab).findViewById(R.id.view_listview);
    }

    /** Waits until a tab's list holds n cards (the pull-up footer left out) and is drawn. */
    private static void waitForCards(MyCouponActivity screen, int tab, int n) {
        // Subtracts the footer from the count. It also requires drawn children, because callers go
        // on to use getChildAt(0).
        Wait.until(() -> list(screen, tab).getAdapter().getCount() - 1 == n
                && list(screen, tab).getChildCount() > 0);
    }

    /** Opens the tab's status dropdown and picks a row: 0 全部, 1 可使用, 2 已使用, 3 已过期. */
    private static void filter(MyCouponActivity screen, int tab, int status) {
        // Tapping the tab's status header opens its list; performItemClick then picks the status
        // row by position, with no view and id 0.
        page(screen, tab).findViewById(R.id.ll_card_status).performClick();
        ListView statuses = (ListView) page(screen, tab).findViewById(R.id.lv_card_status);
        statuses.performItemClick(null, status, 0);
    }

    /** The text of a view in parent, "" while there is none (a list row not yet drawn). */
    private static String text(View parent, int id) {
        // A null parent is allowed, so waits can poll getChildAt(0) before the row exists.
        TextView view = parent == null ? null : (TextView) parent.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static String sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null means no dialog; "" means a dialog without a message view.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), R.id.tv_sheet_message);
    }

    @Test
    public void redPacketsAndExperienceMoneyFilterPageAndOpenTheirProducts() throws Exception {
        MyCouponActivity screen = openAsCouponAccount();
        // The first load shows 3 red packets, and experience money stops at a page of ten.
        waitForCards(screen, HB, 3);
        waitForCards(screen, TYJ, 10);

        // Status 2: the first used red packet shows its product and the amount invested plus the
        // packet.
        filter(screen, HB, 2);
        Wait.until(() -> text(list(screen, HB).getChildAt(0), R.id.hongbaoTip).equals("稳盈3个月"));
        assertEquals("投资金额：￥5000.0+50.0", text(list(screen, HB).getChildAt(0), R.id.tv_left_bottom));
        filter(screen, HB, 3);
        Wait.until(() -> text(list(screen, HB).getChildAt(0), R.id.hongbaoTitle).equals("新手红包"));
        filter(screen, HB, 1);
        Wait.until(() -> text(list(screen, HB).getChildAt(0), R.id.hongbaoTip).equals("使用规则：投资定期标单笔满1000元可用"));
        // An available red packet's use button starts RegularActivity straight away, so no wait is
        // needed.
        list(screen, HB).getChildAt(0).findViewById(R.id.tv_hongbao_touse).performClick();
        assertEquals(RegularActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Experience money comes ten at a time; pulling up brings the eleventh.
        screen.findViewById(R.id.ll_my_tiyanjin).performClick();
        // Switches tabs first so that the pulled list is the one on screen; the pull then loads
        // the eleventh card.
        MessageActivityTest.pullUp(list(screen, TYJ));
        waitForCards(screen, TYJ, 11);
        filter(screen, TYJ, 1);
        waitForCards(screen, TYJ, 1);
        list(screen, TYJ).getChildAt(0).findViewById(R.id.tv_tyj_touse).performClick();
        // This start comes later, so it is awaited. peek leaves the intent queued for
        // getNextStartedActivity.
        Wait.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(TasteProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the product as a serialized ProjectModel; this card's has classId
        // 5.
        assertEquals(5, ((ProjectModel) detail.getSerializableExtra("project")).classId);
    }

    @Test
    public void useButtonsOfflineSayTheNetworkIsDown() throws Exception {
        MyCouponActivity screen = openAsCouponAccount();
        filter(screen, HB, 1);
        waitForCards(screen, HB, 1);
        filter(screen, TYJ, 1);
        waitForCards(screen, TYJ, 1);
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, after both lists have already
        // loaded.
        shadowOf(network).setActiveNetworkInfo(null);

        list(screen, HB).getChildAt(0).findViewById(R.id.tv_hongbao_touse).performClick();
        // Checked right after the click, so the network check happens on the click itself. Each
        // tab's exact message is matched.
        assertEquals("网络错误。请检查网络", sheet());
        list(screen, TYJ).getChildAt(0).findViewById(R.id.tv_tyj_touse).performClick();
        assertEquals("网络错误，请检查网络", sheet());
    }

    @Test
    public void anEmptyFilterShowsTheHintAndAnExpiredLoginTheErrorView() throws Exception {
        // A newly signed-up account has exactly one red packet, none of them used.
        MessageActivityTest.signUp("13907000011");
        MyCouponActivity screen = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        waitForCards(screen, HB, 1);
        filter(screen, HB, 2);
        Wait.until(() -> page(screen, HB).findViewById(R.id.ll_no_msg).getVisibility() == View.VISIBLE);

        // Changes the token on the current user object. Only screens built afterwards load with
        // it.
        LoginHelper.getInstance().getCurrentUser().mToken = "expired";
        MyCouponActivity expired = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        // With the expired login, both tabs must end on the error view rather than the
        // empty-filter hint.
        Wait.until(() -> page(expired, HB).findViewById(R.id.empty).getVisibility() == View.VISIBLE
                && page(expired, TYJ).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }
}
