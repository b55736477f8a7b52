/*
 * Stand-in for the Umeng share SDK's ShareAction (com.umeng.socialize), which no registry serves.
 * Only the members the app calls. share() records the share it was given and reports it as done.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {

    /** Every share made so far, oldest first. */
    public static final List<ShareAction> SHARED = new ArrayList<ShareAction>();

    private final Activity activity;
    public SHARE_MEDIA platform;
    public String text;
    public String title;
    public String targetUrl;
    public UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    /** Records the share and reports it done, as the SDK does when the platform returns. */
    public void share() {
        SHARED.add(this);
        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
    }
}
