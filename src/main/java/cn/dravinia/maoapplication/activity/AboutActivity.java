/*
 * Shows the installed version name under the title "关于" by reading this app's own package info and
 * formatting it with the about_version string.
 */
package cn.dravinia.maoapplication.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;

/**
 * 关于界面：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_about, null);
        setTitle("关于");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvAboutVersion = (TextView) findViewById(R.id.tv_about_version);
        try {
            // Flags 0 is enough here, because only versionName is read from the returned
            // PackageInfo.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvAboutVersion.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
