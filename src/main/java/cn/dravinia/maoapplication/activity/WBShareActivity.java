/*
 * Subclasses the library's share callback activity and adds no behaviour of its own.
 */
package cn.dravinia.maoapplication.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
