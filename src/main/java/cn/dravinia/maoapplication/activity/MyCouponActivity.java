/*
 * Shows the user's coupons on two swipeable pages, one backed by the hongbao list and one by the
 * tiyanjin list. Both pages are built from the same layout, and each has a status drop-down, a
 * pull-to-load list, loading and error views, and a no-data hint. Data is fetched by a Worker per
 * list: run() calls OnlineDataHelper, and onPostRun() pushes the result into the page's adapter
 * and sets the footer state. The status string and page counter fields are shared between the
 * drop-down clicks, the pull-to-load callbacks and the loaders. onResume starts an hb reload that
 * chains a tyj reload, so both pages refresh whenever the screen returns.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.adapter.MyCardAdapter;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.model.RedPacketModelList;
import cn.dravinia.maoapplication.model.TasteMoneyModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.views.OnlinePullListView;
import cn.dravinia.maoapplication.views.PullListLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Also serves as the click listener for the two tab headers and the two error views; onClick
 * handles only the header ids.
 */
public class MyCouponActivity extends BaseActivity implements View.OnClickListener{

    private ImageView ivHongbao;
    private TextView tvHongbao;
    private ImageView ivTiyanjin;
    private TextView tvTiyanjin;
    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;


    private static final int LIMIT = 10;


    /**
     * Holds at most one pending hb worker; startLoadHbData cancels and replaces it, so only the
     * newest request is tracked.
     */
    private Worker mHbWorker;
    private Worker mTyjWorker;
    private View hongbaoEmptyView;
    private View hongbaoLoading;
    /**
     * Pull-to-load increments this counter, and choosing a filter resets it to 1. onPostRun shows
     * the no-data hint only while it is 1. The hb request itself always asks for offset 0 and
     * limit 300.
     */
    private int hbPageSize = 1;
    private OnlinePullListView hongbaoOnlinePullListView;
    private PullListLayout hongbaoPullListLayout;
    private MyCardAdapter mHbAdapter;

    private View tiyanjinEmptyView;
    private View tiyanjinLoading;
    /**
     * Counts tyj pages of 10 rows: page n is requested at offset (n-1)*10, so page 3 starts at
     * offset 20.
     */
    private int tyjPageSize = 1;
    private OnlinePullListView tiyanjinOnlinePullListView;
    private PullListLayout tiyanjinPullListLayout;
    private MyTyjAdapter mTyjAdapter;
    /**
     * The two page views in order, hongbao at index 0 and tiyanjin at index 1. onClick and
     * onPageSelected depend on those positions.
     */
    private List<View> typePagers = new ArrayList<>();
    private ImageView ivHbUpDown;
    private FrameLayout flHbDown;
    private ListView lvHbCardStatus;
    private View hbShadow;
    /**
     * Status filter sent with every hb request; it stays empty until a drop-down row other than
     * the first one is picked.
     */
    private String loadHbStatus = "";

    private String loadTyjStatus = "";
    /**
     * True while the hb drop-down is open; the header click reads it to choose between showing and
     * hiding.
     */
    private boolean hbStatusShow = false;
    private ImageView ivTyjUpDown;
    private FrameLayout flTyjDown;
    private ListView lvTyjCardStatus;
    private View tyjShadow;
    private boolean tyjStatusShow = false;
    /**
     * The tip sheet currently on screen, if any; showTip dismisses it before building a new one,
     * so sheets never stack.
     */
    private UiSheetView uiSheetView;

    @Override
    public View onViewCreat() {
        // Inflates the screen layout and sets the title. init() later finds the tab headers and
        // ViewPager by id, so they must be in this layout.
        View view = View.inflate(this, R.layout.activity_my_coupon,null);
        setTitle("我的优惠券");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that the findViewById calls in init can find the inflated
        // views.
        init();
    }
    private LinearLayout llMyHongbao;
    private LinearLayout llMyTiyanjin;
    private LinearLayout llNoHongbao;
    private LinearLayout llNoTiyanjin;
    /**
     * Binds the header views and makes the headers switch pages through onClick, then builds both
     * pages in initData.
     */
    private void init(){
        llMyHongbao = (LinearLayout) findViewById(R.id.ll_my_hongbao);
        ivHongbao = (ImageView) findViewById(R.id.iv_hongbao);
        tvHongbao = (TextView) findViewById(R.id.tv_hongbao);
        llMyTiyanjin = (LinearLayout) findViewById(R.id.ll_my_tiyanjin);
        ivTiyanjin = (ImageView) findViewById(R.id.iv_tiyanjin);
        tvTiyanjin = (TextView) findViewById(R.id.tv_tiyanjin);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        llMyHongbao.setOnClickListener(this);
        llMyTiyanjin.setOnClickListener(this);
        initData();
    }

    /**
     * Status 0 is a plain load; any other status also reloads the tyj list afterwards. Both
     * branches fetch from offset 0 with limit 300 under the current loadHbStatus, so each result
     * replaces the whole hb list rather than adding to it.
     */
    private void startLoadHbData(final int status) {
        // Any earlier hb worker is cancelled and dropped before the new one is stored, so
        // mHbWorker always refers to the latest request.
        stopLoadHbData();
        mHbWorker = new Worker() {
            // Starts as a non-null list. If the request throws, dataList is never reassigned, and
            // the error can be recorded on this same object.
            RedPacketModelList dataList = new RedPacketModelList();

            @Override
            protected void run() {
                try {
                    if (status == 0){
                        dataList = OnlineDataHelper.getMyCard(loadHbStatus, 0, 300);
                    }else {
                        dataList = OnlineDataHelper.getMyCard(loadHbStatus, 0, 300);
                        // A status-1 load (from onResume) also reloads the 体验金 list, so both tabs
                        // refresh when the screen comes back. It starts on the UI thread, where
                        // every other 体验金 load starts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startLoadTyjData(1);
                            }
                        });
                    }

                } catch (HttpRequestException e) {
                    // The error is stored on the object onPostRun reads, so a failure reaches the
                    // view step through isAvailable without a separate flag.
                    dataList.setErrorCode(e.getErrorCode());
                    dataList.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (dataList.isAvailable()) {
                    if (dataList.hasData()) {
                        if (mHbAdapter != null) {
                            // Cleared before setDataList because MyCardAdapter receives the full
                            // list from offset 0 each time; adding it to the old rows would
                            // duplicate them.
                            mHbAdapter.clear();
                            mHbAdapter.setDataList(dataList.dataList);
                            mHbAdapter.notifyDataSetChanged();
                        }

                        llNoHongbao.setVisibility(View.GONE);
                    } else {
                        // The hint is shown only for the first page, so an empty result after a
                        // pull-to-load does not cover rows already shown.
                        if (hbPageSize == 1) {

                            llNoHongbao.setVisibility(View.VISIBLE);
                        }
                    }
                    hongbaoEmptyView.setVisibility(View.GONE);

                    // FOOT_REFRESH_NOTHING is set once the adapter holds at least the server total;
                    // otherwise FOOT_REFRESH_NORMAL leaves loading more enabled. For example, total
                    // 25 with 20 rows shown gives FOOT_REFRESH_NORMAL.
                    if (dataList.total <= mHbAdapter.getCount()) {
                        if (hongbaoPullListLayout != null) {
                            hongbaoPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NOTHING);
                        }
                    } else {
                        if (hongbaoPullListLayout != null) {
                            hongbaoPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NORMAL);
                        }
                    }
                } else {
                    hongbaoEmptyView.setVisibility(View.VISIBLE);
                }
                // Hidden after both success and failure, so the spinner set by a filter click
                // never stays up.
                if (hongbaoLoading != null) {
                    hongbaoLoading.setVisibility(View.GONE);
                }
            }
        };
        WorkerManager.submit(mHbWorker);
    }

    /**
     * Status 0 fetches just the current page and appends it, because MyTyjAdapter.setDataList adds
     * rows. Any other status refetches every page up to tyjPageSize and replaces the rows.
     */
    private void startLoadTyjData(final int status){
        stopLoadTyjData();
        mTyjWorker = new Worker() {
            TasteMoneyModelList dataList = new TasteMoneyModelList();

            @Override
            protected void run() {
                try {
                    if (status == 0) {
                        // Page 2 gives offset 10 and limit 10. Those rows are added after the 10
                        // rows of page 1 already in the adapter.
                        dataList = OnlineDataHelper.getMyTiyanMoney(loadTyjStatus, (tyjPageSize-1)*10, 10);
                    }else {
                        // Reload from the start: fetches everything up to the current page in one
                        // request (page 3 gives offset 0, limit 30). onPostRun empties the adapter
                        // so the result replaces the old rows instead of being appended.
                        dataList = OnlineDataHelper.getMyTiyanMoney(loadTyjStatus, 0, 10*tyjPageSize);
                    }
                } catch (HttpRequestException e) {
                    // As in the hb loader, the failure is recorded on the initial object so
                    // onPostRun takes its error branch.
                    dataList.setErrorCode(e.getErrorCode());
                    dataList.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (dataList.isAvailable()) {
                    // Emptied here, on the UI thread, so the list never lays out an adapter that
                    // changed under it.
                    if (status != 0) {
                        mTyjAdapter.clear();
                    }
                    if (dataList.hasData()) {
                        if (mTyjAdapter != null) {
                            // Appends to whatever the adapter already holds. This is why a filter
                            // change must clear the adapter before loading page 1.
                            mTyjAdapter.setDataList(dataList.dataList);
                            mTyjAdapter.notifyDataSetChanged();
                        }

                        llNoTiyanjin.setVisibility(View.GONE);
                    } else {
                        // On a later page, an empty result keeps the earlier rows visible and
                        // leaves the hint hidden.
                        if (tyjPageSize == 1) {

                            llNoTiyanjin.setVisibility(View.VISIBLE);
                        }
                        // A reload has emptied the adapter above; tell the list.
                        mTyjAdapter.notifyDataSetChanged();
                    }
                    tiyanjinEmptyView.setVisibility(View.GONE);

                    // FOOT_REFRESH_NOTHING is set once the appended rows reach the server total;
                    // otherwise FOOT_REFRESH_NORMAL keeps pull-to-load active.
                    if (dataList.total <= mTyjAdapter.getCount()) {
                        if (tiyanjinPullListLayout != null) {
                            tiyanjinPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NOTHING);
                        }
                    } else {
                        if (tiyanjinPullListLayout != null) {
                            tiyanjinPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NORMAL);
                        }
                    }
                } else {
                    tiyanjinEmptyView.setVisibility(View.VISIBLE);
                }
                // The loading view is hidden whether the request succeeded or failed.
                if (tiyanjinLoading != null) {
                    tiyanjinLoading.setVisibility(View.GONE);
                }
            }
        };
        WorkerManager.submit(mTyjWorker);
    }

    /**
     * Does nothing when no hb worker is pending. Otherwise it cancels the worker and clears the
     * field, so the next start begins with no previous request.
     */
    private void stopLoadHbData() {
        if (mHbWorker != null) {
            mHbWorker.cancel();
            mHbWorker = null;
        }
    }

    /**
     * Counterpart of stopLoadHbData for the tyj worker; it is called first in every
     * startLoadTyjData.
     */
    private void stopLoadTyjData(){
        if (mTyjWorker != null) {
            mTyjWorker.cancel();
            mTyjWorker = null;
        }
    }
    /**
     * The four drop-down labels shared by both CardTypeAdapters. Indexes 0 to 3 match the branches
     * in both onItemClick handlers, and initData is the only place that fills the list.
     */
    List<String> list = new ArrayList<>();
    /**
     * Builds both pages from one layout. Every lookup is therefore done on the page view, not the
     * activity, because the same ids exist twice. It also wires the drop-downs, the pull lists and
     * the ViewPager, and starts the first load for each list.
     */
    private void initData(){

        list.add("全部");
        list.add("可使用");
        list.add("已使用");
        list.add("已过期");

        startLoadHbData(0);

        // Inflated twice from the same layout, giving each page its own copies of the drop-down,
        // hint, loading and error views.
        View viewHongbao = View.inflate(this, R.layout.layout_my_card_listview, null);

        View viewTiyanjin = View.inflate(this, R.layout.layout_my_card_listview, null);

        final ViewGroup hongbaoContainer = (ViewGroup) viewHongbao.findViewById(R.id.container);
        final ViewGroup tiyanjinContainer = (ViewGroup) viewTiyanjin.findViewById(R.id.container);

        LinearLayout llHbCardStatus = (LinearLayout) viewHongbao.findViewById(R.id.ll_card_status);
        LinearLayout llTyjCardStatus = (LinearLayout) viewTiyanjin.findViewById(R.id.ll_card_status);
         ivHbUpDown = (ImageView) viewHongbao.findViewById(R.id.iv_up_down);
         ivTyjUpDown = (ImageView) viewTiyanjin.findViewById(R.id.iv_up_down);
        final TextView tvHbCardStatus = (TextView) viewHongbao.findViewById(R.id.tv_card_status);
        final TextView tvTyjCardStatus = (TextView) viewTiyanjin.findViewById(R.id.tv_card_status);
        flHbDown = (FrameLayout) viewHongbao.findViewById(R.id.fl_down);
        flTyjDown = (FrameLayout) viewTiyanjin.findViewById(R.id.fl_down);
        hbShadow = viewHongbao.findViewById(R.id.other_view);
        tyjShadow = viewTiyanjin.findViewById(R.id.other_view);
        lvHbCardStatus = (ListView) viewHongbao.findViewById(R.id.lv_card_status);
        lvTyjCardStatus = (ListView) viewTiyanjin.findViewById(R.id.lv_card_status);
        // Only the hb page changes its empty-state icon; the tyj page keeps the icon from the
        // layout.
        ImageView iv = (ImageView) viewHongbao.findViewById(R.id.iv_icon);
        iv.setImageResource(R.mipmap.icon_red_pocket_empty);

        // Each adapter keeps its page's header text view and highlights the row whose label equals
        // that text.
        final CardTypeAdapter hbAdapter = new CardTypeAdapter(tvHbCardStatus);
        CardTypeAdapter tyjAdapter = new CardTypeAdapter(tvTyjCardStatus);
        lvHbCardStatus.setAdapter(hbAdapter);
        lvTyjCardStatus.setAdapter(tyjAdapter);
        lvHbCardStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drop-down closes first, then the picked row sets the status string and
                // header text. The new header text is what CardTypeAdapter highlights the next
                // time the list opens.
                hideHbList();
                if (position == 0){
                    loadHbStatus = "";
                    tvHbCardStatus.setText("全部");
                }else if (position == 1) {
                    loadHbStatus = "1";
                    tvHbCardStatus.setText("可使用");
                }else if (position == 2) {
                    loadHbStatus = "10";
                    tvHbCardStatus.setText("已使用");
                }else if (position == 3) {
                    loadHbStatus = "5";
                    tvHbCardStatus.setText("已过期");
                }
                if (hongbaoLoading != null)
                hongbaoLoading.setVisibility(View.VISIBLE);
                // Empties the list at once, then restarts from page 1 with the new status, so rows
                // from the old filter never mix with the new ones.
                mHbAdapter.clear();
                mHbAdapter.notifyDataSetChanged();
                hbPageSize = 1;
                startLoadHbData(0);
            }
        });
        lvTyjCardStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same sequence as the hb drop-down, using the tyj fields and status strings.
                hideTyjList();
                if (position == 0){
                    loadTyjStatus = "";
                    tvTyjCardStatus.setText("全部");
                }else if (position == 1) {
                    loadTyjStatus = "1";
                    tvTyjCardStatus.setText("可使用");
                }else if (position == 2) {
                    loadTyjStatus = "2";
                    tvTyjCardStatus.setText("已使用");
                }else if (position == 3) {
                    loadTyjStatus = "3";
                    tvTyjCardStatus.setText("已过期");
                }
                if (tiyanjinLoading != null)
                tiyanjinLoading.setVisibility(View.VISIBLE);
                // The rows are cleared and the counter reset before loading. Without the reset, a
                // new filter picked on page 3 would start at offset 20 and append to an empty
                // list.
                mTyjAdapter.clear();
                mTyjAdapter.notifyDataSetChanged();
                tyjPageSize = 1;
                startLoadTyjData(0);
            }
        });

        // Tapping the shaded area outside the open list closes it.
        hbShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHbList();
            }
        });

        tyjShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTyjList();
            }
        });

        // The header row toggles the drop-down according to hbStatusShow.
        llHbCardStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hbStatusShow){
                    hideHbList();
                }else {
                    showHbList();
                }
            }
        });
        llTyjCardStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tyjStatusShow){
                    hideTyjList();
                }else {
                    showTyjList();
                }
            }
        });

         // Looked up in the page views here. Both loaders' onPostRun show or hide these hints.
         llNoHongbao = (LinearLayout) viewHongbao.findViewById(R.id.ll_no_msg);
         llNoTiyanjin = (LinearLayout) viewTiyanjin.findViewById(R.id.ll_no_msg);

        // Swallow clicks so they don't reach the list behind the empty hint
        llNoHongbao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        llNoTiyanjin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Each list gets its own adapter; both are created here and are never replaced afterwards.
        mHbAdapter = new MyCardAdapter(this);
        mTyjAdapter = new MyTyjAdapter(this);
        //红包
        hongbaoLoading = viewHongbao.findViewById(R.id.loading);
        hongbaoEmptyView = viewHongbao.findViewById(R.id.empty);
        hongbaoEmptyView.setOnClickListener(this);
        // The pull list is inflated on its own and inserted at index 0, so it draws beneath the
        // container's other children: loading, error, hint and drop-down.
        hongbaoOnlinePullListView = (OnlinePullListView) View.inflate(this,R.layout.online_pull_listview, null);
        ListView hongbaoListView = hongbaoOnlinePullListView.getListView();
        hongbaoPullListLayout = hongbaoOnlinePullListView.getPullListLayout();
        // Pull-to-load advances hbPageSize, then starts a status-0 load.
        hongbaoOnlinePullListView.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                hbPageSize += 1;
                startLoadHbData(0);
            }
        });
        hongbaoListView.setAdapter(mHbAdapter);

        hongbaoContainer.addView(hongbaoOnlinePullListView, 0);

        //体验金
        startLoadTyjData(0);
        tiyanjinLoading = viewTiyanjin.findViewById(R.id.loading);
        tiyanjinEmptyView = viewTiyanjin.findViewById(R.id.empty);
        tiyanjinEmptyView.setOnClickListener(this);
        tiyanjinOnlinePullListView = (OnlinePullListView) View.inflate(this,R.layout.online_pull_listview, null);
        ListView tiyanjinListView = tiyanjinOnlinePullListView.getListView();
        tiyanjinPullListLayout = tiyanjinOnlinePullListView.getPullListLayout();
        // Pull-to-load advances tyjPageSize, so the status-0 load fetches the next 10 rows and
        // appends them.
        tiyanjinOnlinePullListView.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                tyjPageSize += 1;
                startLoadTyjData(0);
            }
        });
        tiyanjinListView.setAdapter(mTyjAdapter);

        tiyanjinContainer.addView(tiyanjinOnlinePullListView, 0);

        // Adding order fixes the page positions: hb is 0 and tyj is 1.
        typePagers.add(viewHongbao);
        typePagers.add(viewTiyanjin);

        // Serves the two prebuilt views from typePagers. instantiateItem re-adds the same view and
        // destroyItem only detaches it, so each page keeps its adapter and scroll state.
        // isViewFromObject can compare by identity because the returned key is the view itself.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return typePagers.size();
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
                View view = typePagers.get(position);
                container.addView(view);
                return view;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 highlights the hb header and greys the tyj one; any other position
                // does the reverse.
                if (position == 0){
                    ivHongbao.setImageResource(R.mipmap.hongbao_true);
                    tvHongbao.setTextColor(getResources().getColor(R.color.colorPrimary));
                    ivTiyanjin.setImageResource(R.mipmap.tiyanjin_false);
                    tvTiyanjin.setTextColor(getResources().getColor(R.color.text_false));
                }else {
                    ivHongbao.setImageResource(R.mipmap.hongbao_false);
                    tvHongbao.setTextColor(getResources().getColor(R.color.text_false));
                    ivTiyanjin.setImageResource(R.mipmap.tiyanjin_true);
                    tvTiyanjin.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any change in scroll state closes an open drop-down, so a list never stays open
                // while the pages slide.
                if (flHbDown.getVisibility() == View.VISIBLE){
                    hideHbList();
                }
                if (flTyjDown.getVisibility() == View.VISIBLE){
                    hideTyjList();
                }
            }
        });
        // Links the tab strip to the pager after the adapter is set, so the strip can read the
        // page count.
        viewPagerTab.setViewPager(viewPager);
    }
    /**
     * Remaining slide distance in dp for each drop-down. Showing starts the list at -36dp top
     * padding and counts down to 0; hiding resets the value to 36.
     */
    int hb = 36;
    int tyj = 36;
    /** Counts the slides begun, so a slide still running stops once a newer one begins. */
    volatile int hbSlides, tyjSlides;
    /**
     * Rotates the arrow from 0 to -180 degrees over 150 ms and keeps the end angle through
     * setFillAfter. It then shows the list shifted up by hb dp and starts a background thread that
     * lowers the padding one dp at a time.
     */
    private void showHbList() {
        hbStatusShow = true;
        RotateAnimation rotateAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivHbUpDown.startAnimation(rotateAnimation);
        lvHbCardStatus.setPadding(0,-UiUtils.dip2px(this,hb),0,0);
        flHbDown.setVisibility(View.VISIBLE);


        // Slide the status list down by shrinking its negative top padding step by step
        final int slide = ++hbSlides;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop stops when hb reaches 0, or when another show bumps hbSlides so that
                // slide no longer matches. Each step posts the padding change to the UI thread,
                // and that runnable reads hb when it runs, not when it is posted.
                while (hb>0 && slide == hbSlides){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvHbCardStatus.setPadding(0,-UiUtils.dip2px(MyCouponActivity.this,hb),0,0);
                        }
                    });
                    // One dp every 4 ms: from 36, the slide takes about 144 ms plus the time the
                    // thread waits to be scheduled.
                    SystemClock.sleep(4);
                    hb--;
                }
            }
        }).start();

    }
    /**
     * Runs the reverse rotation, from 180 back to 0, and hides the list. hb is reset to 36 so the
     * next show starts from the full upward offset.
     */
    private void hideHbList(){
        hbStatusShow = false;
        RotateAnimation rotateAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivHbUpDown.startAnimation(rotateAnimation);
        flHbDown.setVisibility(View.GONE);
        hb = 36;
    }
    /**
     * Same slide as showHbList, using the tyj fields and the tyjSlides counter.
     */
    private void showTyjList() {
        tyjStatusShow = true;
        RotateAnimation rotateAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivTyjUpDown.startAnimation(rotateAnimation);

        lvTyjCardStatus.setPadding(0,-UiUtils.dip2px(this,tyj),0,0);
        flTyjDown.setVisibility(View.VISIBLE);


        final int slide = ++tyjSlides;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (tyj>0 && slide == tyjSlides){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvTyjCardStatus.setPadding(0,-UiUtils.dip2px(MyCouponActivity.this,tyj),0,0);
                        }
                    });
                    SystemClock.sleep(4);
                    tyj--;
                }
            }
        }).start();

    }
    /**
     * Mirror of hideHbList: it resets tyj to 36 for the next show.
     */
    private void hideTyjList(){
        tyjStatusShow = false;
        RotateAnimation rotateAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivTyjUpDown.startAnimation(rotateAnimation);
        flTyjDown.setVisibility(View.GONE);
        tyj = 36;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_my_hongbao:
                viewPager.setCurrentItem(0);
                break;
            case R.id.ll_my_tiyanjin:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }

    }
    /**
     * Rows for the status drop-down, taken from the shared label list. Clicks use only the
     * position, so getItem and getItemId return fixed values.
     */
    class CardTypeAdapter extends BaseAdapter{
        TextView textView;
        public CardTypeAdapter(TextView tv){
            textView = tv;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call. Because rows are never reused, the highlight
            // below cannot carry over to another label, and there is no need to reset it.
            View view = View.inflate(MyCouponActivity.this,R.layout.layout_my_invest_item,null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            tv.setText(list.get(position));
            // The row whose label equals the header text gets the primary color and the visible
            // marker.
            if (list.get(position).equals(textView.getText())){
                tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                iv.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
    /**
     * Adapter whose list only grows: setDataList appends, so a caller that wants to replace the
     * rows must call clear first.
     */
    class MyTyjAdapter extends BaseAdapter{
        private Context mContext;
        private List<TasteMoneyModelList.TasteMoneyModel> dataList;
        public MyTyjAdapter(Context context){
            this.mContext = context;

            this.dataList = new ArrayList<>();
        }
        public void setDataList(List<TasteMoneyModelList.TasteMoneyModel> list){
            // A null or empty page is ignored, leaving the existing rows unchanged.
            if (list!=null && !list.isEmpty()){
                dataList.addAll(list);
            }
        }
        public void clear(){
            dataList.clear();
        }
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return position<dataList.size() ? dataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rtnView = null;
            // An empty list or an out-of-range position returns a null view.
            if (dataList == null || dataList.isEmpty() || position >= dataList.size()){
                return rtnView;
            }
            final TasteMoneyModelList.TasteMoneyModel tiyanjin = dataList.get(position);
            MyTyjAdapter.ViewHolder viewHolder;
            // Reuses the holder stored on a recycled view, so the findViewById lookups happen only
            // once per inflated row.
            if (convertView == null) {
                viewHolder = new MyTyjAdapter.ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_taste_money, null);
                viewHolder.flTyjItemBg = (FrameLayout) convertView.findViewById(R.id.fl_tyj_item_bg);
                viewHolder.tvTyjMoney = (TextView) convertView.findViewById(R.id.tv_tyj_money);
                viewHolder.tvTyjTitle = (TextView) convertView.findViewById(R.id.tv_tyj_title);
                viewHolder.tvTyjTouse = (TextView) convertView.findViewById(R.id.tv_tyj_touse);
                viewHolder.llUsed = (LinearLayout) convertView.findViewById(R.id.ll_used);
                viewHolder.tvUseProject = (TextView) convertView.findViewById(R.id.tv_use_project);
                viewHolder.tvUseStatus = (TextView) convertView.findViewById(R.id.tv_use_status);
                viewHolder.tvUseTime = (TextView) convertView.findViewById(R.id.tv_use_time);
                viewHolder.llUnuse = (LinearLayout) convertView.findViewById(R.id.ll_unuse);
                viewHolder.tvTyjDay = (TextView) convertView.findViewById(R.id.tv_tyj_day);
                viewHolder.tvBottomRight = (TextView) convertView.findViewById(R.id.tv_bottom_right);
                viewHolder.tvCenter = (TextView) convertView.findViewById(R.id.tv_center);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyTyjAdapter.ViewHolder) convertView.getTag();
            }
            rtnView = convertView;

            viewHolder.tvTyjMoney.setText("￥"+tiyanjin.amount);
            viewHolder.tvTyjTitle.setText(tiyanjin.cardName);
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // nstatus 1, 2 and 3 each pick a background and set the visibility of all four toggled
            // views. A recycled row may have shown another status, so a status-2 row reused for
            // status 1 must show llUnuse and hide llUsed again.
            if (tiyanjin.nstatus == 1) {
                viewHolder.flTyjItemBg.setBackgroundResource(R.mipmap.bg_tyj_unuse);
                viewHolder.tvCenter.setVisibility(View.VISIBLE);
                viewHolder.tvTyjTouse.setVisibility(View.VISIBLE);
                viewHolder.llUnuse.setVisibility(View.VISIBLE);
                viewHolder.llUsed.setVisibility(View.GONE);
                viewHolder.tvTyjDay.setText(""+tiyanjin.days);
                SimpleDateFormat sdf2=new SimpleDateFormat("yyyy年MM月dd日");
                sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                // endTime is treated as milliseconds since the epoch and formatted as a date in
                // GMT+8.
                viewHolder.tvBottomRight.setText("有效期至："+sdf2.format(new Date(tiyanjin.endTime)));
                // A new listener is set on each bind, replacing any listener left from the row
                // this view showed before.
                viewHolder.tvTyjTouse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The network is checked before a worker is created; without a connection
                        // only the tip is shown.
                        if (NetworkHelper.isNetworkAvailable(MyCouponActivity.this)){
                            Worker worker = new Worker() {
                                ProjectModelList modelList = null;
                                @Override
                                protected void run() {
                                    try {
                                        modelList = OnlineDataHelper.getNoFixedList();

                                    } catch (HttpRequestException e) {
                                        // On failure an error-carrying list replaces the null, so
                                        // onPostRun always has an object to call isAvailable on.
                                        modelList = new ProjectModelList();
                                        modelList.setErrorCode(e.getErrorCode());
                                    }
                                }

                                @Override
                                protected void onPostRun() {
                                    super.onPostRun();
                                    if (modelList.isAvailable()){
                                        ProjectModel project = null;
                                        // The loop keeps the last project whose classId is 5, not
                                        // the first one.
                                        for (ProjectModel projectModel : modelList.projectModelList){
                                            if (projectModel.classId == 5){
                                                project = projectModel;
                                            }
                                        }
                                        if (project != null) {
                                            // The project travels as an Intent extra, which
                                            // requires ProjectModel to be Serializable or
                                            // Parcelable.
                                            Intent intent = new Intent(mContext, TasteProjectDetailActivity.class);
                                            intent.putExtra("project", project);
                                            startActivity(intent);
                                        }else {
                                            showTip("暂没有体验宝，敬请期待");
                                        }
                                    }else {

                                        showTip("网络请求错误");
                                    }

                                }
                            };
                            WorkerManager.submit(worker);
                        }else {
                            showTip("网络错误，请检查网络");
                        }


                    }
                });
            }else if (tiyanjin.nstatus == 2){
                viewHolder.flTyjItemBg.setBackgroundResource(R.mipmap.bg_tyj_used);
                viewHolder.tvCenter.setVisibility(View.GONE);
                viewHolder.tvTyjTouse.setVisibility(View.GONE);
                viewHolder.llUnuse.setVisibility(View.GONE);
                viewHolder.llUsed.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf2=new SimpleDateFormat("yyyy年MM月dd日 hh:mm");
                sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                viewHolder.tvUseProject.setText("投资项目："+tiyanjin.investName);
                // experienceStatus 1 shows the pending label; every other value shows the received
                // label.
                viewHolder.tvUseStatus.setText("收益状态："+(tiyanjin.experienceStatus == 1 ? "待收":"已收"));
                viewHolder.tvUseTime.setText("使用时间："+sdf2.format(new Date(tiyanjin.useTime)));
                viewHolder.tvBottomRight.setText("投资收益："+tiyanjin.interest+"元");

            }else if (tiyanjin.nstatus == 3){
                viewHolder.flTyjItemBg.setBackgroundResource(R.mipmap.bg_tyj_error);
                viewHolder.tvCenter.setVisibility(View.VISIBLE);
                viewHolder.tvTyjTouse.setVisibility(View.GONE);
                viewHolder.llUnuse.setVisibility(View.GONE);
                viewHolder.llUsed.setVisibility(View.GONE);
                SimpleDateFormat sdf2=new SimpleDateFormat("yyyy年MM月dd日");
                sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                // Shows the validity range as the begin date and the end date, both formatted in
                // GMT+8.
                viewHolder.tvBottomRight.setText("有效期："+sdf2.format(new Date(tiyanjin.beginTime))+" — "+sdf2.format(new Date(tiyanjin.endTime)));
            }

            return rtnView;
        }

        /**
         * Holds the row's views so that rebinding a recycled row skips the lookups.
         */
        public class ViewHolder {
            FrameLayout flTyjItemBg;
            TextView tvTyjMoney;
            TextView tvTyjTitle;
            TextView tvTyjTouse;
            LinearLayout llUsed;
            TextView tvUseProject;
            TextView tvUseStatus;
            TextView tvUseTime;
            LinearLayout llUnuse;
            TextView tvTyjDay;
            TextView tvBottomRight;
            TextView tvCenter;
        }
    }
    /**
     * Dismisses the sheet already showing, then shows a new one with the message and a confirm
     * button. The button dismisses whichever sheet the field holds when tapped, which is the one
     * on screen, since showTip replaces the field only after dismissing the old sheet.
     */
    private void showTip(String msg){
        if (uiSheetView != null) {

            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(this, 1);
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
    protected void onResume() {
        super.onResume();
        startLoadHbData(1);
    }
}
