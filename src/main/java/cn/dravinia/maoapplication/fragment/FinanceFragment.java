/*
 * Builds a finance screen with four tab headers over a ViewPager of four child fragments, and
 * keeps the headers and pages in step. Tapping a header calls setCurrentItem with that header's
 * page index. Every page selection then goes through onPageSelected, whether it came from a tap or
 * a swipe, and that method colors the chosen title and shows only its tip view. init must run in
 * onCreateView before any tap or swipe, because it fills every view field, builds the page list
 * and attaches the adapter and listeners. The screen opens on page 2 without animation.
 */
package cn.dravinia.maoapplication.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;

import com.talnetro.mynavigationbar.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class FinanceFragment extends Fragment implements View.OnClickListener {
    /**
     * Title text of each header. The selected one is colored colorPrimary and the other three
     * color_text_dark2.
     */
    private TextView tvFinanceNewHandTitle;
    private TextView tvFinanceCurrentTitle;
    private TextView tvFinanceRegularTitle;
    private TextView tvFinanceMonthupTitle;
    /**
     * Indicator under each header. Only the selected one is VISIBLE and the rest are INVISIBLE, so
     * they keep their space and the header row does not shift when the selection moves.
     */
    private View viewFinanceNewHandTip;
    private View viewFinanceCurrentTip;
    private View viewFinanceRegularTip;
    private View viewFinanceMonthupTip;
    /**
     * Clickable header rows. onClick tells them apart by view id, not by object.
     */
    private LinearLayout llFinanceNewHand;
    private LinearLayout llFinanceCurrent;
    private LinearLayout llFinanceRegular;
    private LinearLayout llFinanceMonthup;

    private ViewPager viewPager;
    private LinearLayout llFinanceMenu;

    /**
     * Page fragments in page order, created anew on each init. The adapter hands out these same
     * instances.
     */
    private List<Fragment> fragmentList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finance, container, false);
        init(view);

        return view;
    }

    /**
     * Looks up every view first, then builds the pages, adapter and listeners. The initial page is
     * set last, after the page listener is in place.
     */
    private void init(View view) {
        llFinanceMenu = (LinearLayout) view.findViewById(R.id.ll_finance_menu);
        // Top padding equals the status bar height, so the menu's content starts below that strip.
        // Left, right and bottom padding are set to 0.
        llFinanceMenu.setPadding(0, StatusBarUtil.getStatusBarHeight(getActivity()), 0, 0);

        llFinanceNewHand = (LinearLayout) view.findViewById(R.id.ll_finance_new_hand);
        tvFinanceNewHandTitle = (TextView) view.findViewById(R.id.tv_finance_new_hand_title);
        viewFinanceNewHandTip = view.findViewById(R.id.view_finance_new_hand_tip);

        llFinanceCurrent = (LinearLayout) view.findViewById(R.id.ll_finance_current);
        tvFinanceCurrentTitle = (TextView) view.findViewById(R.id.tv_finance_current_title);
        viewFinanceCurrentTip = view.findViewById(R.id.view_finance_current_tip);

        llFinanceRegular = (LinearLayout) view.findViewById(R.id.ll_finance_regular);
        tvFinanceRegularTitle = (TextView) view.findViewById(R.id.tv_finance_regular_title);
        viewFinanceRegularTip = view.findViewById(R.id.view_finance_regular_tip);

        llFinanceMonthup = (LinearLayout) view.findViewById(R.id.ll_finance_monthup);
        tvFinanceMonthupTitle = (TextView) view.findViewById(R.id.tv_finance_monthup_title);
        viewFinanceMonthupTip = view.findViewById(R.id.view_finance_monthup_tip);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // The order of adds fixes the page indices that onPageSelected and onClick rely on: 0 new
        // hand, 1 month up, 2 regular, 3 current. With four pages, the offscreen limit of 3 set
        // below keeps every page alive whichever one is shown.
        fragmentList = new ArrayList<>();
        NewHandFragment newHandFragment = new NewHandFragment();
        MonthUpFragment monthUpFragment = new MonthUpFragment();
        RegularFragment regularFragment = new RegularFragment();
        CurrentFragment currentFragment = new CurrentFragment();
        fragmentList.add(newHandFragment);
        fragmentList.add(monthUpFragment);
        fragmentList.add(regularFragment);
        fragmentList.add(currentFragment);

        //设置viewpager在当前页面两侧各保留的页面数
        viewPager.setOffscreenPageLimit(3);

        // The pages are this fragment's own, so they come and go with it and its view.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            // FragmentPagerAdapter asks for a position only when its child manager holds no
            // fragment for it yet. The answer is the instance made in init, not a new one.
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case sets all four titles and all four tips, so exactly one header ends up
                // highlighted whatever page was shown before. Positions outside 0 to 3 change
                // nothing.
                switch (position) {
                    case 0:
                        tvFinanceNewHandTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tvFinanceCurrentTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceRegularTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceMonthupTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));

                        viewFinanceNewHandTip.setVisibility(View.VISIBLE);
                        viewFinanceCurrentTip.setVisibility(View.INVISIBLE);
                        viewFinanceRegularTip.setVisibility(View.INVISIBLE);
                        viewFinanceMonthupTip.setVisibility(View.INVISIBLE);
                        break;
                    // Page 1 is the month-up page because of its place in fragmentList, so the
                    // month-up header is lit here even though its field is declared last.
                    case 1:
                        tvFinanceMonthupTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tvFinanceNewHandTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceCurrentTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceRegularTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));

                        viewFinanceNewHandTip.setVisibility(View.INVISIBLE);
                        viewFinanceCurrentTip.setVisibility(View.INVISIBLE);
                        viewFinanceRegularTip.setVisibility(View.INVISIBLE);
                        viewFinanceMonthupTip.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tvFinanceRegularTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tvFinanceNewHandTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceCurrentTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceMonthupTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));

                        viewFinanceNewHandTip.setVisibility(View.INVISIBLE);
                        viewFinanceCurrentTip.setVisibility(View.INVISIBLE);
                        viewFinanceRegularTip.setVisibility(View.VISIBLE);
                        viewFinanceMonthupTip.setVisibility(View.INVISIBLE);
                        break;
                    // Page 3 is the current page, the last one added to fragmentList.
                    case 3:
                        tvFinanceCurrentTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tvFinanceNewHandTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceRegularTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        tvFinanceMonthupTitle.setTextColor(getResources().getColor(R.color.color_text_dark2));

                        viewFinanceNewHandTip.setVisibility(View.INVISIBLE);
                        viewFinanceRegularTip.setVisibility(View.INVISIBLE);
                        viewFinanceCurrentTip.setVisibility(View.VISIBLE);
                        viewFinanceMonthupTip.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // All four rows share this fragment as their listener, and onClick maps each row to its
        // page.
        llFinanceNewHand.setOnClickListener(this);
        llFinanceCurrent.setOnClickListener(this);
        llFinanceRegular.setOnClickListener(this);
        llFinanceMonthup.setOnClickListener(this);

        // The listener is already registered, so this jump from the default page 0 reaches
        // onPageSelected and highlights the regular header. ViewPager reports no selection when
        // asked for the page it is already on, so starting at 0 would leave the headers as the
        // layout draws them.
        viewPager.setCurrentItem(2, false);
    }

    @Override
    public void onClick(View v) {
        // A tap animates to its page, and the resulting onPageSelected call updates the headers,
        // so onClick itself touches no title or tip. Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.ll_finance_new_hand:
                viewPager.setCurrentItem(0);
                break;
            case R.id.ll_finance_monthup:
                viewPager.setCurrentItem(1);
                break;
            case R.id.ll_finance_regular:
                viewPager.setCurrentItem(2);
                break;
            case R.id.ll_finance_current:
                viewPager.setCurrentItem(3);
                break;
        }
    }
}
