/*
 * Robolectric tests drive MainActivity against a test server: helpers log in, build the screen,
 * click views and then read the next started intent, the latest dialog's message or a view's text.
 * Every wait goes through until, which advances the main looper between checks so posted loads,
 * timers and layout can run. Several pieces of static state outlive a test and are reset or
 * restored by hand: LoginHelper's user before each test, MainActivity's noRead after it, the API
 * prefix in WebConfig inside finally blocks, and FocusViewController's instance in one test.
 * Finance pages are reached through the private financeFragment field and its child fragment
 * manager.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.fragment.CurrentFragment;
import cn.dravinia.maoapplication.fragment.HomeFragment;
import cn.dravinia.maoapplication.fragment.MonthUpFragment;
import cn.dravinia.maoapplication.fragment.NewHandFragment;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.logic.controller.FocusViewController;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import server.ReplacementServer;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs: home, finance (with the month-up detail) and the user's own. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Tests add accounts on this server and build expected URLs from its url().
     */
    private final ReplacementServer server = TestServer.get();

    @Before
    public void loggedOut() {
        // Each test starts logged out, and only logIn changes that.
        LoginHelper.getInstance().setCurrentUser(null);
    }

    /**
     * The field is set by name, so renaming it in MainActivity breaks this teardown when the tests
     * run, not when they compile.
     */
    @After
    public void noUnreadCountLeft() {
        // The count a main screen fetched stays for the screens after it, in the next tests too.
        ReflectionHelpers.setStaticField(MainActivity.class, "noRead", 0);
    }

    /** Logs in as a login leaves the app: the user held and saved. */
    static User logIn(String token) throws Exception {
        // The user is fetched from the server for the token, then given to both the in-memory
        // holder and the saved preferences, so code reading either one sees the login.
        User user = OnlineDataHelper.getUserInfo(token);
        LoginHelper.getInstance().setCurrentUser(user);
        UserCacheController.getPreferences().setUser(user);
        return user;
    }

    /** Waits, letting the clock run so that the screen lays itself out as it changes. */
    static void until(Wait.Condition condition) {
        // Each check first runs the main looper tasks due within the next 20 ms; without moving
        // the clock, delayed callbacks and loads would never finish and the condition could not
        // change.
        Wait.until(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.holds();
        });
    }

    static MainActivity main() {
        // setupActivity runs create, start and resume, and main returns only once the first
        // product row has a non-empty title, meaning the home list has loaded.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        until(() -> text(product(main, 0), R.id.tv_home_project_title).length() > 0);
        return main;
    }

    /** The home list's row of the i-th featured product, as the list shows it when scrolled to. */
    static View product(MainActivity main, int i) {
        ListView list = (ListView) main.findViewById(R.id.lv_home_invest);
        // Adapter position 0 is not a product, so product i is position i + 1; passing no recycled
        // view builds a fresh row, which is why it can be read without the list having scrolled to
        // it.
        return list.getAdapter().getView(i + 1, null, list);
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call reports one start
        // only once: the class name for an explicit intent, the action for an implicit one such as
        // ACTION_DIAL, and null when nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    static String sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when the latest one is no longer showing, or when it has
        // no message view.
        TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_sheet_message);
        return message == null ? null : message.getText().toString();
    }

    static void press(String button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Clicks whichever of the two sheet buttons carries that text; if neither matches, nothing
        // is clicked; a dialog must already have been shown.
        for (int id : new int[]{R.id.tv_sheet_positive, R.id.tv_sheet_negative}) {
            if (button.equals(((TextView) d.findViewById(id)).getText().toString())) {
                d.findViewById(id).performClick();
            }
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window from its decor view, so views inside fragments are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The view of the finance page of that class, once its product has arrived. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        return finance(main, type).getView();
    }

    /** The finance page of that class (a page of the finance tab's own), once its product has arrived. */
    static Fragment finance(MainActivity main, Class<? extends Fragment> type) {
        // The tab is clicked first so the finance fragment is shown before its private field is
        // read.
        main.findViewById(R.id.tv_main_finance).performClick();
        Fragment tab = ReflectionHelpers.getField(main, "financeFragment");
        // A one-element array lets the lambda store the page, since a local captured by a lambda
        // must be effectively final.
        Fragment[] page = new Fragment[1];
        until(() -> {
            List<Fragment> pages = tab.getChildFragmentManager().getFragments();
            // A null fragment list is treated as empty.
            for (Fragment f : pages == null ? new ArrayList<Fragment>() : pages) {
                // A page counts as arrived once its loading view is GONE; if several match, the
                // last in the list is kept.
                if (type.isInstance(f) && f.getView() != null && f.getView().findViewById(R.id.loading).getVisibility() == View.GONE) {
                    page[0] = f;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    @Test
    public void homeShowsBannersCardsAndTheFourProductsEachOpeningItsScreen() {
        MainActivity main = main();
        String[] screens = {ProjectDetailActivity.class.getName(), TasteProjectDetailActivity.class.getName(),
                MonthupDetailActivity.class.getName(), ProjectDetailActivity.class.getName()};
        // In list order the four products open these screens with these class ids, e.g. product 2
        // has class id 6 and opens the month-up detail.
        int[] classIds = {3, 5, 6, 4};
        for (int i = 0; i < 4; i++) {
            product(main, i).findViewById(R.id.ll_home_project).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i], intent.getComponent().getClassName());
            // The project travels as a serialized ProjectModel extra.
            assertEquals(classIds[i], ((ProjectModel) intent.getSerializableExtra("project")).classId);
        }

        ViewPager banners = (ViewPager) main.findViewById(R.id.scrollViewPager);
        // The banner pager fills asynchronously, so the first page is clicked only once it exists.
        until(() -> banners.getChildCount() > 0);
        banners.getChildAt(0).performClick();
        assertEquals(server.url() + "/h5/partake.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        main.findViewById(R.id.ll_home_header_gift).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/mobile/herong_phone/dravinia.html?from=android"));
        main.findViewById(R.id.ll_home_header_safe).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/h5/safeInsurance.html"));
        main.findViewById(R.id.ll_home_header_invite).performClick();
        // Invite without a login leads to the login screen.
        assertEquals(LoginActivity.class.getName(), started(main));
    }

    /** Pulls a tab's list down as a user does: the layout shows its spinner and tells the tab. */
    static void pull(MainActivity main, int layout) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(layout);
        // setRefreshing shows the spinner but does not call the listener, so the loop calls
        // onRefresh on each fragment whose view holds that layout, as a user's pull would.
        refresh.setRefreshing(true);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SwipeRefreshLayout.OnRefreshListener && f.getView() != null && f.getView().findViewById(layout) != null) {
                ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
            }
        }
        // pull returns only after the fragment itself turns the spinner off, whether the load
        // succeeded or failed.
        until(() -> !refresh.isRefreshing());
    }

    @Test
    public void pullingHomeAndTheUserTabReloadsThem() throws Exception {
        String token = server.addAccount("13977770004", true);
        logIn(token);
        MainActivity main = main();
        pull(main, R.id.cstr_home_refresh);
        main.findViewById(R.id.tv_main_user).performClick();
        until(() -> main.findViewById(R.id.srl_user_refresh) != null);
        // The wait below passes only if pulling the user tab refetches the user and the held
        // balance shows this withdraw.
        OnlineDataHelper.getMyCash("100", "123456"); // a withdraw made elsewhere
        pull(main, R.id.srl_user_refresh);
        until(() -> LoginHelper.getInstance().getCurrentUser().mBalanceNum == 99900);
    }

    /** Points the app's API at the server of this origin ("http://host:port"). */
    static void apiAt(String origin) {
        // Only the client API prefix changes; the origin given is followed by "/client/".
        ReflectionHelpers.setStaticField(WebConfig.class, "ONLINE_URL_PRE", origin + "/client/");
    }

    /** Points the app's API at a port where nothing answers, or back at the server. */
    static void serverDown(boolean down) {
        // Restoring uses WebConfig.IMAGE_URL_PRE as the origin, so the test setup must have that
        // prefix pointing at the test server.
        apiAt(down ? "http://127.0.0.1:1" : WebConfig.IMAGE_URL_PRE);
    }

    @Test
    public void pullingHomeStopsItsSpinnerWhenTheListCannotLoad() {
        MainActivity main = main();
        // The server fails: three retries at most, then the spinner stops.
        serverDown(true);
        // The finally restores the server even when the pull's wait fails, so later tests do not
        // hit the dead port.
        try {
            pull(main, R.id.cstr_home_refresh);
        } finally {
            serverDown(false);
        }
        // No network: nothing is loaded and the spinner stops.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the pull must still end with the spinner stopped.
        pull(main, R.id.cstr_home_refresh);
    }

    @Test
    public void bannersArrivingAfterTheFirstLayoutShowTheirImagesAndTurnedPagesGo() {
        ReflectionHelpers.setStaticField(FocusViewController.class, "mInstance", null); // no banners held yet
        MainActivity main;
        ViewPager banners;
        // The screen is built while the server is down, so its first layout happens without banner
        // data.
        serverDown(true);
        try {
            main = Robolectric.setupActivity(MainActivity.class);
            banners = (ViewPager) main.findViewById(R.id.scrollViewPager);
            // The pager has pages even before any banner data arrives.
            until(() -> banners.getChildCount() > 0);
        } finally {
            serverDown(false);
        }
        // With the server back, the pull loads the banners after that first layout.
        pull(main, R.id.cstr_home_refresh);
        until(() -> FocusViewController.getInstance().getFocusModelList() != null);
        // The first page's image view must have been given a controller, which shows that the late
        // banners were bound to pages already laid out.
        assertTrue(((SimpleDraweeView) banners.getChildAt(0).findViewById(R.id.sdv_home_banner)).hasController());
        for (int i = 1; i <= 6; i++) {
            // Pages are turned one by one without smooth scrolling; with ViewPager's default
            // offscreen limit of one, only the current page and its two neighbours stay as
            // children, hence 3.
            banners.setCurrentItem(i, false);
        }
        assertEquals(3, banners.getChildCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void financePagesShowTheirProductsAndInvestNeedsALogin() throws Exception {
        MainActivity main = main();
        View newHand = page(main, NewHandFragment.class);
        assertEquals("新人宝", text(newHand, R.id.tv_new_hand_project_title));
        assertEquals("月跃升", text(page(main, MonthUpFragment.class), R.id.tv_monthup_project_title));
        View current = page(main, CurrentFragment.class);
        assertEquals("活期宝", text(current, R.id.tv_new_hand_project_title));
        // The countdown shows hours, minutes and seconds, with seconds from 0 to 59.
        assertTrue(text(current, R.id.tv_new_hand_leftover_time).matches("剩余时间：\\d+时\\d+分[0-5]?\\d秒"));
        // Its detail tabs in its own pager (not the month-up page's beside it).
        main.findViewById(R.id.ll_finance_current).performClick();
        until(() -> ((ViewGroup) current.findViewById(R.id.view_pager)).getChildCount() > 0);

        // Logged out, investing shows the login sheet instead of opening a screen.
        current.findViewById(R.id.btn_new_hand_invest).performClick();
        assertEquals("登录后才能进行投标，请登录", sheet());
        press("去登录");
        assertEquals(LoginActivity.class.getName(), started(main));

        logIn(server.addAccount("13977770001", true));
        newHand.findViewById(R.id.btn_new_hand_invest).performClick();
        // After a login the invest screen starts asynchronously, so the test waits for it.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent invest = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectInvestActivity.class.getName(), invest.getComponent().getClassName());
        // Class id 3 is the new-hand product, the same one home lists first.
        assertEquals(3, ((ProjectModel) invest.getSerializableExtra("project")).classId);

        // A token the server rejects makes the next invest attempt show the expiry sheet.
        UserCacheController.getPreferences().setUserToken("expired");
        current.findViewById(R.id.btn_new_hand_invest).performClick();
        until(() -> "用户账户已经过期，请重新登录".equals(sheet()));
    }

    @Test
    public void monthUpDetailFromHomeMovesWithItsSlider() {
        MainActivity main = main();
        product(main, 2).findViewById(R.id.ll_home_project).performClick();
        // The detail screen is built from the very intent the home row started, so it gets the
        // same project extra.
        Activity detail = Robolectric.buildActivity(MonthupDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, detail.findViewById(R.id.btn_monthup_invest).getVisibility());
        assertEquals("4.25元", text(detail, R.id.tv_month_income_money));
        ((AppCompatSeekBar) detail.findViewById(R.id.sb_month_now)).setProgress(11);
        assertEquals("12个月", text(detail, R.id.tv_project_invest_status));
        assertEquals("11.5%", text(detail, R.id.tv_month_income));
        assertEquals("11.50元", text(detail, R.id.tv_month_income_money));
        detail.findViewById(R.id.btn_bottom_invest).performClick();
        assertEquals("登录后才能进行投标，请登录", sheet());
    }

    @Test
    public void userTabNeedsALoginThenShowsTheAccountAndReachesEveryScreen() throws Exception {
        // The controller is kept so that the test can pause and resume the screen after logging
        // in.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_main_user).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        // Logged out, the user tab never lays out its content, so its refresh layout is absent.
        assertNull(main.findViewById(R.id.srl_user_refresh));

        logIn(server.addInvestor("13977770002"));
        controller.pause().resume(); // back from the login
        main.findViewById(R.id.tv_main_user).performClick();
        until(() -> main.findViewById(R.id.srl_user_refresh) != null);
        // These amounts come from the account that addInvestor creates.
        assertEquals("105000.00", text(main, R.id.tv_user_total_money));
        assertEquals("50000.00元", text(main, R.id.tv_user_usable_money));
        assertEquals("3600.00元", text(main, R.id.tv_user_income));
        // The unread-message mark appears only after an asynchronous fetch, hence the wait.
        until(() -> main.findViewById(R.id.iv_user_have_msg).getVisibility() == View.VISIBLE);

        // rows and screens are parallel arrays; both the header's info and account rows lead to
        // AccountSafeActivity.
        int[] rows = {R.id.rl_user_header_container, R.id.ll_user_info, R.id.ll_user_account, R.id.iv_user_menu,
                R.id.ll_user_recharge, R.id.ll_user_withdraw, R.id.ll_user_invested_project, R.id.ll_user_cash_flow,
                R.id.ll_user_request_friend, R.id.ll_user_coupon, R.id.rl_user_message, R.id.ll_user__more};
        Class<?>[] screens = {TotalMoneyActivity.class, AccountSafeActivity.class, AccountSafeActivity.class,
                CaptureActivity.class, RechargeActivity.class, WithdrawActivity.class, InvestRecordActivity.class,
                CapitalFlowActivity.class, BrowserActivity.class, MyCouponActivity.class, MessageActivity.class,
                MoreActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // started consumes each intent, so each assertion sees only the start from that click.
            assertEquals(screens[i].getName(), started(main));
        }
        main.findViewById(R.id.tv_user_custom_service).performClick();
        // Pressing the call button of the service sheet starts a dial intent.
        press("呼叫");
        assertEquals(Intent.ACTION_DIAL, started(main));
    }

    @Test
    public void rechargeAndWithdrawAskForARealNameAndACardFirst() throws Exception {
        User user = logIn(server.addAccount("13977770003", false));
        MainActivity main = main();
        main.findViewById(R.id.tv_main_user).performClick();
        until(() -> main.findViewById(R.id.ll_user_recharge) != null);
        main.findViewById(R.id.ll_user_recharge).performClick();
        // The account was created with false, and recharging first asks for the real name.
        assertEquals("您尚未实名认证，请先实名认证", sheet());
        press("去认证");
        assertEquals(RealNameActivity.class.getName(), started(main));

        // Changes the User returned by logIn, the one given to LoginHelper, so the next check
        // passes the real-name step without the server.
        user.mStatusRealName = 1; // as after verifying the real name
        main.findViewById(R.id.ll_user_withdraw).performClick();
        assertEquals("您还未绑定银行卡", sheet());
        press("绑定");
        assertEquals(BindBankCardTipActivity.class.getName(), started(main));
    }

    /** The hours of a countdown without days ("剩余时间：30时5分9秒" gives 30). */
    static long hours(String countdown) {
        assertTrue(countdown, countdown.matches("剩余时间：\\d+时\\d+分[0-5]?\\d秒"));
        // The prefix "剩余时间：" has 5 characters and the prefix itself contains 时 at index 2, so the
        // search starts at 5: "剩余时间：30时5分9秒" finds 时 at 7 and parses "30".
        return Long.parseLong(countdown.substring(5, countdown.indexOf('时', 5)));
    }

    @Test
    public void financeCountdownsCountDaysAsHoursTickOnceASecondAfterReloadsAndEndAtTheDeadline() {
        MainActivity main = main();
        // Both pages are found before the reloads, so the reloads act on pages already counting
        // down.
        Fragment[] pages = {finance(main, NewHandFragment.class), finance(main, CurrentFragment.class)};
        for (int reload = 0; reload < 2; reload++) {
            // Two reloads in a row must not leave extra timers running: the check below expects
            // one text change per page per second.
            main.startLoadData();
            Wait.settle();
        }
        int[] ticks = new int[2];
        for (int i = 0; i < 2; i++) {
            TextView left = (TextView) pages[i].getView().findViewById(R.id.tv_new_hand_leftover_time);
            assertTrue(hours(left.getText().toString()) > 24); // the products end in 2100
            final int page = i;
            // Counts text changes on each page's countdown.
            left.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ticks[page]++;
                }

                public void afterTextChanged(android.text.Editable s) {
                }
            });
        }
        // One second of clock gives exactly one change per page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ticks[0]);
        assertEquals(1, ticks[1]);

        for (Fragment page : pages) {
            ((ProjectModel) ReflectionHelpers.getField(page, "project")).expirationDate = System.currentTimeMillis();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (Fragment page : pages) {
            assertEquals("已结束", text(page.getView(), R.id.tv_new_hand_leftover_time));
            assertEquals("已结束", text(page.getView(), R.id.btn_new_hand_invest));
            // Ended products show 已结束 on both the countdown and the invest button, and the button
            // can no longer be clicked.
            assertFalse(page.getView().findViewById(R.id.btn_new_hand_invest).isClickable());
        }
    }

    @Test
    public void financePagesShowInTheFinanceTabOfARecreatedScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int recreated = 0; recreated < 2; recreated++) {
            if (recreated == 1) {
                // recreate replaces the activity, so controller.get() below returns the new one.
                controller.recreate(); // as on turning the device
            }
            MainActivity main = controller.get();
            main.findViewById(R.id.tv_main_finance).performClick();
            until(() -> {
                // The finance fragment is read anew from the current activity, since the recreated
                // screen holds a new one.
                View title = ((Fragment) ReflectionHelpers.getField(main, "financeFragment")).getView().findViewById(R.id.tv_new_hand_project_title);
                return title != null && "新人宝".equals(((TextView) title).getText().toString());
            });
        }
    }
}
