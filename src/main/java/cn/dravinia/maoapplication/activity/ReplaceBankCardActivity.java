/*
 * Lets the user switch between a remove-card page and a bind-card page, held as two fragments in a
 * NoScrollViewPager. The list order fixes the page index: 0 is remove and 1 is bind. Two text
 * views act as tabs whose backgrounds and text colors swap according to the page reported while
 * scrolling. setCurrentItem switches pages from code.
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
import cn.dravinia.maoapplication.fragment.BindCardFragment;
import cn.dravinia.maoapplication.fragment.RemoveCardFragment;
import cn.dravinia.maoapplication.views.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 更换银行卡
 */
public class ReplaceBankCardActivity extends BaseActivity {

    /**
     * Tab labels for the remove and bind pages. Their look is set only by the scroll listener.
     */
    private TextView tvReplaceRemove;
    private TextView tvReplaceBind;
    private NoScrollViewPager viewpager;

    /**
     * The list index is the pager position that the adapter and setCurrentItem use.
     */
    private List<Fragment> fragmentList;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this,R.layout.activity_replace_bank_card,null);
        setTitle("更换银行卡");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        //初始化控件
        tvReplaceRemove = (TextView) findViewById(R.id.tv_replace_remove);
        tvReplaceBind = (TextView) findViewById(R.id.tv_replace_bind);
        viewpager = (NoScrollViewPager) findViewById(R.id.viewpager);
        //初始化fragment
        fragmentList = new ArrayList<Fragment>();
        RemoveCardFragment removeCardFragment = new RemoveCardFragment();
        BindCardFragment bindCardFragment = new BindCardFragment();
        fragmentList.add(removeCardFragment);
        fragmentList.add(bindCardFragment);
        //viewpager适配器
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
        //设置viewpager的滑动监听
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Tab styling is updated on every scroll callback, since onPageSelected is empty.
                // position is the page at the left edge of the view. Moving from page 0 to 1
                // reports 0 until the scroll settles on 1, so the bind tab lights up only at the
                // end of the move.
                if(position ==0){
                    tvReplaceRemove.setBackgroundResource(R.mipmap.bg_replace_one_true);
                    tvReplaceRemove.setTextColor(getResources().getColor(R.color.color_white));
                    tvReplaceBind.setBackgroundResource(R.mipmap.bg_replace_two_false);
                    tvReplaceBind.setTextColor(getResources().getColor(R.color.color_text_dark2));
                }else{
                    tvReplaceRemove.setBackgroundResource(R.mipmap.bg_replace_one_false);
                    tvReplaceRemove.setTextColor(getResources().getColor(R.color.color_text_dark2));
                    tvReplaceBind.setBackgroundResource(R.mipmap.bg_replace_two_true);
                    tvReplaceBind.setTextColor(getResources().getColor(R.color.color_white));
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 切换到哪一个 0 移除银行卡 1 绑定银行卡
     * @param position 页面序号
     */
    public void setCurrentItem(int position){
        // Positions at or beyond the page count are ignored; for example, 2 does nothing with two
        // pages.
        if(position < fragmentList.size()){
            viewpager.setCurrentItem(position);
        }
    }
}
