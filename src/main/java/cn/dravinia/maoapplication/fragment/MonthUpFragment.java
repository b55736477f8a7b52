/*
 * Shows one month-up investment product in a ListView whose adapter has no rows, so the screen is
 * just a header and a footer. The header holds rate labels, a month slider and a drawn rate line.
 * The footer holds three swipeable pages of fixed explanatory text. At creation the fragment picks
 * its host (the static MainActivity.instance or a MonthupDetailActivity), registers a load
 * callback with it and asks it to load; the callback stores the ProjectModel and refreshes labels,
 * buttons and chart. The invest buttons check login, fetch the user on a Worker, open
 * ProjectInvestActivity and show the returned message in a bottom sheet.
 */
package cn.dravinia.maoapplication.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.LoginActivity;
import cn.dravinia.maoapplication.activity.MainActivity;
import cn.dravinia.maoapplication.activity.MonthupDetailActivity;
import cn.dravinia.maoapplication.activity.ProjectInvestActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements SafeHandler.IHandlerHost; init hands this fragment to a new SafeHandler, and its
 * messages arrive in handleMessage.
 */
public class MonthUpFragment extends Fragment implements SafeHandler.IHandlerHost {

    /**
     * init sets exactly one of these two host references by the host's type and leaves the other
     * null; many branches test mainActivity for null to choose the host.
     */
    private MainActivity mainActivity;
    private MonthupDetailActivity monthupDetailActivity;
    private ListView listView;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvTitle3;
    private LinearLayout footerContainer;
    private SmartTabLayout viewPagerTab;
    private ViewPager viewPager;
    private TextView tvMonthupProjectTitle;
    private TextView tvMonthupContent;
    private TextView tvMonthupMin;
    private TextView tvMonthupMax;

    /**页头月跃升相关**/
    private FrameLayout flMonthChart;//图表容器
    private LinearLayout llMonthChartLine;//图表折线
    private TextView tvProjectInvestStatus;
    private AppCompatSeekBar sbMonthNow;
    private TextView tvMonthIncome;
    private TextView tvMonthIncomeMoney;
    private TextView tvMonthupInvestToday;
    private TextView tvMonthupStart;
    private TextView tvMonthupCanRansom;
    private Button btnMonthupInvest;

    private Button btnBottomInvest;
    private TextView tvMonthupApr4;
    private TextView tvMonthupApr3;
    private TextView tvMonthupApr2;
    private TextView tvMonthupApr1;

    private SafeHandler mSafeHandler;

    private FrameLayout empty;
    private FrameLayout loading;
    private LinearLayout llBottomButton;

    /**
     * Product delivered by the host's load callback. It is null until the first load completes,
     * and rate texts and invest listeners are only filled once it is set.
     */
    private ProjectModel project;
    //图表的宽度
    private int chartWidth = 0;
    //图表的高度
    private int chartHeight = 0;
    //每格的宽度和高度
    private float cellWidth = 0;
    /**
     * Set once in init from the screen width; setChartLineLocation measures the line's offsets in
     * these cell units, treating the chart as 11.5 cells wide and 12.5 tall.
     */
    private float cellHeight = 0;
    private int projectInvestStatus = 0;

    /**
     * The only message code handleMessage reacts to.
     */
    private static final int UPDATE_LAST_TIME = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_finance_listview,container,false);
        // init needs getActivity() for screen metrics and the host lookup, so it runs here while
        // the fragment is attached.
        init(view);
        return view;
    }

    private void init(View view) {
        // Worked example: with a 1080 px wide screen and dip2px(56) returning 168, chartWidth =
        // 912, chartHeight = (int)(912 / 2.1) = 434, cellWidth ≈ 79.3 and cellHeight ≈ 34.7.
        chartWidth = getScreenWidth()-UiUtils.dip2px(getActivity(),56);
        chartHeight = (int) (chartWidth/2.1);
        cellWidth = (float) (chartWidth/11.5);
        cellHeight = (float)(chartHeight/12.5);
       // Any host that is not a MainActivity is cast to MonthupDetailActivity, so the fragment can
       // only live in one of these two activities.
       if(getActivity() instanceof MainActivity){
           monthupDetailActivity = null;
           mainActivity = MainActivity.instance;
       }else{
           mainActivity = null;
           monthupDetailActivity = (MonthupDetailActivity) getActivity();
       }
        final View header = View.inflate(getActivity(), R.layout.header_monthup,null);
        final View footer = View.inflate(getActivity(),R.layout.footer_monthup_project_datum,null);
        listView = (ListView) view.findViewById(R.id.listView);
        empty = (FrameLayout) view.findViewById(R.id.empty);
        loading = (FrameLayout) view.findViewById(R.id.loading);
        // llBottomButton must be looked up before initHeaderView, which shows or hides it
        // depending on the host.
        llBottomButton = (LinearLayout) view.findViewById(R.id.ll_bottom_button);
        btnBottomInvest = (Button) view.findViewById(R.id.btn_bottom_invest);
        // Header and footer setup both branch on mainActivity, so the host fields above must
        // already be assigned.
        initHeaderView(header);
        initFooterView(footer);
        mSafeHandler = new SafeHandler(this);
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        // With an adapter that reports zero rows, the list shows only the header and footer and
        // exists to scroll them together.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                return null;
            }
        });
    }

    private void initFooterView(View footer) {
        footerContainer = (LinearLayout) footer.findViewById(R.id.footer_container);
        viewPagerTab = (SmartTabLayout) footer.findViewById(R.id.view_pager_tab);
        viewPager = (ViewPager) footer.findViewById(R.id.view_pager);
        tvTitle1 = (TextView) footer.findViewById(R.id.tv_cpjs);
        tvTitle2 = (TextView) footer.findViewById(R.id.tv_jxfs);
        tvTitle3 = (TextView) footer.findViewById(R.id.tv_shgz);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContainer.getLayoutParams();
        // The footer is sized to the screen height minus the status bar and two fixed dp amounts,
        // which differ by host. The pages then fill the rest of the visible area.
        if(mainActivity == null){
            lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(getActivity()) - UiUtils.dip2px(getActivity(),52) - UiUtils.dip2px(getActivity(),70);
        }else{
            lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(getActivity()) - UiUtils.dip2px(getActivity(),48) - UiUtils.dip2px(getActivity(),52);
        }
        footerContainer.setLayoutParams(lp);

        // Each of the three pages is inflated anew when the pager asks for it and removed from the
        // container in destroyItem. No page views are kept between uses.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = View.inflate(getActivity(),R.layout.layout_monthup_datum,null);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                // Page 0 explains what the product is and when repayments fall, page 1 how
                // interest accrues, and page 2 how redemption works.
                if(position == 0){
                    tv.setText("1、什么月跃升？\n" +
                            "\t\t\t\t月跃升是一款既能体验定期高额利息又能体验灵活投资特性的全新理财产品。该产品的收益率在年化7.5%~13%，根据您投资的时限计算您最终的收益。\n\n" +
                            "2、月跃升的还款日是哪天？\n" +
                            "\t\t\t\t月跃升的还款日为每月的投资日。\n" +
                            "\t\t\t\t例：用户1月1日成功投资月跃升，那么该用户月跃升的还款日为2月1日、3月1日......以此类推直至用户赎回。");
                }else if(position == 1){
                    tv.setText("1、月跃升是如何计息的？\n" +
                            "\t\t\t\t月跃升的计息方式为投资成功后即计息，赎回当日不计息且以实际天数计息，投资周期为一个月起。月跃升起始利息为年化7.5%，往后每延长一个月利息增长0.5%，且之前的利息也以当前利息计算，最高利息为年化13%。\n\n" +
                            "2、月跃升的利息以什么为准？\n" +
                            "\t\t\t\t如果用户投资月跃升产品。第一个月利息为7.5%，第二个月则为8%（相较上个月增加0.5%），且上个月利息也从7.5%变为8%，以此类推。");
                }else{
                    tv.setText("1、月跃升是如何赎回的？\n" +
                            "\t\t\t\t月跃升产品共有三个阶段分别为投资还款日，赎回审核日和申请赎回日\n" +
                            "\t\t\t\t投资还款日：以投资当天为基准，每月的这个日子都为还款日\n" +
                            "\t\t\t\t赎回审核日：下一还款日的前7天为赎回审核日\n" +
                            "\t\t\t\t申请赎回日：每个月的还款日至赎回审核日为申请赎回日\n" +
                            "\t\t\t\t例：用户1月1日投资月跃升产品，那么\n" +
                            "\t\t\t\t投资还款日：每月1日（2月1日、3月1日.....12月1日）\n" +
                            "\t\t\t\t赎回审核日：下一还款日前7天（按1月算为1月25日~1月31日）\n" +
                            "\t\t\t\t申请赎回日：每月1日至赎回审核日期间（按1月算为1月1日~1月24日）\n" +
                            "\t\t\t\t如用户当月没赎回，那么所有周期将按照以上规则顺延至下月该时段。");
                }
                container.addView(view);
                return view;
            }
        });
        // The tab strip follows the pager; the three title views below also jump straight to pages
        // 0, 1 and 2 when clicked.
        viewPagerTab.setViewPager(viewPager);
        tvTitle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });
        tvTitle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        tvTitle3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
            }
        });
    }

    private void initHeaderView(View header) {
        tvMonthupProjectTitle = (TextView) header.findViewById(R.id.tv_monthup_project_title);
        tvMonthupContent = (TextView) header.findViewById(R.id.tv_monthup_content);
        tvMonthupMin = (TextView) header.findViewById(R.id.tv_monthup_min);
        tvMonthupMax = (TextView) header.findViewById(R.id.tv_monthup_max);
        flMonthChart = (FrameLayout) header.findViewById(R.id.fl_month_chart);
        llMonthChartLine = (LinearLayout) header.findViewById(R.id.ll_month_chart_line);
        tvProjectInvestStatus = (TextView) header.findViewById(R.id.tv_project_invest_status);
        sbMonthNow = (AppCompatSeekBar) header.findViewById(R.id.sb_month_now);
        tvMonthIncome = (TextView) header.findViewById(R.id.tv_month_income);
        tvMonthIncomeMoney = (TextView) header.findViewById(R.id.tv_month_income_money);
        tvMonthupInvestToday = (TextView) header.findViewById(R.id.tv_monthup_invest_today);
        tvMonthupStart = (TextView) header.findViewById(R.id.tv_monthup_start);
        tvMonthupCanRansom = (TextView) header.findViewById(R.id.tv_monthup_can_ransom);
        btnMonthupInvest = (Button) header.findViewById(R.id.btn_monthup_invest);
        tvMonthupApr4 = (TextView) header.findViewById(R.id.tv_monthup_apr4);
        tvMonthupApr3 = (TextView) header.findViewById(R.id.tv_monthup_apr3);
        tvMonthupApr2 = (TextView) header.findViewById(R.id.tv_monthup_apr2);
        tvMonthupApr1 = (TextView) header.findViewById(R.id.tv_monthup_apr1);
        // Both dates start as today's date; initData later replaces tvMonthupCanRansom with the
        // product's expiration date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        tvMonthupInvestToday.setText(sdf.format(new Date()));
        tvMonthupStart.setText(sdf.format(new Date()));
        if(mainActivity != null){
            btnMonthupInvest.setVisibility(View.VISIBLE);
            llBottomButton.setVisibility(View.GONE);
            // The callback is registered before startLoadData so a result from that load is
            // caught. Both host branches do the same work: store the model, fill data, redraw the
            // chart at the slider's current month (progress + 1), then set the four rate labels.
            mainActivity.setOnLoadMonthUpSucess(new MainActivity.OnLoadMonthUpSucess() {
                @Override
                public void onSucess(ProjectModel model) {
                    project = model;
                    initData();
                    setChartLineLocation(sbMonthNow.getProgress()+1);
                    setMonthUpApr();
                }
            });
            mainActivity.startLoadData();
        }else{
            btnMonthupInvest.setVisibility(View.GONE);
            llBottomButton.setVisibility(View.VISIBLE);
            monthupDetailActivity.setOnLoadMonthUpSucess(new MonthupDetailActivity.OnLoadMonthUpSucess() {
                @Override
                public void onSucess(ProjectModel model) {
                    project = model;
                    initData();
                    setChartLineLocation(sbMonthNow.getProgress()+1);
                    setMonthUpApr();
                }
            });
            monthupDetailActivity.startLoadData();
        }

        // Fixes the chart container to the computed size, so the cell sizes used for the line
        // match what is drawn.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flMonthChart.getLayoutParams();
        lp.width = chartWidth;
        lp.height = chartHeight;
        flMonthChart.setLayoutParams(lp);
        // Draws the line for month 6 before any data exists, so its label has no rate text yet;
        // the slider's position is not changed here.
        setChartLineLocation(6);
        sbMonthNow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                System.out.println("progress:"+i);
                // Slider progress is zero-based, so progress 0 means month 1.
                setChartLineLocation(i+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Labels go from the month-0 rate (apr − addApr) upward in steps of 4 × addApr. With apr 7.5
     * and addApr 0.5 they read 7, 9, 11 and 13 percent.
     */
    private void setMonthUpApr() {
        if(project != null){
            tvMonthupApr1.setText((project.apr - project.addApr)+"%");
            tvMonthupApr2.setText((project.apr - project.addApr + project.addApr*4)+"%");
            tvMonthupApr3.setText((project.apr - project.addApr + project.addApr*8)+"%");
            tvMonthupApr4.setText((project.apr - project.addApr +project.addApr*12)+"%");
        }
    }

    /**设置折线的位置，month为第几个月**/
    private void setChartLineLocation(int month) {
        // The status text shifts right by whole elevenths of (screen width − dip2px(16)), one per
        // month past the first, and month 12 shares month 11's offset. With 1080 px and 48 px that
        // is 1032 / 11 = 93 per step, so month 6 gives 465 and months 11 and 12 give 930.
        if(month == 12){
            tvProjectInvestStatus.setPadding(((getScreenWidth()-UiUtils.dip2px(getActivity(),16))/11)*10,0,0,0);
        }else {
            tvProjectInvestStatus.setPadding(((getScreenWidth()-UiUtils.dip2px(getActivity(),16))/11)*(month-1),0,0,0);
        }
        tvProjectInvestStatus.setText(month+"个月");
        if(project != null){
            // The rate for a month grows by addApr per month after the first. With apr 7.5 and
            // addApr 0.5, month 6 shows 7.5 + 0.5 × 5 = 10%.
            tvMonthIncome.setText((project.apr+(project.addApr*(month-1)))+"%");
            // Income per 100 yuan: the yearly rate in percent is what 100 yuan earn in a year, divided
            // by 12, times the months held; 8.5% over 6 months gives 8.5 / 12 * 6 = 4.25, shown as
            // yuan with two decimals.
            tvMonthIncomeMoney.setText(StringUtils.getAfterPoinrTwo(((project.apr + (project.addApr * (month-1)))/12f) * month)+"元");
        }
        // i counts months short of 12. Fewer months push the line lower (larger top) and end it
        // further left (larger right padding). With cellWidth 79.3, cellHeight 34.7 and month 6:
        // left = 19, top = (int)(17.4 + 208.2) − 3 = 222, right = (int)505.5 = 505.
        int i = 12 - month;
        int left = (int) (cellWidth/4);
        int top = (int) (cellHeight*0.5+cellHeight*i)-i/2;
        int right = (int) (cellWidth*i+cellWidth/4+cellWidth/8);
        System.out.println("left:"+left+"-------top:"+top+"--------right:"+right);
        LinearLayout ll = new LinearLayout(getActivity());
        //每个虚线的长度为（总宽度-左右两边的长度）/虚线的总个数
        int length = chartWidth - left -right;
        length = length/6;
        // The number of dashes is the free width over 18. Continuing the example, (912 − 19 − 505)
        // / 6 = 64, then 64 / 3 = 21 dashes. A negative free width draws no dashes.
        for (int i1=0;i1<length/3;i1++) {
            View view = new View(getActivity());
            // The 12 px width set here is replaced by 6, and weight 1 lets the dashes share the
            // row width evenly.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12,UiUtils.dip2px(getActivity(),1));
            layoutParams.width =6;
            layoutParams.weight = 1;
            view.setBackgroundResource(R.mipmap.icon_month_line);
            view.setLayoutParams(layoutParams);
            view.setPadding(3,0,0,0);
            ll.addView(view);
        }
        // Clears the previous line and label so each call draws exactly one of each.
        llMonthChartLine.removeAllViews();
        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UiUtils.dip2px(getActivity(),14));
        if(project != null){
            // 12 − i − 1 equals month − 1, so this label repeats the rate shown in tvMonthIncome.
            tv.setText((project.apr+(project.addApr*(12-i-1)))+"%");
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER;
        tv.setTextSize(11);
        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        // At month 12 the label sits under the line, because the line is already at the chart's
        // top. For other months the label goes above the line.
        if((12-i) == 12){
            llMonthChartLine.addView(ll);
            llMonthChartLine.addView(tv,layoutParams);
            llMonthChartLine.setPadding(left,top,right,0);
        }else {
            llMonthChartLine.addView(tv,layoutParams);
            llMonthChartLine.addView(ll);
            // Moves the whole block up by the label's 14 dp height, so the dashed row keeps the
            // top position computed above.
            llMonthChartLine.setPadding(left,top-UiUtils.dip2px(getActivity(),14),right,0);
        }
    }

    /**初始化数据**/
    private void initData() {
        // The loading view is hidden whether or not a product arrived; a null product shows the
        // empty view instead.
        loading.setVisibility(View.GONE);
        if(project != null){
            empty.setVisibility(View.GONE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // expirationDate is passed as a Long, which SimpleDateFormat formats as milliseconds
            // since the epoch.
            tvMonthupCanRansom.setText(sdf.format(Long.valueOf(project.expirationDate)));
            tvMonthupProjectTitle.setText(project.caption);
            tvMonthupContent.setText(project.investMin+"元起投");
            float apr = project.apr;
            tvMonthupMin.setText( apr+"");
            // The top rate is the month-0 rate plus addMonth steps. With apr 7.5, addApr 0.5 and
            // addMonth 12: 0.5 × 12 + 7.0 = 13%.
            tvMonthupMax.setText(project.addApr*project.addMonth+(apr-project.addApr)+"%");
            // Only status 2 keeps investing open; any other status greys both buttons and attaches
            // no click listener.
            if(project.nstatus != 2){
                btnMonthupInvest.setText("已结束");
                btnMonthupInvest.setClickable(false);
                btnMonthupInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                btnBottomInvest.setText("已结束");
                btnBottomInvest.setClickable(false);
                btnBottomInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
            }else{
                btnMonthupInvest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doInvest();
                    }
                });
                btnBottomInvest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doInvest();
                    }
                });
            }
        }else{
            empty.setVisibility(View.VISIBLE);
        }
    }

    /** 投标 **/
    public void doInvest() {
        // Investing first needs a login; otherwise a sheet offers to open LoginActivity.
        if (LoginHelper.getInstance().isLogin()){
            Worker worker = new Worker() {
                User user = null;

                @Override
                protected void run() {
                    try {
                        // Fetches fresh user details with the cached token. A failure becomes a
                        // User that carries the exception's error code and message, so onPostRun
                        // handles it like any other reply.
                        user = OnlineDataHelper.getUserInfo(UserCacheController.getPreferences().getUserToken());
                    } catch (HttpRequestException e) {
                        user = new User();
                        user.setErrorCode(e.getErrorCode());
                        user.setMessage(e.getMessage());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // A reply that comes back after the fragment has left its activity shows
                    // nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    // A usable user is stored as current, and the invest screen opens with request
                    // code 100, which onActivityResult checks.
                    if (user.isAvailable()) {
                        LoginHelper.getInstance().setCurrentUser(user);
                        Intent intent = new Intent(getActivity(), ProjectInvestActivity.class);
                        intent.putExtra("project", project);
                        startActivityForResult(intent, 100);
                    }
                    else if (user.getErrorCode() == CodeEnum.CODE_3.getCode()) { /** token已过期 **/
                        uiSheetView = new UiSheetView(getActivity(), 1);
                        uiSheetView.setMessage("用户账户已经过期，请重新登录");
                        uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the stored user before opening login, so the stale token
                                // is no longer treated as logged in.
                                LoginHelper.getInstance().setCurrentUser(null);
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                uiSheetView.dismiss();
                            }
                        });
                        uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uiSheetView.dismiss();
                            }
                        });
                        uiSheetView.show();
                    } else {
                        showTip(user.getMessage());
                    }
                }
            };
            WorkerManager.submit(worker);
        }
        else {
            // Stores this sheet in the shared uiSheetView field so its buttons can dismiss it;
            // showTip dismisses whatever sheet that field holds before showing a new one.
            uiSheetView = new UiSheetView(getActivity(), 1);
            uiSheetView.setMessage("登录后才能进行投标，请登录");
            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    uiSheetView.dismiss();
                }
            });
            uiSheetView.setNegativeButton("取消", null);
            uiSheetView.show();
        }
    }

    /**
     * Needs an attached activity; both screen helpers read the default display's metrics in
     * pixels.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible it asks its host to load again, and the
        // registered callback refreshes the views. Before init runs, both host fields are null and
        // nothing happens.
        if (isVisibleToUser) {
            if(mainActivity != null){
                mainActivity.startLoadData();
            }
            if(monthupDetailActivity != null){
                monthupDetailActivity.startLoadData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages and the handler when the fragment is destroyed, so no queued
        // message reaches a destroyed fragment.
        if (mSafeHandler != null) {
            mSafeHandler.removeCallbacksAndMessages(null);
            mSafeHandler = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_LAST_TIME:
                long time = System.currentTimeMillis();
                // Subtracts the current time from the product's expiration time; project must
                // already be loaded when this message arrives.
                long lastTime = project.expirationDate - time;
                break;
        }
    }
    /** 通用的弹出底部选择列表 **/
    private UiSheetView uiSheetView;
    /**
     * Only one tip sheet is kept: any earlier sheet held in uiSheetView is dismissed before the
     * new one is shown.
     */
    private void showTip(String msg) {
        if (uiSheetView != null)
            uiSheetView.dismiss();
        uiSheetView = new UiSheetView(getActivity(), 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when both result and request codes are 100, the code used when starting the
        // invest screen.
        if (resultCode == 100) {
            if (requestCode == 100) {
                if (data != null) {
                    // Reads the invested amount, defaulting to 0 if absent, and shows the message
                    // of the returned model.
                    float investMoney = data.getFloatExtra("investMoney", 0f);
                    BaseModel object = (BaseModel) data.getSerializableExtra("object");
                    showTip(object.getMessage());
                    System.out.println("investMoney:" + investMoney);
                }
            }
        }
    }

}
