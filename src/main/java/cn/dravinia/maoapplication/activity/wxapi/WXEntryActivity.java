/*
 * Empty subclass of the Umeng WeChat callback activity; all its behaviour is inherited from
 * WXCallbackActivity.
 */
package cn.dravinia.maoapplication.activity.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
