/*
 * Shows one featured investment project at the top of a list: its rate, a live countdown to its
 * expiry, the amount still open and a progress bar, with a pager of detail tabs in the footer.
 * Data comes through a callback registered on MainActivity in initHeaderView, and each successful
 * load calls initData, which fills the header, starts the detail fetch in loadSubData and starts
 * the countdown. The countdown is a chain of delayed messages on mSafeHandler: doLoopTime draws
 * the time and schedules the next tick, and handleMessage redraws it and calls doLoopTime again
 * until the time runs out. The invest button checks login and refreshes the user before opening
 * ProjectInvestActivity, whose result updates the open amount in place.
 */
package cn.dravinia.maoapplication.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.LoginActivity;
import cn.dravinia.maoapplication.activity.MainActivity;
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
import cn.dravinia.maoapplication.model.ProjectDetailModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.SeekBar;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CurrentFragment extends Fragment implements SafeHandler.IHandlerHost {
    /**
     * The project last delivered by MainActivity's load callback; it stays null until a load
     * succeeds, and onActivityResult lowers its amountVisible after each investment.
     */
    private ProjectModel project;
    private TextView tvNewHandProjectTitle;
    private TextView tvNewHandContent;
    private TextView tvNewHandProjectIncome;
    private TextView tvNewHandLeftoverTime;
    private TextView tvNewHandCanInvestMoney;
    private Button btnNewHandInvest;
    /**
     * Created in init and set to null in onDestroy; startLoopTime and stopLoopTime check it for
     * null, so no tick is queued once the fragment is destroyed.
     */
    private SafeHandler mSafeHandler;
    /**
     * The message code of a countdown tick; stopLoopTime removes exactly this code, so it clears
     * any tick still pending.
     */
    private static final int UPDATE_LAST_TIME = 0;
    private TextView tvProjectInvestStatus;

    /**
     * The sheet that is open now; showTip dismisses it before replacing it, so only one tracked
     * sheet is on screen at a time.
     */
    private UiSheetView uiSheetView;
    /**
     * The invested share in whole percent, from 0 to 100, used for the label text, its offset and
     * the bar progress.
     */
    private int projectInvestStatus = 0;
    private SeekBar sbNewhandStatus;
    private TextView tvCurrentInvestToday;
    private TextView tvCurrentStart;
    private SmartTabLayout viewPagerTab;
    private ViewPager viewPager;
    private FragmentPagerItemAdapter adapter;
    private LinearLayout footerContainer;
    private MainActivity mainActivity;
    private FrameLayout empty;
    private FrameLayout loading;
    private ListView listView;
    /**
     * The pending detail request; loadSubData cancels it before starting a new one, so only the
     * latest load fills the pager.
     */
    private Worker worker;
    /**
     * Written by the detail worker's run and read in onPostRun; if a request fails, it keeps the
     * value from the previous load.
     */
    private ProjectDetailModel projectDetailModel;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the list plus the empty and loading overlays that initData switches
        // between.
        View view = inflater.inflate(R.layout.layout_finance_listview, container, false);
        init(view);
        return view;
    }


    private void init(View view) {
        // Cast before initHeaderView runs, because that method registers the load callback on it
        // and starts the first load.
        mainActivity = (MainActivity) getActivity();
        View header = View.inflate(getActivity(), R.layout.header_current, null);
        View footer = View.inflate(getActivity(), R.layout.footer_project_datum, null);

        listView = (ListView) view.findViewById(R.id.listView);
        empty = (FrameLayout) view.findViewById(R.id.empty);
        loading = (FrameLayout) view.findViewById(R.id.loading);

        initHeaderView(header);
        initFooterView(footer);

        // Built after initHeaderView, so a load that calls initData at once finds no handler:
        // stopLoopTime and startLoopTime then do nothing and no tick is queued.
        mSafeHandler = new SafeHandler(this);

        listView.addHeaderView(header);
        listView.addFooterView(footer);

        // The adapter has no rows; a ListView draws its header and footer only once an adapter is
        // set, so this one makes the page consist of just those two views.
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
        viewPagerTab = (SmartTabLayout) footer.findViewById(R.id.view_pager_tab);
        viewPager = (ViewPager) footer.findViewById(R.id.view_pager);
        // set footerContainer height
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContainer.getLayoutParams();
        // The footer is sized to the screen height minus the status bar and two fixed dp heights,
        // so the detail pager fills the space under the header when scrolled up.
        lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(getActivity()) - UiUtils.dip2px(getActivity(), 48) - UiUtils.dip2px(getActivity(), 52);
        footerContainer.setLayoutParams(lp);
    }

    private void initHeaderView(View header) {
        tvNewHandProjectTitle = (TextView) header.findViewById(R.id.tv_new_hand_project_title);
        tvNewHandContent = (TextView) header.findViewById(R.id.tv_new_hand_content);
        tvNewHandProjectIncome = (TextView) header.findViewById(R.id.tv_new_hand_project_income);
        tvNewHandLeftoverTime = (TextView) header.findViewById(R.id.tv_new_hand_leftover_time);
        tvNewHandCanInvestMoney = (TextView) header.findViewById(R.id.tv_new_hand_can_invest_money);
        btnNewHandInvest = (Button) header.findViewById(R.id.btn_new_hand_invest);
        tvProjectInvestStatus = (TextView) header.findViewById(R.id.tv_project_invest_status);
        sbNewhandStatus = (SeekBar) header.findViewById(R.id.sb_newhand_status);

        tvCurrentInvestToday = (TextView) header.findViewById(R.id.tv_current_invest_today);
        tvCurrentStart = (TextView) header.findViewById(R.id.tv_current_start);


        // The two labels show today and tomorrow, both as year.month.day, computed once when the
        // header is built.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        tvCurrentInvestToday.setText(sdf.format(new Date()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, 1);
        tvCurrentStart.setText(sdf.format(calendar.getTime()));

        // Every later successful load in MainActivity comes back here, replaces project and
        // redraws the whole header.
        mainActivity.setOnLoadCurrentSucess(new MainActivity.OnLoadCurrentSucess() {
            @Override
            public void onSucess(ProjectModel model) {
                project = model;
                initData();
            }
        });
        mainActivity.startLoadData();

    }

    private void initData() {
        // A new load replaces the countdown of the last one.
        stopLoopTime();
        // A null project hides the loading view and shows the empty one instead.
        if (project != null) {
            loading.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);

            // Started before the header is drawn; the detail request runs on its own and fills the
            // footer pager when it returns.
            loadSubData();
            tvNewHandProjectTitle.setText(project.caption);

            tvNewHandContent.setText(project.investMin + "元起投");
            //投资收益
            float apr = project.apr;
            SpannableString spannableString;
            // Without a split the whole rate is shown large; with a split the rate is shown as
            // base plus extra, for example apr 8 and splitRate 2 show 6 large, then the plus sign
            // and 2 at normal size.
            if (!project.isSplitShow) {
                spannableString = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
                StringUtils.getCustomText(spannableString, StringUtils.getAfterPoinrTwo(apr), 1.8f);

            } else {
                spannableString = new SpannableString(StringUtils.getAfterPoinrTwo(apr - project.splitRate) + "+" + StringUtils.getAfterPoinrTwo(project.splitRate));

                StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo(apr - project.splitRate)), 1.8f);
                StringUtils.getCustomText(spannableString, "\\+", 1.0f);
                StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1.0f);


            }
            tvNewHandProjectIncome.setText(spannableString);

            //剩余时间
            long time = System.currentTimeMillis();
            // Milliseconds until expiry; zero or less means the project has ended and the button
            // is greyed and made unclickable, with no countdown started.
            long lastTime = project.expirationDate - time;
            if (lastTime <= 0) {
                tvNewHandLeftoverTime.setText("已结束");
                btnNewHandInvest.setText("已结束");
                btnNewHandInvest.setClickable(false);
                btnNewHandInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
            } else {
                // Draws the first value now and queues the first tick one second later.
                doLoopTime(lastTime);
                //立即认购
                btnNewHandInvest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a logged-in user gets the fresh user request; anyone else gets a
                        // sheet that leads to the login page.
                        if (LoginHelper.getInstance().isLogin()) {
                            Worker worker = new Worker() {
                                private User user = null;

                                @Override
                                protected void run() {
                                    try {
                                        // A request failure is turned into a User holding the
                                        // error code and message, so onPostRun reads every outcome
                                        // from one object.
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
                                    // A reply that comes back after the fragment has left its
                                    // activity shows nothing.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (user.isAvailable()) {
                                        // The fresh user is stored before the invest page opens;
                                        // request code 100 is the one onActivityResult checks for.
                                        LoginHelper.getInstance().setCurrentUser(user);
                                        Intent intent = new Intent(CurrentFragment.this.getActivity(), ProjectInvestActivity.class);
                                        intent.putExtra("project", CurrentFragment.this.project);
                                        CurrentFragment.this.startActivityForResult(intent, 100);
                                    } else {
                                        // Only CODE_3 shows the re-login sheet. Any other error
                                        // shows its message.
                                        if (user.getErrorCode() == CodeEnum.CODE_3.getCode()) {
                                            uiSheetView = new UiSheetView(CurrentFragment.this.getActivity(), 1);
                                            uiSheetView.setMessage("用户账户已经过期，请重新登录");
                                            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The current user is cleared before login opens,
                                                    // since the server has rejected its token.
                                                    LoginHelper.getInstance().setCurrentUser(null);
                                                    CurrentFragment.this.startActivity(new Intent(CurrentFragment.this
                                                            .getActivity(), LoginActivity.class));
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
                            //开启子线程，请求接口，获取数据
                            WorkerManager.submit(worker);

                        } else {
                            // Unlike the expired case, this path leaves the current user as it is
                            // before opening login.
                            uiSheetView = new UiSheetView(CurrentFragment.this.getActivity(), 1);
                            uiSheetView.setMessage("登录后才能进行投标，请登录");
                            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(CurrentFragment.this
                                            .getActivity(), LoginActivity.class));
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
            //剩余可投金额
            String str = StringUtils.getAfterPoinrTwo(((float) project.amountVisible));
            SpannableString spannableString1 = new SpannableString("剩余可投金额：" + str + "元");
            StringUtils.getColorText(spannableString1, new String[]{str + "元"}, R.color.colorPrimary);
            tvNewHandCanInvestMoney.setText(spannableString1);


            //投资状态
            projectInvestStatus = (int) (100 - (project.amountVisible / project.amount * 100));

            System.out.println("project.amount:" + project.amount + ";project.amountVisible:" + project.amountVisible
                    + ";-----" + projectInvestStatus);
            // The percent label is moved right by its percent of the card width, capped at 94 so
            // the label stays on screen; with a width of 1080 px and 16 dp of 48 px, the step is
            // (1080 - 48) / 100 = 10 px, so 50 percent gives 500 px of padding.
            tvProjectInvestStatus.setPadding((projectInvestStatus > 94 ? 94 : projectInvestStatus) * ((getScreenWidth() - UiUtils.dip2px(getActivity(), 8 * 2)) / 100), 0, 0, 0);
            tvProjectInvestStatus.setText(projectInvestStatus + "%");
            sbNewhandStatus.setProgress(projectInvestStatus);
        } else {
            loading.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }


    }

    private void loadSubData() {
        // Cancelling first keeps a slower, older request from filling the pager after a newer one.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        worker = new Worker() {
            @Override
            protected void run() {
                // project can become null only if a later load replaces it; the request then sends
                // nothing and onPostRun gets whatever the field already held.
                if (project != null) {
                    try {
                        projectDetailModel = OnlineDataHelper.getProjectDetail(project.borrowId);
                    } catch (HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                doAfterWork(projectDetailModel);
            }
        };
        WorkerManager.submit(worker);
    }

    private void doAfterWork(ProjectDetailModel projectDetailModel) {
        // An unavailable or missing detail leaves the pager as the last successful load set it.
        if (projectDetailModel != null && projectDetailModel.isAvailable()) {
            FragmentPagerItems.Creator creator = new FragmentPagerItems.Creator(getActivity());
            // Each title in titleList becomes one tab, keyed by the title itself; the same title
            // looks up its image list and its text list.
            for (int i = 0; i < projectDetailModel.titleList.size(); i++) {
                String cateId = projectDetailModel.titleList.get(i);
                List<ProjectDetailModel.ImageDefineModel> imageList = projectDetailModel.imageDetailInfo.get(cateId);
                List<ProjectDetailModel.TextDefineModel> textList = projectDetailModel.textDetailInfo.get(cateId);

                // Images win over text: a tab with a non-empty image list gets only the images,
                // and any other tab gets only its text list, which may be null.
                boolean isImage = (imageList == null || imageList.isEmpty()) ? false : true;
                Bundle bundle = new Bundle();
                // These arguments reach each ProjectDatumFragment built by the creator; position
                // is the tab's index in titleList.
                bundle.putInt("position", i);
                bundle.putBoolean("isImage", isImage);
                if (isImage) {
                    bundle.putSerializable("imageList", (Serializable) imageList);
                } else {
                    bundle.putSerializable("textList", (Serializable) textList);
                }
                creator.add(cateId, ProjectDatumFragment.class, bundle);
            }
            // The page's own fragment manager: the activity's would put the pages into the first
            // view_pager it finds, the month-up page's, which sits beside this one.
            adapter = new FragmentPagerItemAdapter(getChildFragmentManager(),
                    creator.create());

            viewPager.setAdapter(adapter);
            viewPagerTab.setViewPager(viewPager);
        }


    }

    /**
     * Both sizes come from the default display of the host activity, so they need the fragment to
     * be attached.
     */
    private int getScreenWidth() {
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }


    private int getScreenHeight() {
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * 停止心跳包
     */
    private void stopLoopTime() {
        if (mSafeHandler != null) {
            mSafeHandler.removeMessages(UPDATE_LAST_TIME);
        }
    }

    /**
     * 开始心跳包
     */
    private void startLoopTime() {
        if (mSafeHandler != null) {
            mSafeHandler.sendEmptyMessageDelayed(UPDATE_LAST_TIME, 1000);
        }
    }

    /**
     * 心跳包业务
     *
     * @param lastTime
     */
    private void doLoopTime(long lastTime) {

        // classId 4 uses the hours/minutes/seconds string resource, with any days shown as hours;
        // all other classes use StringUtils.getTimeDiff.
        if (project.classId != 4) {
            String last = StringUtils.getTimeDiff(lastTime);
            tvNewHandLeftoverTime.setText(last);
        } else {
            // A 90061000 ms gap gives 1 day, 1 hour, 1 minute and 1 second; the string then shows
            // 25 hours, 1 minute and 1 second.
            long days = lastTime / (1000 * 60 * 60 * 24);
            long hours = (lastTime - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long minutes = (lastTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            long seconds = (lastTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;
            tvNewHandLeftoverTime.setText(MaoApp.getContext().getResources().getString(R.string.last_time, days * 24 + hours, minutes, seconds));
        }
        // Each call queues one tick, so a chain stays single only if every new chain begins with
        // stopLoopTime, as initData does.
        startLoopTime();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the tab is shown, MainActivity reloads, and the callback redraws the header;
        // mainActivity is null before the view has been built, so an early hint loads nothing.
        if (isVisibleToUser) {
            if (mainActivity != null) {
                mainActivity.startLoadData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSafeHandler != null) {
            // Removing every callback and message ends the countdown chain; stopLoopTime after
            // this does nothing because the handler is null.
            mSafeHandler.removeCallbacksAndMessages(null);
            mSafeHandler = null;
        }
        stopLoopTime();
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case UPDATE_LAST_TIME:
                long time = System.currentTimeMillis();
                // project can still be null if a tick arrives before any load succeeded; in that
                // case no further tick is scheduled. Nor is one once the time has run out: the
                // project is then shown as ended, as initData does.
                if (project != null) {
                    long lastTime = project.expirationDate - time;
                    if (lastTime <= 0) {
                        tvNewHandLeftoverTime.setText("已结束");
                        btnNewHandInvest.setText("已结束");
                        btnNewHandInvest.setClickable(false);
                        btnNewHandInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                        break;
                    }
                    // doLoopTime redraws and queues the next tick, which keeps the chain going at
                    // one tick a second.
                    doLoopTime(lastTime);
                }
                break;

            default:
                break;
        }
    }


    private void showTip(String msg) {
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        // The sheet has only a confirm button, which just closes it.
        uiSheetView = new UiSheetView(this.getActivity(), 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uiSheetView.dismiss();
                    }
                });
        uiSheetView.show();
    }

    //处理投资成功后的回调处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must be 100; anything else, including a
        // cancelled invest page, leaves the header alone.
        if (resultCode == 100) {
            if (requestCode == 100) {
                if (data != null) {
                    float investMoney = data.getFloatExtra("investMoney", 0);
                    // The invest page's reply; its message is shown whatever the amount, even when
                    // nothing was invested.
                    BaseModel object = (BaseModel) data.getSerializableExtra("object");
                    showTip(object.getMessage());
                    System.out.println("investMoney:" + investMoney);
                    // A zero amount changes nothing; otherwise the open amount and percent are
                    // redrawn from amountVisible minus the invested amount.
                    if (investMoney != 0) {
                        //剩余可投金额
                        String str = StringUtils.getAfterPoinrTwo(((float) project.amountVisible - investMoney));
                        SpannableString spannableString = new SpannableString("剩余可投金额：" + str + "元");
                        StringUtils.getColorText(spannableString, new String[]{str + "元"}, R.color.colorPrimary);
                        tvNewHandCanInvestMoney.setText(spannableString);

                        // Same formula as in initData, applied to the amount that will remain once
                        // investMoney is taken off.
                        projectInvestStatus = (int) (100 - ((project.amountVisible - investMoney) / project.amount * 100));
                        System.out.println("project.amount:" + project.amount + ";project.amountVisible:" + project.amountVisible
                                + ";-----" + projectInvestStatus);
                        // Same capped offset as in initData, so the label tracks the new percent.
                        tvProjectInvestStatus.setPadding((projectInvestStatus > 94 ? 94 : projectInvestStatus) * ((getScreenWidth() - UiUtils.dip2px(getActivity(), 8 * 2)) / 100), 0, 0, 0);
                        tvProjectInvestStatus.setText(projectInvestStatus + "%");
                        sbNewhandStatus.setProgress(projectInvestStatus);
                        // What is left is what the next investment from this page can take.
                        project.amountVisible -= investMoney;

                    }
                }
            }
        }
    }
}
