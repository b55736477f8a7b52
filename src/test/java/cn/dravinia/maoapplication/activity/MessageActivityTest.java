package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.User;
import server.ReplacementServer;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class MessageActivityTest {

    private final ReplacementServer server = TestServer.get();

    /** Logs in a newly registered account, which has one message ("注册成功") and the seed's two notices. */
    static User signUp(String mobile) throws Exception {
        OnlineDataHelper.getRegSmsCode(mobile, "860000000000001");
        OnlineDataHelper.getUserRegister(mobile, "123456", TestServer.get().smsCodeSent(mobile, "1"), "860000000000001", "");
        User user = OnlineDataHelper.getUserAccount(mobile, "123456");
        LoginHelper.getInstance().setCurrentUser(user);
        return user;
    }

    /** The screen as UserFragment's 消息 opens it. */
    private static Activity open() {
        return Robolectric.buildActivity(MessageActivity.class).setup().get();
    }

    /** The page of a tab: 0 消息, 1 公告. */
    private static View page(Activity screen, int tab) {
        return ((ViewPager) screen.findViewById(R.id.viewpager)).getChildAt(tab);
    }

    private static ListView list(Activity screen, int tab) {
        return (ListView) page(screen, tab).findViewById(R.id.view_listview);
    }

    /** Rows loaded into a tab's list (the pull-up footer left out). */
    private static int rows(Activity screen, int tab) {
        return list(screen, tab).getAdapter().getCount() - 1;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String record(String mobile) {
        try {
            return server.userRecord(mobile);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Scrolls the list to its end and drags it up past the footer, as a finger does. */
    static void pullUp(ListView list) {
        list.setSelection(list.getCount() - 1);
        Wait.until(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        int y = layout.getHeight() - 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (; y > 10; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y - 20, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void messagesAndNoticesShowUnreadAndAreMarkedReadOnTheServer() throws Exception {
        String mobile = "13907000001";
        signUp(mobile);
        for (int i = 1; i <= 21; i++) {
            server.addMessage(mobile, "投资成功" + i, "您投资的项目" + i + "已成功");
        }
        for (int i = 3; i <= 21; i++) {
            server.addNotice("公告" + i, "第" + i + "条公告");
        }
        Activity screen = open();
        Wait.until(() -> rows(screen, 0) == 20 && rows(screen, 1) == 20);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_new_msg).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_new_gonggao).getVisibility());
        ListView messages = list(screen, 0);
        // At the top, as on a phone: after some other tests the window is out of touch mode and
        // the list keeps its selection on the last row.
        messages.setSelection(0);
        Wait.until(() -> messages.getFirstVisiblePosition() == 0);
        View newest = messages.getChildAt(0);
        assertEquals("投资成功21", text(newest, R.id.tvMsgTitle));

        // Opening an unread message shows it and marks it read on the server.
        newest.performClick();
        assertEquals("　　您投资的项目21已成功", text(newest, R.id.tv_msg_info));
        Wait.until(() -> record(mobile).contains("\"isRead\":1"));

        // Pulling up brings the next page, the oldest: the registration message, even when an
        // unread message is opened while the page loads.
        pullUp(messages);
        messages.getChildAt(0).performClick();
        Wait.until(() -> rows(screen, 0) == 22);
        assertEquals("没有更多了", text(page(screen, 0), R.id.pull_to_refresh_text));

        // On the notice tab, the next page of notices stays on that tab, and 全部标为已读 marks all
        // notices read.
        screen.findViewById(R.id.ll_my_gonggao).performClick();
        pullUp(list(screen, 1));
        Wait.until(() -> rows(screen, 1) == 21);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        TextView markAll = (TextView) screen.findViewById(R.id.tv_title_right);
        assertEquals("全部标为已读", markAll.getText().toString());
        markAll.performClick();
        Wait.until(() -> screen.findViewById(R.id.iv_new_gonggao).getVisibility() == View.GONE);
        assertEquals(21, new JSONObject(server.userRecord(mobile)).getJSONArray("readNotices").length());
        assertFalse(markAll.isClickable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_new_msg).getVisibility());

        // On the message tab, after two pages, it reloads the first page.
        screen.findViewById(R.id.ll_my_msg).performClick();
        markAll.performClick();
        Wait.until(() -> screen.findViewById(R.id.iv_new_msg).getVisibility() == View.GONE && rows(screen, 0) == 20);
    }

    @Test
    public void anExpiredLoginShowsTheEmptyPages() throws Exception {
        User user = signUp("13907000002");
        user.mToken = "expired";
        Activity screen = open();
        Wait.until(() -> page(screen, 1).findViewById(R.id.loading).getVisibility() == View.GONE
                && page(screen, 0).findViewById(R.id.loading).getVisibility() == View.GONE);
        for (int tab = 0; tab < 2; tab++) {
            assertEquals(View.VISIBLE, page(screen, tab).findViewById(R.id.ll_no_msg).getVisibility());
            assertEquals(0, rows(screen, tab));
        }
        assertTrue(screen.findViewById(R.id.iv_new_msg).getVisibility() == View.GONE);
    }
}
