/*
 * Stand-in for the Umeng share SDK's Weibo callback activity (com.umeng.socialize.media), which no
 * registry serves. The stand-in share reports itself done, so there is no reply to handle: it
 * closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
