/*
 * Tests the More screen: the update check and the sheet it shows, feedback sending, the About
 * screen and sharing. Each test gets its own More screen from the field initializer, since JUnit
 * makes a new test instance per test method. The logged-in user is shared through the LoginHelper
 * singleton, and server state through TestServer. Sheets are read from the latest dialog, and
 * toasts from the latest toast. Network answers arrive later, so those checks poll with Wait.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.model.User;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MoreActivityTest {

    private MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

    /** Taps a row of the More screen and starts the screen it opens. */
    private <T extends android.app.Activity> T open(int row, Class<T> type) {
        more.findViewById(row).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue. Building the target from
        // that same intent hands its extras, such as back_name, to the opened screen.
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals("更多", intent.getStringExtra("back_name"));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns "" when there is no dialog or it has no such view, so callers can call startsWith
     * while polling before any sheet appears.
     */
    private static String sheetText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    private static void waitForSheet(final String start) {
        Wait.until(new Wait.Condition() {
            @Override
            public boolean holds() {
                return sheetText(R.id.tv_sheet_message).startsWith(start);
            }
        });
    }

    /**
     * equals is called on the expected text, so a null latest toast gives false instead of
     * throwing.
     */
    private static void waitForToast(final String text) {
        Wait.until(new Wait.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aNewerVersionOnTheServerIsOfferedAndOpensItsDownload() {
        more.findViewById(R.id.ll_more_update).performClick();
        // The message is matched by its start: version, then the changelog line.
        waitForSheet("版本号：1.1\n更新日志：\n优化投资流程");
        assertEquals("新版本", sheetText(R.id.tv_sheet_title));

        // The positive button is expected to open the download page with an ACTION_VIEW intent,
        // not an in-app screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sheet_positive).performClick();
        Intent view = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(WebConfig.IMAGE_URL_PRE + "/h5/download.html", view.getDataString());
    }

    @Test
    public void withTheServersVersionInstalledItSaysItIsTheLatest() {
        // Raises the installed versionCode to 2 through the package-manager shadow. With that, the
        // same check answers with the latest-version sheet instead of the offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(more.getPackageName()).versionCode = 2;
        more.findViewById(R.id.ll_more_update).performClick();
        waitForSheet("当前已经是最新版本");
    }

    @Test
    public void anUpdateCheckAnsweringAfterTheScreenIsGoneShowsNothing() {
        // Uses its own controller so that this screen, not the field's, can be taken down while
        // the check is still pending.
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        controller.get().findViewById(R.id.ll_more_update).performClick();
        controller.pause().stop().destroy();
        // Lets the pending answer arrive after destroy. The check then passes only if that answer
        // produced no version sheet; "" from sheetText also passes.
        Wait.settle();
        assertFalse(sheetText(R.id.tv_sheet_message).startsWith("版本号"));
    }

    /**
     * Installs a fresh User carrying only the given token as the current user. It then opens
     * Feedback from its More row, fills both fields and sends. The screen is returned so callers
     * can check its state.
     */
    private FeedbackActivity feedbackAs(String token, String content, String contact) {
        User user = new User();
        user.mToken = token;
        LoginHelper.getInstance().setCurrentUser(user);
        FeedbackActivity feedback = open(R.id.ll_more_feedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_fb_content)).setText(content);
        ((EditText) feedback.findViewById(R.id.et_fb_contact)).setText(contact);
        feedback.findViewById(R.id.btn_fb_send).performClick();
        return feedback;
    }

    @Test
    public void feedbackIsSentAndKeptByTheServer() {
        FeedbackActivity feedback = feedbackAs("seed-token", "希望增加夜间模式", "13800000000");
        waitForToast("感谢您的反馈，我们会尽快处理");
        // Success both shows the toast and closes the screen. The server keeps the content as a
        // JSON field.
        assertTrue(feedback.isFinishing());
        assertTrue(TestServer.get().feedbacks().contains("\"content\":\"希望增加夜间模式\""));
    }

    @Test
    public void feedbackWithoutTextOrContactOrWithAnExpiredLoginIsRefused() {
        FeedbackActivity feedback = feedbackAs("seed-token", "", "13800000000");
        // Empty content is refused before any request, so the toast is read without waiting, and
        // the hint view shows.
        assertEquals("请输入意见或建议", ShadowToast.getTextOfLatestToast());
        assertEquals(TextView.VISIBLE, feedback.findViewById(R.id.tv_fb_hint).getVisibility());

        feedback = feedbackAs("seed-token", "很好用", "");
        assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
        // With content present but no contact, the hint is hidden again while the contact toast
        // shows.
        assertEquals(TextView.GONE, feedback.findViewById(R.id.tv_fb_hint).getVisibility());

        feedback = feedbackAs("expired-token", "很好用", "13800000000");
        // An expired token gets past the local checks, so the refusal comes from the server and
        // must be awaited. The screen stays open and nothing is stored.
        waitForToast("用户账户已经过期，请重新登录");
        assertFalse(feedback.isFinishing());
        assertFalse(TestServer.get().feedbacks().contains("很好用"));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        AboutActivity about = open(R.id.ll_more_about, AboutActivity.class);
        assertEquals("关于", ((TextView) about.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void shareReachesEachOfItsThreeTargets() {
        // targets[i] and platforms[i] pair up: each popup row must produce a share to the platform
        // at the same index.
        int[] targets = {R.id.ll_share_to_sina, R.id.ll_share_to_wechat, R.id.ll_share_to_friends};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
        for (int i = 0; i < targets.length; i++) {
            // Each round taps Share again for a popup, then taps one target in it.
            more.findViewById(R.id.ll_more_share).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(targets[i]).performClick();

            // The last entry of ShareAction.SHARED is the share this round made. Its platform,
            // text, link and icon are checked.
            ShareAction shared = ShareAction.SHARED.get(ShareAction.SHARED.size() - 1);
            assertEquals(platforms[i], shared.platform);
            assertTrue(shared.text.contains("8888元体验金"));
            assertEquals(WebConfig.IMAGE_URL_PRE + "/h5/download.html", shared.targetUrl);
            assertEquals(R.mipmap.icon_share, shared.media.resId);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        }
    }
}
