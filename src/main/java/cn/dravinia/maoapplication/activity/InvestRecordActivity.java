/*
 * Shows investment records as three swipeable fragment pages under a tab strip, with three text
 * labels acting as a second set of page switches. initData builds the pages in a fixed order: a
 * RecordNoMonthUpFragment with "isDingqi" true, a RecordMonthUpFragment, and a
 * RecordNoMonthUpFragment with "isDingqi" false. Label clicks map to those indexes, and page
 * selection recolours the labels to match. onCreate must run init before initData, because
 * initData uses the pager and labels that init looks up.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.fragment.RecordMonthUpFragment;
import cn.dravinia.maoapplication.fragment.RecordNoMonthUpFragment;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

//投资记录界面
public class InvestRecordActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The three labels map to page indexes in order: this one 0, the next 1, the last 2.
     */
    private TextView tvRegularRecord;
    private TextView tvMonthupRecord;
    private TextView tvNoRegularRecord;
    private SmartTabLayout viewpagertab;
    private ViewPager viewpager;
    /**
     * Backs the pager adapter, so the insertion order here defines every page index used by
     * onClick and onPageSelected.
     */
    private List<Fragment> fragmentList;

    @Override
    public View onViewCreat() {
        View view=View.inflate(this, R.layout.activity_invest_record,null);
        setTitle("投资记录");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData dereferences viewpager and the labels assigned in init, so swapping these calls
        // would fail on null views.
        init();
        initData();
    }

    //初始化控件
    private void init() {
        tvRegularRecord = (TextView) findViewById(R.id.tv_regular_record);
        tvMonthupRecord = (TextView) findViewById(R.id.tv_monthup_record);
        tvNoRegularRecord = (TextView) findViewById(R.id.tv_no_regular_record);
        viewpagertab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tvRegularRecord.setOnClickListener(this);
        tvMonthupRecord.setOnClickListener(this);
        tvNoRegularRecord.setOnClickListener(this);
    }

    private void initData() {
        fragmentList = new ArrayList<>();
        // First page: the record fragment with "isDingqi" set to true.
        RecordNoMonthUpFragment fragment = new RecordNoMonthUpFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isDingqi", true);
        fragment.setArguments(bundle);
        // Same fragment class with "isDingqi" false; it is created here but added last, so it
        // becomes page 2 rather than page 1.
        RecordNoMonthUpFragment recordNoMonthUpFragment = new RecordNoMonthUpFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putBoolean("isDingqi",false);
        recordNoMonthUpFragment.setArguments(bundle1);
        RecordMonthUpFragment recordMonthUpFragment = new RecordMonthUpFragment();
        fragmentList.add(fragment);
        fragmentList.add(recordMonthUpFragment);
        fragmentList.add(recordNoMonthUpFragment);
        // With three pages, a limit of 2 keeps pages within two positions on either side of the
        // current one, which covers all three from any position, so none are torn down while
        // swiping.
        viewpager.setOffscreenPageLimit(2);
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });
        //viewpager滑动事件
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
               // Highlights the selected page's label with the primary colour and dims the other
               // two; any position beyond 2 changes nothing.
               switch (position){
                   case 0:
                       tvRegularRecord.setTextColor(getResources().getColor(R.color.colorPrimary));
                       tvMonthupRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       tvNoRegularRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       break;
                   case 1:
                       tvMonthupRecord.setTextColor(getResources().getColor(R.color.colorPrimary));
                       tvRegularRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       tvNoRegularRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       break;
                   case 2:
                       tvRegularRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       tvMonthupRecord.setTextColor(getResources().getColor(R.color.color_text_dark2));
                       tvNoRegularRecord.setTextColor(getResources().getColor(R.color.colorPrimary));
                       break;
               }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Bound last, after the adapter is set, so the tab strip can build its tabs from the
        // adapter's three pages.
        viewpagertab.setViewPager(viewpager);
    }

    @Override
    public void onClick(View v) {
        // Clicks only change the page; when the page actually changes, onPageSelected recolours
        // the labels, so the colouring logic lives in one place.
        switch (v.getId()) {
            case R.id.tv_regular_record:
                viewpager.setCurrentItem(0);
                break;
            case R.id.tv_monthup_record:
                viewpager.setCurrentItem(1);
                break;
            case R.id.tv_no_regular_record:
                viewpager.setCurrentItem(2);
                break;
        }
    }
}
