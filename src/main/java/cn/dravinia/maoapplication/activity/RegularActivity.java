/*
 * Hosts a RegularFragment in fl_regular_container under the title "定期理财".
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.view.View;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.fragment.RegularFragment;

/**
 * 定期理财：显示定期项目列表（RegularFragment），红包在这里选项目使用
 */
public class RegularActivity extends BaseActivity {

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_regular, null);
        setTitle("定期理财");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment itself, and replacing it again would drop that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_regular_container, new RegularFragment()).commit();
        }
    }
}
