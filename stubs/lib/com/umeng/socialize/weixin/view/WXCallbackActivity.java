/*
 * Stand-in for the Umeng share SDK's WeChat callback activity (com.umeng.socialize.weixin.view),
 * which no registry serves. The stand-in share reports itself done, so there is no reply to
 * handle: it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
