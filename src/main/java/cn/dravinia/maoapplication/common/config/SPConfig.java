/*
 * Holds share-related constants: name strings such as "appShareText" next to default share texts
 * and URLs. Defaults held in fields are built from WebConfig.IMAGE_URL_PRE once, when the class
 * loads. getUserShareUrlDefault instead rebuilds its URL on every call and appends the logged-in
 * user's mobile number.
 */
package cn.dravinia.maoapplication.common.config;

import cn.dravinia.maoapplication.common.LoginHelper;

public class SPConfig {
    public static String SHARE_CONFIG = "config";
    public static String APP_SHARE_TEXT = "appShareText";
    public static String APP_SHARE_URL = "appShareUrl";

    public static String APP_SHARE_TEXT_DEFAULT = "我正在使用示例金服理财APP-示例金服理财高收益安稳,现在下载APP注册就送8888元体验金+20元红包，一起来赚钱吧！";
    /**
     * Fixed when SPConfig is first loaded, so a later change to WebConfig.IMAGE_URL_PRE does not
     * reach this field.
     */
    public static String APP_SHARE_URL_DEFAULT = WebConfig.IMAGE_URL_PRE + "//h5/download.html";

    public static String USER_SHARE_TEXT = "userShareText";
    public static String USER_SHARE_URL = "userShareUrl";

    public static String USER_SHARE_TEXT_DEFAULT = "注册就送8888元体验金+20元红包，一起来赚钱吧！";
    // 未登录时邀请码为空; worked out at each call, so the code is the user logged in now
    public static String getUserShareUrlDefault() {
        return WebConfig.IMAGE_URL_PRE + "//mobile/herong_phone/exampleapp.html?unionCode="
                + (LoginHelper.getInstance().isLogin() ? LoginHelper.getInstance().getCurrentUser().mMobileNum : "");
    }

    public static String USER_SHARE_PAGE_URL = "userSharePage";
    public static String USER_SHARE_PAGE_DEFAULT = WebConfig.IMAGE_URL_PRE + "/h5/partake.html";

}
