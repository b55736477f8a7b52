/*
 * Shows one beginner project that MainActivity loads. The list header shows its rate, term,
 * countdown, open amount and progress, and the footer holds a tabbed pager of detail pages. init
 * builds the list and registers a load callback with MainActivity before asking it to load. Each
 * delivered ProjectModel goes through initData, which fills the header, starts a one-second
 * countdown on SafeHandler and then fetches the project's detail through loadSubData and
 * doAfterWork. The invest button checks login, refreshes the user from the server and opens
 * ProjectInvestActivity with request code 100, whose result in onActivityResult lowers the open
 * amount and redraws the progress.
 */
package cn.dravinia.maoapplication.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.LoginActivity;
import cn.dravinia.maoapplication.activity.MainActivity;
import cn.dravinia.maoapplication.activity.ProjectInvestActivity;
import cn.dravinia.maoapplication.adapter.ProjectImageDefineAdapter;
import cn.dravinia.maoapplication.adapter.ProjectTextDefineAdapter;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.ProjectDetailModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.SeekBar;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SafeHandler.IHandlerHost so the handler created in init can hand its countdown
 * messages to handleMessage.
 */
public class NewHandFragment extends Fragment implements SafeHandler.IHandlerHost {

    private LinearLayout footerContainer;
    private ListView listView;
    private TextView tvNewHandContent;
    private TextView tvNewHandProjectIncome;
    private TextView tvNewHandProjectDate;
    private TextView tvNewHandLeftoverTime;
    private TextView tvNewHandProjectTitle;
    private TextView tvNewHandCanInvestMoney;
    private Button btnNewHandInvest;
    private FrameLayout empty;
    private FrameLayout loading;
    private MainActivity mainActivity;
    /**
     * Project currently shown, replaced on each load callback; the countdown, invest button,
     * detail fetch and invest result all read this field.
     */
    private ProjectModel project;
    private SafeHandler mSafeHandler;
    /**
     * Message code of a countdown tick; stopLoopTime removes every pending message with this code.
     */
    private static final int UPDATE_LAST_TIME = 0;

    /**
     * Detail worker of the latest load, kept so that loadSubData can cancel it when a newer load
     * starts.
     */
    private Worker nhWorker;

    private SmartTabLayout viewPagerTab;
    private ViewPager viewPager;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvTitle3;
    /**
     * Detail written by the worker and kept across loads, so a failed fetch leaves the previous
     * value in place.
     */
    private ProjectDetailModel projectDetailModel;
    /**
     * One sheet dialog is referenced at a time; each prompt overwrites this field, and the sheet
     * buttons dismiss whatever sheet the field holds when tapped.
     */
    private UiSheetView uiSheetView;
    private TextView tvProjectInvestStatus;
    /**
     * Percent of the project already invested, shown as text, as seek bar progress and as the
     * label's left offset.
     */
    private int projectInvestStatus = 0;
    private SeekBar sbNewhandStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_finance_listview, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // The cast requires the host activity to be MainActivity, whose load callback and
        // startLoadData are used by initHeaderView.
        mainActivity = (MainActivity) getActivity();

        View header = View.inflate(getActivity(), R.layout.header_new_hand, null);
        View footer = View.inflate(getActivity(), R.layout.footer_finace_project_datum, null);
        listView = view.findViewById(R.id.listView);
        empty = view.findViewById(R.id.empty);
        loading = view.findViewById(R.id.loading);
        // initHeaderView also starts the data load, so loading and empty are looked up first
        // because initData uses them.
        initHeaderView(header);
        initFooterView(footer);

        mSafeHandler = new SafeHandler(this);
        // Header and footer are added before setAdapter, the order that older platform versions
        // require.
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        // The list has no rows of its own; an adapter with zero items is set only so that the
        // ListView shows the header and the footer.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 0;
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
                return null;
            }
        });
    }

    private void initFooterView(View footer) {
        footerContainer = (LinearLayout) footer.findViewById(R.id.footer_container);
        viewPagerTab = footer.findViewById(R.id.view_pager_tab);
        viewPager = footer.findViewById(R.id.view_pager);
        tvTitle1 = footer.findViewById(R.id.tv_title1);
        tvTitle2 = footer.findViewById(R.id.tv_title2);
        tvTitle3 = footer.findViewById(R.id.tv_title3);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContainer.getLayoutParams();
        // The footer fills what is left of the screen after the status bar and a further 48dp and
        // 52dp. For example, a 1920 px screen with a 72 px status bar at density 3 gives 1920 - 72
        // - 144 - 156 = 1548 px.
        lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(getActivity()) - UiUtils.dip2px(getActivity(), 48f) - UiUtils.dip2px(getActivity(), 52f);
        footerContainer.setLayoutParams(lp);
    }

    private void initHeaderView(View header) {
        tvNewHandProjectTitle = header.findViewById(R.id.tv_new_hand_project_title);
        tvNewHandContent = (TextView) header.findViewById(R.id.tv_new_hand_content);
        tvNewHandProjectIncome = header.findViewById(R.id.tv_new_hand_project_income);
        tvNewHandProjectDate = header.findViewById(R.id.tv_new_hand_project_date);
        tvNewHandLeftoverTime = header.findViewById(R.id.tv_new_hand_leftover_time);
        tvNewHandCanInvestMoney = header.findViewById(R.id.tv_new_hand_can_invest_money);
        btnNewHandInvest = header.findViewById(R.id.btn_new_hand_invest);
        tvProjectInvestStatus = header.findViewById(R.id.tv_project_invest_status);
        sbNewhandStatus = header.findViewById(R.id.sb_newhand_status);
        // The callback is registered before startLoadData so that the result of that load has a
        // receiver.
        mainActivity.setOnLoadNewHandSucess(new MainActivity.OnLoadNewHandSucess() {
            @Override
            public void onSucess(ProjectModel model) {
                project = model;
                initData();
            }
        });
        // A successful load comes back through the callback above; setUserVisibleHint repeats this
        // request whenever the page becomes visible.
        mainActivity.startLoadData();
    }

    private void initData() {
        // A new load replaces the countdown of the last one.
        stopLoopTime();
        // The spinner is hidden whether or not a project came back; a null project shows the empty
        // view instead.
        loading.setVisibility(View.GONE);
        if (project != null) {
            empty.setVisibility(View.GONE);
            tvNewHandProjectTitle.setText(project.caption);
            tvNewHandContent.setText(String.format("%s元起投", project.investMin));
            SpannableString str1 = null;
            float apr = project.apr;
            // A split rate is shown as base plus extra. For example, apr 9.5 with splitRate 1.5 is
            // built from 8.0 and 1.5 joined by "+", and only the base part gets the 1.8f factor.
            if(!project.isSplitShow){
                str1 = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
                StringUtils.getCustomText(str1, StringUtils.getAfterPoinrTwo(apr), 1.8f);
            }
            else{
                str1 = new SpannableString(StringUtils.getAfterPoinrTwo(apr-project.splitRate) + "+" + StringUtils.getAfterPoinrTwo(project.splitRate));
                StringUtils.getCustomText(str1, String.valueOf(StringUtils.getAfterPoinrTwo(apr-project.splitRate)), 1.8f);
                // The plus sign is passed escaped as \\+ with factor 1, like the extra part.
                StringUtils.getCustomText(str1, "\\+", 1.f);
                StringUtils.getCustomText(str1, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1.f);
            }

            tvNewHandProjectIncome.setText(str1);

            SpannableString str2 = new SpannableString(project.termInfo);
            // Only the number taken out of termInfo gets the 1.6f factor; the rest of the term
            // text keeps its normal style.
            String numStr = StringUtils.getNumFromString(project.termInfo);
            StringUtils.getCustomText(str2, numStr, 1.6f);
            tvNewHandProjectDate.setText(str2);

            long now = System.currentTimeMillis();
            long exp = project.expirationDate;
            // Milliseconds until expiry, computed once here from the device clock. Zero or less
            // means the project has already ended, and no countdown is started.
            long t = exp - now;
            if (t <= 0) {
                tvNewHandLeftoverTime.setText("已结束");
            }
            else {
                doLoopTime(t);
            }

            // The same test also decides the button. An ended project gets a grey button that
            // cannot be clicked, and a running one gets the invest listener.
            if (t <= 0) {
                tvNewHandLeftoverTime.setText("已结束");
                btnNewHandInvest.setText("已结束");
                btnNewHandInvest.setClickable(false);
                btnNewHandInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
            }
            else {
                btnNewHandInvest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When logged in, the cached user is refreshed from the server before
                        // investing, so an expired token is caught here. Any other failure shows
                        // its message.
                        if (LoginHelper.getInstance().isLogin()) {
                            // The worker fetches a fresh copy of the user in run, and onPostRun
                            // then acts on it.
                            Worker investWorker = new Worker() {
                                User user = null;

                                @Override
                                protected void run() {
                                    try {
                                        // The stored token is sent; if the server rejects it, the
                                        // HttpRequestException path below records the error.
                                        user = OnlineDataHelper.getUserInfo(UserCacheController.getPreferences().getUserToken());
                                    } catch (HttpRequestException e) {
                                        // A failure is turned into a User that carries the error
                                        // code and message, so onPostRun handles a single object
                                        // in both cases.
                                        user = new User();
                                        user.setErrorCode(e.getErrorCode());
                                        user.setMessage(e.getMessage());
                                    }
                                }

                                @Override
                                protected void onPostRun() {
                                    super.onPostRun();
                                    // A reply that comes back after the fragment has left its
                                    // activity shows nothing.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // isAvailable decides success. The refreshed user replaces the
                                    // current one before the invest screen opens.
                                    if (user.isAvailable()) {
                                        //登陆可用 保存用户对象
                                        LoginHelper.getInstance().setCurrentUser(user);
                                        // 投标
                                        Intent intent = new Intent(NewHandFragment.this.getActivity(), ProjectInvestActivity.class);
                                        intent.putExtra("project", project);
                                        // Request code 100 is the one that onActivityResult checks
                                        // for.
                                        startActivityForResult(intent, 100);
                                    }
                                    else {
                                        // The error code of CodeEnum.CODE_3 gets a login dialog
                                        // that clears the current user before opening
                                        // LoginActivity; any other code shows the server message
                                        // through showTip.
                                        if (user.getErrorCode() == CodeEnum.CODE_3.getCode()) {
                                            uiSheetView = new UiSheetView(getActivity(), 1);
                                            uiSheetView.setMessage("用户账户已经过期，请重新登录");
                                            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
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
                                }
                            };
                            WorkerManager.submit(investWorker);
                        }
                        else {
                            // Without a login only a prompt is shown, and no request is made.
                            uiSheetView = new UiSheetView(getActivity(), 1);
                            uiSheetView.setMessage("登录后才能进行投标，请登录");
                            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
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
                        }
                    }
                });
            }

            // The open amount is rebuilt here; only the amount with its unit is coloured.
            str1 = new SpannableString("剩余可投金额：" + StringUtils.getAfterPoinrTwo((float)project.amountVisible) + "元");
            StringUtils.getColorText(str1, new String[]{StringUtils.getAfterPoinrTwo((float)project.amountVisible)+"元"}, R.color.colorPrimary);
            tvNewHandCanInvestMoney.setText(str1);

            // Invested percent is 100 minus the share still open, cut to an int by the cast.
            projectInvestStatus = (int)(100-(project.amountVisible/project.amount)*100);
            System.out.println("project.amount:"+project.amount+";project.amountVisible:"+project.amountVisible+";-----"+projectInvestStatus);
            // The label is shifted by one hundredth of the usable width per percent, capped at 94.
            // For example, a width of 1080 less 48 px gives 1032 / 100 = 10 by int division, so
            // 50% pads by 500 px.
            tvProjectInvestStatus.setPadding((projectInvestStatus>94?94:projectInvestStatus) * ((getScreenWidth()-UiUtils.dip2px(getActivity(), 16f))/100), 0, 0, 0);
            tvProjectInvestStatus.setText(projectInvestStatus+"%");
            sbNewhandStatus.setProgress(projectInvestStatus);
            // Details are fetched only after the header is filled and only for a non-null project.
            loadSubData();
        }
        else {
            empty.setVisibility(View.VISIBLE);
        }
    }

    private void loadSubData() {
        // Any earlier detail worker is cancelled and dropped, so only the newest load feeds the
        // pager.
        if (nhWorker != null) {
            nhWorker.cancel();
            nhWorker = null;
        }

        nhWorker = new Worker() {
            @Override
            protected void run() {
                // project is read when the worker runs, so a newer load's project is used if one
                // has arrived by then.
                if (project != null) {
                    try {
                        // If this throws, projectDetailModel keeps its earlier value, which is
                        // null on the first load.
                        projectDetailModel = OnlineDataHelper.getProjectDetail(project.borrowId);
                    } catch (HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // The field is passed, so a failed fetch rebuilds from the earlier detail, or does
                // nothing while it is still null.
                doAfterWork(projectDetailModel);
            }
        };
        WorkerManager.submit(nhWorker);
    }

    private void doAfterWork(ProjectDetailModel projectDetailModel) {
        // A null or unavailable detail leaves the pager and the tab labels as they were.
        if (projectDetailModel != null && projectDetailModel.isAvailable()) {

            final List<View> viewList = new ArrayList<>();
            // One pager page is built per title, and each page holds both a list and a grid.
            for (int i = 0; i < projectDetailModel.titleList.size(); i++) {
                View view = View.inflate(getActivity(), R.layout.fragment_project_datum, null);
                final ListView listView = view.findViewById(R.id.listview);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                // Both views are given the full screen width so that each page spans the pager.
                params.width = getScreenWidth();
                listView.setLayoutParams(params);

                GridView gridView = view.findViewById(R.id.gridView);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                params1.width = getScreenWidth();
                gridView.setLayoutParams(params1);

                BaseAdapter mAdapter;
                String cateId = projectDetailModel.titleList.get(i);

                // Only the first three titles get a tab label that jumps to their page; further
                // titles still get pages.
                if (i == 0) {
                    tvTitle1.setVisibility(View.VISIBLE);
                    tvTitle1.setText(cateId);
                    tvTitle1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPager.setCurrentItem(0);
                        }
                    });
                }

                if (i == 1) {
                    tvTitle2.setVisibility(View.VISIBLE);
                    tvTitle2.setText(cateId);
                    tvTitle2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPager.setCurrentItem(1);
                        }
                    });
                }

                if (i == 2) {
                    tvTitle3.setVisibility(View.VISIBLE);
                    tvTitle3.setText(cateId);
                    tvTitle3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPager.setCurrentItem(2);
                        }
                    });
                }

                boolean isImage = false;
                List<ProjectDetailModel.ImageDefineModel> imageList = projectDetailModel.imageDetailInfo.get(cateId);
                List<ProjectDetailModel.TextDefineModel> textList = projectDetailModel.textDetailInfo.get(cateId);
                // A category with a non-empty image list shows the grid. Any other category shows
                // the list with its text entries, which may be null when the category has no text.
                isImage = imageList != null && !imageList.isEmpty();
                if (isImage) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    mAdapter = new ProjectImageDefineAdapter(getActivity());
                    ((ProjectImageDefineAdapter) mAdapter).setDataList(imageList);
                    gridView.setAdapter(mAdapter);
                }
                else {
                    listView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    mAdapter = new ProjectTextDefineAdapter(getActivity());
                    ((ProjectTextDefineAdapter) mAdapter).setDataList(textList);
                    listView.setAdapter(mAdapter);
                }
                viewList.add(view);
            }

            // The adapter serves the fixed list of views built above, so the page count is the
            // number of titles.
            viewPager.setAdapter(new PagerAdapter() {

                @Override
                public int getCount() {
                    return viewList.size();// 获取ViewPager中需要展示的viewpager的个数;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // 页面对象就是页面的View本身
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // 销毁移出界面的那个viewpager页面
                    container.removeView((View) object);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // 添加即将展示在界面上的viewpager页面,position: 添加的viewpager的下标
                    View view = viewList.get(position);
                    // The same View object is re-added each time, so a page keeps its adapter and
                    // scroll state between visits; destroyItem must have removed it first.
                    container.addView(view);
                    return view;
                }

            });

            // The tab strip is linked only after the adapter is set so that it can read the pages.
            viewPagerTab.setViewPager(viewPager);
        }
    }

    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        // Needs an attached activity, because getActivity is dereferenced.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    private void stopLoopTime() {
        if (mSafeHandler != null) {
            // Only pending ticks are removed; a tick that is already running still queues its
            // successor through doLoopTime.
            mSafeHandler.removeMessages(UPDATE_LAST_TIME);
        }
    }

    private void startLoopTime() {
        if (mSafeHandler != null) {
            // Posts exactly one tick, delivered to handleMessage after 1000 ms.
            mSafeHandler.sendEmptyMessageDelayed(UPDATE_LAST_TIME, 1000L);
        }
    }

    /**
     * Draws the remaining time once and queues the next tick one second later. Each call schedules
     * exactly one further call through handleMessage, so the countdown keeps running until the
     * handler's messages are removed or the time runs out.
     */
    private void doLoopTime(long t) {
        // Projects with classId 3 use the hours, minutes and seconds string resource; all others
        // use StringUtils.getTimeDiff.
        if (project.classId != 3) {
            String date = StringUtils.getTimeDiff(t);
            tvNewHandLeftoverTime.setText(date);
        }
        else {
            long day = (t / (24 * 60 * 60 * 1000));
            // The products are int arithmetic (86400000 fits in an int) and are only widened to
            // long when multiplied by day. hour is what is left after whole days, divided by
            // 3600000; the format has no days, so they are shown as hours.
            long hour = (t - 24 * 60 * 60 * 1000 * day) / (60 * 60 * 1000);
            long min = (t - 24 * 60 * 60 * 1000 * day - 60 * 60 * 1000 * hour) / (60 * 1000);
            long s = (t - 24 * 60 * 60 * 1000 * day - 60 * 60 * 1000 * hour - 1000 * min * 60) / 1000;
            // For example, t = 90061000 gives day 1, hour 1, min 1 and s 1, and the string gets 25
            // hours, 1 minute and 1 second.
            tvNewHandLeftoverTime.setText(MaoApp.getContext().getResources().getString(R.string.last_time, day * 24 + hour, min, s));
        }
        // The next tick is queued after drawing, which makes this method and handleMessage a
        // one-second loop.
        startLoopTime();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mainActivity is null until init has run, so a visibility change before the view exists
        // starts no load.
        if (isVisibleToUser && mainActivity != null) {
            mainActivity.startLoadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSafeHandler != null) {
            // All pending messages are cleared and the handler is dropped; the stopLoopTime call
            // that follows then finds no handler and does nothing.
            mSafeHandler.removeCallbacksAndMessages(null);
            mSafeHandler = null;
        }
        stopLoopTime();
    }

    @Override
    public void handleMessage(Message msg) {
        // UPDATE_LAST_TIME is the only message code handled; any other code is ignored.
        switch (msg.what) {
            case UPDATE_LAST_TIME:
                // Remaining time is recomputed from the device clock on every tick, not
                // decremented. A delayed tick therefore still shows the correct value. Once it has
                // run out the project is shown as ended, as initData does, and the ticks stop.
                long now = System.currentTimeMillis();
                // Reads the current project, so a tick after a reload counts down to the new
                // expiry.
                long exp = project.expirationDate;
                long t = exp - now;
                if (t <= 0) {
                    tvNewHandLeftoverTime.setText("已结束");
                    btnNewHandInvest.setText("已结束");
                    btnNewHandInvest.setClickable(false);
                    btnNewHandInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                    break;
                }
                // Still running: redraws the time and queues the next tick.
                doLoopTime(t);
                break;
        }
    }

    private void showTip(String msg) {
        // Any sheet still open is dismissed first, so the field never holds a sheet that is
        // already replaced.
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(getActivity(), 1);
        uiSheetView.setMessage(msg);
        // A message sheet has only a dismiss button.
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
        // Both codes must be 100: the request code set in the invest click, and the result code
        // that the invest screen returns.
        if (resultCode == 100 && requestCode == 100 && data != null) {
            float investMoney = data.getFloatExtra("investMoney", 0.0f);
            // The message of the returned object is shown even when no amount was invested.
            BaseModel object = (BaseModel) (data.getSerializableExtra("object"));
            showTip(object.getMessage());
            System.out.println("investMoney:" + investMoney);
            // A zero amount, which is also the default when the extra is missing, leaves the
            // amount and the progress unchanged.
            if (investMoney != 0) {
                // For example, amountVisible 3000 and investMoney 500 show 2500 as open; with
                // amount 10000 the percent becomes 100 - 25 = 75.
                SpannableString str1 = new SpannableString("剩余可投金额：" + StringUtils.getAfterPoinrTwo((float)project.amountVisible-investMoney) + "元");
                StringUtils.getColorText(str1, new String[]{StringUtils.getAfterPoinrTwo((float)project.amountVisible-investMoney)+"元"}, R.color.colorPrimary);
                tvNewHandCanInvestMoney.setText(str1);

                // Same formula as in initData, but using the amount open after the investment just
                // made, taken from the result Intent. project.amountVisible is then lowered by it,
                // so a second result starts from what the first left.
                projectInvestStatus = (int)(100-((project.amountVisible-investMoney)/project.amount)*100);
                System.out.println("project.amount:"+project.amount+";project.amountVisible:"+project.amountVisible+";-----"+projectInvestStatus);
                // Same capped offset as in initData, applied to the new percent.
                tvProjectInvestStatus.setPadding((projectInvestStatus>94?94:projectInvestStatus) * ((getScreenWidth()-UiUtils.dip2px(getActivity(), 16f))/100), 0, 0, 0);
                tvProjectInvestStatus.setText(projectInvestStatus+"%");
                sbNewhandStatus.setProgress(projectInvestStatus);
                project.amountVisible -= investMoney;
            }
        }
    }
}
