/*
 * Robolectric tests of the capital-flow screen. open() makes a user the current login, starts the
 * activity and polls until the empty view no longer shows the loading text. The two text() helpers
 * read a TextView by id, either from a row view or from the activity's decor view. One test reads
 * the last adapter row for a seeded account. The other uses a token the server rejects and expects
 * an empty list with the server's message in the empty view.
 */
package cn.dravinia.maoapplication.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.User;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class CapitalFlowActivityTest {

    static CapitalFlowActivity open(User user) {
        // Set first because setupActivity runs the whole create-start-resume sequence, so anything
        // the screen reads at startup must already be in place.
        LoginHelper.getInstance().setCurrentUser(user);
        final CapitalFlowActivity activity = Robolectric.setupActivity(CapitalFlowActivity.class);
        // The empty view holds the loading text until the load ends, and any other text means it
        // has ended. Waiting for that keeps the tests from reading a half-loaded screen.
        Wait.until(() -> !"加载中...".equals(text(activity, R.id.tv_capital_flow_empty)));
        return activity;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(CapitalFlowActivity a, int id) {
        // Looks up through the decor view so any view in the window can be found.
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void showsTheAccountLogOldestLast() throws Exception {
        ListView list = (ListView) open(OnlineDataHelper.getUserAccount("13800000000", "123456")).findViewById(R.id.lv_capital_flow);
        // The last adapter position holds the oldest entry. For this seeded account that is the
        // top-up of 100000.00.
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("充值", text(row, R.id.tv_flow_name));
        assertEquals("100000.00元", text(row, R.id.tv_flow_amount));
    }

    @Test
    public void aTokenTheServerDoesNotKnowShowsItsMessageInPlaceOfTheList() {
        User user = new User();
        // The test server has no record of this token, so the load ends with the expired-account
        // message instead of entries.
        user.mToken = "no-such-token";
        CapitalFlowActivity activity = open(user);
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_capital_flow)).getAdapter().getCount());
        assertEquals("用户账户已经过期，请重新登录", text(activity, R.id.tv_capital_flow_empty));
    }
}
