/*
 * Shows a full-screen popup of three share targets over a dimmed background, then sends the app's
 * share text, title, icon and download link to the chosen platform. The constructor inflates the
 * layout and reads the share text once. show() builds the popup, wires its touch and click
 * handlers, dims the screen and runs the entry animation. Any touch starts the exit animation in
 * hideShare, whose last step dismisses the popup; the dismiss listener then removes the dimming.
 * hideShare and share rely on state that show() sets up, so they only work after it has run.
 */
package cn.dravinia.maoapplication.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.config.SPConfig;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.utils.SPUtil;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.talnetro.mynavigationbar.view.BackgroundShadowView;

public class ShareView {
    private Activity activity;
    /**
     * Created anew on each show() call and null before the first one; hideShare dereferences it
     * when its last animation ends.
     */
    private PopupWindow mShareView;
    private BackgroundShadowView shadow;
    private View view;
    /**
     * Read once in the constructor, so a share text stored later is not seen by this instance.
     */
    private String shareContent;

    /**
     * The three ll_share_* containers are the ones animated in and out, while the ll_share_to_*
     * ones below receive the clicks.
     */
    private LinearLayout llShareSina;
    private LinearLayout llShareWechat;
    private LinearLayout llShareFriends;
    private LinearLayout llShareToSina;
    private LinearLayout llShareToWechat;
    private LinearLayout llShareToFriends;
    private ImageView ivShareClose;

    public ShareView(@NonNull Activity activity) {
        this.activity = activity;
        view = View.inflate(activity, R.layout.layout_share_view, null);
        llShareSina = (LinearLayout) view.findViewById(R.id.ll_share_sina);
        llShareWechat = (LinearLayout) view.findViewById(R.id.ll_share_wechat);
        llShareFriends = (LinearLayout) view.findViewById(R.id.ll_share_friends);
        llShareToSina = (LinearLayout) view.findViewById(R.id.ll_share_to_sina);
        llShareToWechat = (LinearLayout) view.findViewById(R.id.ll_share_to_wechat);
        llShareToFriends = (LinearLayout) view.findViewById(R.id.ll_share_to_friends);
        ivShareClose = (ImageView) view.findViewById(R.id.iv_share_close);

        shadow = BackgroundShadowView.getInstance(activity);
        // An alpha of 100 out of 255 gives roughly 39% opaque black.
        shadow.setBackgroundColor(Color.argb(100, 0, 0, 0));
        // Falls back to APP_SHARE_TEXT_DEFAULT when nothing is stored under this key in the share
        // preferences.
        shareContent = SPUtil.getString(SPConfig.SHARE_CONFIG, SPConfig.APP_SHARE_TEXT, SPConfig.APP_SHARE_TEXT_DEFAULT);
    }

    public void show() {
        // MATCH_PARENT in both directions makes the popup cover the whole window, so every touch
        // lands in it and reaches the interceptor below.
        mShareView = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mShareView.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        mShareView.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mShareView.setFocusable(true);
        // On older platform versions the popup only reacts to outside touches and the back key
        // when it has a non-null background; the empty BitmapDrawable draws nothing.
        mShareView.setBackgroundDrawable(new BitmapDrawable());
        mShareView.setOutsideTouchable(true);
        mShareView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, including one from the back key, ends here, so the dimming goes
                // away together with the popup.
                shadow.hideBackgroundShadow();
            }
        });
        // The first event of any touch reaching the popup window starts the hide animation, once
        // per touch; returning false still lets the touch reach the buttons so their clicks fire.
        mShareView.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideShare();
                }
                return false;
            }
        });
        llShareToSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit animation and the share request start together; share() does not wait
                // for the popup to close.
                hideShare();
                share(SHARE_MEDIA.SINA);
            }
        });
        llShareToWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShare();
                share(SHARE_MEDIA.WEIXIN);
            }
        });
        llShareToFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShare();
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
            }
        });
        // Dimming starts before the popup and its entry animation appear.
        shadow.showBackgroundShadow();
        showShare();
    }

    //分享
    private void share(SHARE_MEDIA platform){
        // Each call builds a fresh ShareAction with the same text, title and icon, and a link made
        // of IMAGE_URL_PRE followed by /h5/download.html.
        new ShareAction(activity)
                .setPlatform(platform)
                .withText(shareContent)
                .withTitle("示例应用")
                .withMedia(new UMImage(activity, R.mipmap.icon_share))
                .withTargetUrl(WebConfig.IMAGE_URL_PRE+"/h5/download.html")
                .share();
    }

    private void showShare() {
        mShareView.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Pivots of 0.5/0.5 relative to the icon rotate it about its own centre, and setFillAfter
        // holds it at 45 degrees after the 150 ms run.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 45.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivShareClose.startAnimation(rotateAnimation);

        // Y moves from 1 to -0.03 parent heights. In a 1000 px tall parent the item starts 1000 px
        // below its place and ends 30 px above it, then returns to its laid-out position because
        // fill-after is not set.
        final TranslateAnimation centerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, -0.03f);
        centerAnimation.setDuration(200);

        // Same motion as centerAnimation but a separate instance, so it can be started from
        // centerAnimation's start callback; both side items share this one instance and move in
        // step.
        final TranslateAnimation otherAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, -0.03f);
        otherAnimation.setDuration(200);

        llShareWechat.startAnimation(centerAnimation);
        // startAnimation only schedules the run for the next drawing pass, so a listener attached
        // right after it still receives onAnimationStart.
        centerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Pauses 70 ms before the side items start, so they trail the centre item.
                SystemClock.sleep(70);
                // The side items become visible only here, when the entry sequence starts.
                llShareSina.setVisibility(View.VISIBLE);
                llShareFriends.setVisibility(View.VISIBLE);
                llShareSina.startAnimation(otherAnimation);
                llShareFriends.startAnimation(otherAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void hideShare() {
        // Reverses the entry rotation, turning the icon from 45 back to 0 degrees about its
        // centre; setFillAfter holds the result.
        RotateAnimation rotateAnimation = new RotateAnimation(45.0f, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivShareClose.startAnimation(rotateAnimation);

        // Y moves from 0 to 1 parent height, sliding the item down out of view over 200 ms.
        // Despite its name, this animation drives the two side items.
        final TranslateAnimation centerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1);
        centerAnimation.setDuration(200);

        final TranslateAnimation otherAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1);
        otherAnimation.setDuration(200);

        // The side items move first. Their animation's start launches the centre item's slide, and
        // that slide ends the popup.
        llShareSina.startAnimation(centerAnimation);
        llShareFriends.startAnimation(centerAnimation);
        llShareSina.setVisibility(View.GONE);
        llShareFriends.setVisibility(View.GONE);
        centerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                SystemClock.sleep(70);
                // The same 70 ms stagger as on entry, this time with the centre item leaving after
                // the side items.
                llShareWechat.startAnimation(otherAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        otherAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits for the centre item's slide to finish, so the exit stays
                // visible; it then fires the dismiss listener that removes the dimming.
                mShareView.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
