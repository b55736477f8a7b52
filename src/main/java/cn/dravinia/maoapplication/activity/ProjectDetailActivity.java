/*
 * Shows one investment project passed in the launching Intent under "project". init binds the
 * views and sizes the tab container, then initData fills the title, rate, term, remaining amount
 * and sold share, sets up the invest button by status, and starts loadSubData, whose result
 * doAfterWork turns into one ProjectDatumFragment tab per category. While the project is open,
 * doLoopTime and handleMessage pass an UPDATE_LAST_TIME message through mSafeHandler once a second
 * to refresh the countdown. The invest button checks the user on a worker and opens
 * ProjectInvestActivity with request code 100, and onActivityResult then shows a tip or the gift
 * dialog and recomputes the figures. In the gift dialog, getIsReceiveGift checks the claim and
 * saveReceiveGift posts it, reporting back into the dialog's own views.
 */
package cn.dravinia.maoapplication.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.fragment.ProjectDatumFragment;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.InvestGiftModelList;
import cn.dravinia.maoapplication.model.ProjectDetailModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.SeekBar;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目详情
 */
public class ProjectDetailActivity extends BaseActivity implements SafeHandler.IHandlerHost {
    /**
     * Written by the loadSubData worker in its background run and read back in onPostRun; stays
     * null when the request throws, which doAfterWork treats as no tabs.
     */
    private ProjectDetailModel projectDetailModel;
    /**
     * 标题
     */
    private TextView tvProjectTitle;
    /**
     * 起投金额
     */
    private TextView tvProjectContent;
    /**
     * 收益
     */
    private TextView tvProjectIncome;
    /**
     * 投资时间 时间
     */
    private TextView tvProjectDate;
    /**
     * 剩余时间
     */
    private TextView tvProjectLeftoverTime;
    /**
     * 可投金额
     */
    private TextView tvProjectCanInvestMoney;
    /**
     * Tabs and pager are filled only once doAfterWork gets a usable detail model; until then the
     * pager has no adapter.
     */
    private SmartTabLayout viewPagerTab;
    private ViewPager viewPager;
    /**
     * Holds the tab pager; init sets its height from the screen height.
     */
    private FrameLayout flContainer;
    /**
     * 立即投标
     */
    private Button btnProjectInvest;
    /**
     * Title1标题
     */
    private TextView tvTitle1;
    /**
     * Title2标题
     */
    private TextView tvTitle2;
    /**
     * Title3标题
     */
    private TextView tvTitle3;
    /**
     * Icon1图标
     */
    private ImageView ivIcon1;
    /**
     * Icon2图标
     */
    private ImageView ivIcon2;
    /**
     * Icon3图标
     */
    private ImageView ivIcon3;
    /**
     * 进度条 上方 显示比例
     */
    private TextView tvProjectInvestStatus;
    /**
     * 进度条
     */
    private SeekBar sbProjectStatus;
    /**
     * 领取投资礼网络请求
     */
    private Worker worker;
    /**
     * 活期宝 今日投资显示
     */
    private LinearLayout llCurrentShow;
    /**
     * 活期宝 今日投资显示内容
     */
    private TextView tvCurrentInvestToday;
    /**
     * 活期宝 下一天起息显示内容
     */
    private TextView tvCurrentStart;

    /**
     * Sold share of the project in whole percent, 0 until initData computes it; drives the label
     * text, the label padding and the seek bar together.
     */
    private int projectInvestStatus = 0;
    /**
     * Read from the launching Intent; the countdown, loadSubData and onActivityResult all read it,
     * and onActivityResult lowers its amountVisible after an investment.
     */
    private ProjectModel project;

    /**
     * At most one detail request is tracked here: loadSubData cancels any previous worker before
     * making a new one, and onDestroy cancels the current one.
     */
    private Worker datumWorker;
    /**
     * Created in init before initData, because initData may start the countdown that posts to it;
     * the activity is its host and receives messages in handleMessage.
     */
    private SafeHandler mSafeHandler;
    /**
     * The only message code; removeMessages uses it to stop the countdown.
     */
    private static final int UPDATE_LAST_TIME = 0;
    /**
     * Shared by the login prompts and showTip; showTip dismisses whatever sheet is stored here
     * before replacing it.
     */
    private UiSheetView uiSheetView;

    /**
     * 加载项目详情布局
     */
    @Override
    public View onViewCreat() {
        // init looks up every view of this layout with findViewById right after super.onCreate.
        return View.inflate(this, R.layout.activity_project_detail, null);
    }

    /**
     * init
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init reads the Intent, binds the views and fills them in one pass.
        init();
    }

    /**
     * 初始化控件
     */
    private void init() {
        // May be null when the extra is missing; initData then leaves every view unfilled and no
        // detail request is made.
        project = (ProjectModel) getIntent().getSerializableExtra("project");
        // Must exist before initData, which may start the countdown through startLoopTime.
        mSafeHandler = new SafeHandler(this);
        tvProjectTitle = (TextView) findViewById(R.id.tv_project_title);
        tvProjectContent = (TextView) findViewById(R.id.tv_project_content);
        tvProjectIncome = (TextView) findViewById(R.id.tv_project_income);
        tvProjectDate = (TextView) findViewById(R.id.tv_project_date);
        tvProjectLeftoverTime = (TextView) findViewById(R.id.tv_project_leftover_time);
        tvProjectInvestStatus = (TextView) findViewById(R.id.tv_project_invest_status);
        sbProjectStatus = (SeekBar) findViewById(R.id.sb_project_status);
        tvProjectCanInvestMoney = (TextView) findViewById(R.id.tv_project_can_invest_money);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.view_pager_tab);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        flContainer = (FrameLayout) findViewById(R.id.fl_container);
        btnProjectInvest = (Button) findViewById(R.id.btn_project_invest);
        ivIcon1 = (ImageView) findViewById(R.id.iv_icon1);
        ivIcon2 = (ImageView) findViewById(R.id.iv_icon2);
        ivIcon3 = (ImageView) findViewById(R.id.iv_icon3);
        tvTitle1 = (TextView) findViewById(R.id.tv_title1);
        tvTitle2 = (TextView) findViewById(R.id.tv_title2);
        tvTitle3 = (TextView) findViewById(R.id.tv_title3);
        // The cast requires flContainer to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flContainer.getLayoutParams();
        // Screen height minus the status bar and 52, 42 and 70 dp. Example: a 1920 px screen with
        // a 72 px status bar, where dip2px gives 156, 126 and 210 px, leaves 1920 - 72 - 156 - 126
        // - 210 = 1356 px.
        lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(this) - UiUtils.dip2px(this, 52) - UiUtils.dip2px(this, 42) - UiUtils.dip2px(this, 70);
        flContainer.setLayoutParams(lp);
        // Runs last, after every view field it uses is bound.
        initData();
    }

    /**
     * 初始化项目显示信息
     */
    private void initData() {


        // Nothing is shown when the project extra is absent.
        if (project != null) {
            // classId 3 and 4 get their own title here, and their own icons and countdown format
            // further down.
            if (project.classId == 3) {
                setTitle("新人宝");
            } else if (project.classId == 4) {
                setTitle("活期宝");
            } else {
                setTitle("项目详情");
            }
            // projectStatus 1 leaves the button unclickable with no click listener; projectStatus
            // 2 together with nstatus 2 is the only open case; every other combination falls to
            // the ended branch.
            if (project.projectStatus == 1) {
                tvProjectLeftoverTime.setText("即将开始");
                btnProjectInvest.setText("即将开始");
                btnProjectInvest.setClickable(false);
            } else if (project.nstatus==2&&project.projectStatus == 2) {
                // Remaining time in ms until expirationDate, which is compared with
                // currentTimeMillis and so taken as epoch ms.
                long time = System.currentTimeMillis();
                long lastTime = project.expirationDate - time;
                if (lastTime <= 0) {
                    tvProjectLeftoverTime.setText("已结束");
                    btnProjectInvest.setText("已结束");
                    btnProjectInvest.setClickable(false);
                    btnProjectInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                } else {
                    // Shows the countdown at once and schedules the next tick one second later.
                    doLoopTime(lastTime);
                    // The listener is set only while the project is open, so the ended states have
                    // no click handler as well as being unclickable.
                    btnProjectInvest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        // 当点击事件生效的时候
                        public void onClick(View v) {
                            // A logged-in user is refreshed from the server before investing, so a
                            // lapsed login is caught here and not in the invest screen.
                            if (LoginHelper.getInstance().isLogin()) {
                                Worker worker = new Worker() {

                                    // Written in the background run and read in onPostRun; never
                                    // null there, because a failed request builds an empty User
                                    // carrying the error code and message.
                                    User user = null;

                                    @Override
                                    protected void run() {
                                        try {
                                            // Uses the cached token; an HttpRequestException
                                            // becomes a User whose availability check fails.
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
                                        // Three outcomes: a usable user is stored as current and
                                        // the invest screen opens; CODE_3 means the login has
                                        // lapsed and offers a new login; any other error is shown
                                        // as a tip.
                                        if (user.isAvailable()) {
                                            LoginHelper.getInstance().setCurrentUser(user);
                                            Intent intent = new Intent(ProjectDetailActivity.this, ProjectInvestActivity.class);
                                            intent.putExtra("project", project);
                                            // Request code 100 matches the check in
                                            // onActivityResult, which also needs result code 100.
                                            startActivityForResult(intent, 100);
                                        } else if (user.getErrorCode() == CodeEnum.CODE_3.getCode()) {
                                            uiSheetView = new UiSheetView(ProjectDetailActivity.this, 1);
                                            uiSheetView.setMessage("用户账户已经过期，请重新登录");
                                            uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                                @Override
                                                // 当点击事件生效的时候
                                                public void onClick(View v) {
                                                    // Clearing the current user before opening login
                                                    // drops the lapsed session.
                                                    LoginHelper.getInstance().setCurrentUser(null);
                                                    startActivity(new Intent(ProjectDetailActivity.this, LoginActivity.class));
                                                    uiSheetView.dismiss();
                                                }
                                            });
                                            uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                                                @Override
                                                // 当点击事件生效的时候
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
                                // This worker is a local and is not stored in the worker field, so
                                // stopWork does not cancel it.
                                WorkerManager.submit(worker);
                            } else {
                                // Not logged in: the sheet offers the login screen, and the
                                // current user is left as it is.
                                uiSheetView = new UiSheetView(ProjectDetailActivity.this, 1);
                                uiSheetView.setMessage("登录后才能进行投标，请登录");
                                uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                    @Override
                                    // 当点击事件生效的时候
                                    public void onClick(View v) {
                                        startActivity(new Intent(ProjectDetailActivity.this, LoginActivity.class));
                                        uiSheetView.dismiss();
                                    }
                                });
                                uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                                    @Override
                                    // 当点击事件生效的时候
                                    public void onClick(View v) {
                                        uiSheetView.dismiss();
                                    }
                                });
                                uiSheetView.show();
                            }
                        }
                    });
                }
            } else {
                tvProjectLeftoverTime.setText("已结束");
                btnProjectInvest.setText("已结束");
                btnProjectInvest.setClickable(false);
                btnProjectInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
            }
            // Started before the remaining views are filled; its result arrives later in the
            // worker's onPostRun.
            loadSubData();

            tvProjectTitle.setText(project.caption);
            tvProjectContent.setText(project.investMin + "元起投");

            // The same SpannableString variable is reused for the rate, the term and the remaining
            // amount.
            SpannableString sp;
            float apr = project.apr;
            // With isSplitShow the rate is shown as base plus extra. Example: apr 12 and splitRate
            // 2 shows base 10, enlarged 1.8 times, then the plus sign and 2 at normal size.
            if (!project.isSplitShow) {
                sp = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
                StringUtils.getCustomText(sp, StringUtils.getAfterPoinrTwo(apr), 1.8f);
            } else {
                sp = new SpannableString(StringUtils.getAfterPoinrTwo(apr - (project.splitRate)) + "+" + StringUtils.getAfterPoinrTwo(project.splitRate));
                StringUtils.getCustomText(sp, String.valueOf(StringUtils.getAfterPoinrTwo(apr - (project.splitRate))), 1.8f);
                StringUtils.getCustomText(sp, "\\+", 1.f);
                StringUtils.getCustomText(sp, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1.f);
            }
            tvProjectIncome.setText(sp);

            // classId 4 shows the current-deposit word in place of a term, and today and tomorrow
            // as the investment and interest start dates.
            if (project.classId == 4) {
                sp = new SpannableString("活期");
                String filter = ("活期");
                StringUtils.getCustomText(sp, filter, 1.4f);
                tvProjectDate.setText(sp);
                llCurrentShow = (LinearLayout) findViewById(R.id.ll_current_show);
                llCurrentShow.setVisibility(View.VISIBLE);
                tvCurrentInvestToday = (TextView) findViewById(R.id.tv_current_invest_today);
                tvCurrentStart = (TextView) findViewById(R.id.tv_current_start);
                // Dates come from the device clock and default time zone; Calendar.add rolls over
                // month and year ends for the next-day value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                tvCurrentInvestToday.setText(sdf.format(new Date()));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, 1);
                tvCurrentStart.setText(sdf.format(calendar.getTime()));
                ivIcon1.setImageResource(R.mipmap.icon_finance_anytime);
                ivIcon2.setImageResource(R.mipmap.icon_finance_everyday);
                ivIcon3.setImageResource(R.mipmap.icon_finance_safe);
                tvTitle1.setText("随时可退");
                tvTitle2.setText("按日计息");
                tvTitle3.setText("安全保障");
            } else {
                if (project.classId == 3) {
                    ivIcon1.setImageResource(R.mipmap.icon_finance_income);
                    ivIcon2.setImageResource(R.mipmap.icon_finance_short_time);
                    ivIcon3.setImageResource(R.mipmap.icon_finance_safe);
                    tvTitle1.setText("超高收益");
                    tvTitle2.setText("超短期限");
                    tvTitle3.setText("安全保障");
                }
                // Other classes show termInfo with the part returned by getNumFromString enlarged
                // 1.6 times.
                sp = new SpannableString(project.termInfo);
                String filter = StringUtils.getNumFromString(project.termInfo);
                StringUtils.getCustomText(sp, filter, 1.6f);
                tvProjectDate.setText(sp);
            }

            // The remaining amount goes through getAfterPoinrTwo, then getNumberComma; only the
            // amount and unit part is coloured.
            String str = StringUtils.getAfterPoinrTwo((float) project.amountVisible);
            str = StringUtils.getNumberComma(str);
            sp = new SpannableString("剩余可投金额：" + str + "元");
            StringUtils.getColorText(sp, new String[]{str + "元"}, R.color.colorPrimary);
            tvProjectCanInvestMoney.setText(sp);

            // Share of the project already sold, truncated to a whole percent. Example: amount
            // 100000 and amountVisible 25000 gives 100 - 25 = 75. An amount of zero gives a
            // non-finite value, which the int cast turns into a meaningless percentage.
            projectInvestStatus = (int) (100 - (project.amountVisible / project.amount * 100));

            // Below, the label's left padding is a whole number of px per percent because of
            // integer division. Example: a 1080 px width with 16 dp as 48 px gives (1080 - 48) /
            // 100 = 10 px per percent, so 75% gives 750 px and anything over 94% stops at 940 px.
            System.out.println("project.amount:" + project.amount + ";project.amountVisible:" + project.amountVisible + ";-----" +
                    projectInvestStatus);
            // 比例标签的位置最多移到94%处
            tvProjectInvestStatus.setPadding((getScreenWidth() - UiUtils.dip2px(this, 16)) / 100 * (projectInvestStatus > 94 ? 94 : projectInvestStatus), 0, 0, 0);
            tvProjectInvestStatus.setText(projectInvestStatus + "%");
            // The seek bar gets the same percentage as the label, so the two agree.
            sbProjectStatus.setProgress(projectInvestStatus);
        }


    }

    /**
     * 加载项目资料
     */
    private void loadSubData() {
        // Cancelling and dropping the earlier worker keeps only one detail request tracked in
        // datumWorker.
        if (datumWorker != null) {
            datumWorker.cancel();
            datumWorker = null;
        }
        datumWorker = new Worker() {
            @Override
            protected void run() {
                // With no project the model stays as it was, null on the first load.
                if (project != null) {
                    try {
                        projectDetailModel = OnlineDataHelper.getProjectDetail(project.borrowId);
                    } catch (HttpRequestException e) {
                        // A failed request leaves projectDetailModel unchanged; doAfterWork builds
                        // nothing if it is still null.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // Runs after run and hands doAfterWork the field that run wrote.
                doAfterWork(projectDetailModel);
            }
        };
        WorkerManager.submit(datumWorker);
    }


    /**
     * 获取到项目资料标签
     *
     * @param model
     */
    private void doAfterWork(ProjectDetailModel model) {
        // A null or unusable model leaves the pager empty and the tabs unset.
        if (model != null && model.isAvailable()) {
            FragmentPagerItems pages = new FragmentPagerItems(this);
            // One tab per entry of titleList, in order; each entry is both the tab title and the
            // key into the image and text maps.
            for (int i = 0; i < model.titleList.size(); i++) {
                String cateId = model.titleList.get(i);
                List<ProjectDetailModel.ImageDefineModel> imageList = model.imageDetailInfo.get(cateId);
                List<ProjectDetailModel.TextDefineModel> textList = model.textDetailInfo.get(cateId);
                // Images take precedence: a category with a non-empty image list gets only images;
                // otherwise its text list, which may be null, is passed.
                boolean isImage = (imageList != null && !imageList.isEmpty());
                Bundle bundle = new Bundle();
                bundle.putInt("position", i);
                bundle.putBoolean("isImage", isImage);
                if (isImage) {
                    // The cast needs the list's runtime type to be Serializable for the Bundle.
                    bundle.putSerializable("imageList", (Serializable) imageList);
                } else {
                    bundle.putSerializable("textList", (Serializable) textList);
                }
                pages.add(FragmentPagerItem.of(cateId, ProjectDatumFragment.class, bundle));
            }
            // Each page's fragment is built by the support fragment manager from
            // ProjectDatumFragment and that page's Bundle.
            FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
            viewPager.setAdapter(adapter);
            viewPagerTab.setViewPager(viewPager);
        }
    }

    /**
     * Height in px of the default display, used to size the tab container.
     */
    private int getScreenHeight() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Width in px of the default display, used for the progress label's offset.
     */
    private int getScreenWidth() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Removes any pending tick; since each tick only schedules the next one, this ends the
     * countdown.
     */
    private void stopLoopTime() {
        if (mSafeHandler != null) {
            mSafeHandler.removeMessages(UPDATE_LAST_TIME);
        }
    }

    /**
     * One-second delay; handleMessage receives the message and calls doLoopTime, which calls this
     * again.
     */
    private void startLoopTime() {
        if (mSafeHandler != null) {
            mSafeHandler.sendEmptyMessageDelayed(UPDATE_LAST_TIME, 1000);
        }
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds. Example: 90061000
     * ms is 1 day, 1 h, 1 min, 1 s. It then reschedules itself one second later through the
     * handler, so the countdown keeps running until stopLoopTime removes the pending message or
     * handleMessage finds the time run out.
     */
    private void doLoopTime(long lastTime) {
        // The products are int but fit, the largest being 86400000 ms per day.
        long lDay = 1000 * 60 * 60 * 24;
        long lHour = 1000 * 60 * 60;
        long lMin = 1000 * 60;
        long lS = 1000;
        long day = (lastTime) / lDay;
        long hr = ((lastTime) - (day * lDay)) / lHour;
        long min = ((lastTime) - (day * lDay) - hr * lHour) / lMin;
        // The minute part subtracts min * 60 * lS, which equals min * lMin.
        long s = ((lastTime) - (day * lDay) - hr * lHour - min * 60 * lS) / lS;
        // Class 3 and 4 products use the format without days. Any days in the remaining time are
        // added into the hours there.
        if (project.classId == 3 || project.classId == 4) {
            // Example: 90061000 ms gives 25 h, 1 min, 1 s in this format.
            tvProjectLeftoverTime.setText(MaoApp.getContext().getResources().getString(R.string.last_time, day * 24 + hr, min, s));
        } else {
            // Here days, hours, minutes and seconds fill the four arguments of the project string.
            tvProjectLeftoverTime.setText(MaoApp.getContext().getResources().getString(R.string.last_time_for_project, day, hr, min, s));
        }
        startLoopTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message means no further tick runs doLoopTime after the activity is
        // destroyed.
        stopLoopTime();
        if (datumWorker != null) {
            datumWorker.cancel();
            datumWorker = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Only UPDATE_LAST_TIME is handled; other codes are ignored.
        switch (msg.what) {
            case UPDATE_LAST_TIME:
                long time = System.currentTimeMillis();
                // Recomputed from the clock on each tick, so late delivery of a message does not
                // make the countdown drift.
                long lastTime = project.expirationDate - time;
                // Once the time has run out the project is shown as ended, as initData does.
                if (lastTime <= 0) {
                    tvProjectLeftoverTime.setText("已结束");
                    btnProjectInvest.setText("已结束");
                    btnProjectInvest.setClickable(false);
                    btnProjectInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                    // Breaking without calling doLoopTime schedules no next tick, which ends the
                    // loop.
                    break;
                }
                doLoopTime(lastTime);
                break;
        }
    }

    /**
     * 停止
     */
    private void stopWork() {
        // Only the gift check worker is stored in worker, so this cancels a pending gift check.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * The gift dialog views are fields because saveReceiveGift updates them from its own thread
     * through runOnUiThread, after showInvestGift has bound them.
     */
    private LinearLayout llJiangliAddress;

    private LinearLayout llJiangliTip;
    private TextView tvJiangliTip;
    private LinearLayout llJiangliMenu;
    private TextView tvJiangliClose;

    /**
     * 投资成功 领奖励
     *
     * @param dataList
     * @param object
     */
    public void showInvestGift(final List<InvestGiftModelList.InvestGiftModel> dataList, final BaseModel object) {
        // Builds a dialog offering two gifts; dataList must hold at least two entries, and
        // giftType 1 on entry 0 marks it as the physical gift, otherwise entry 1 is taken as the
        // physical one. The book entry opens an address form for the physical gift; the other
        // entry claims the other gift straight away.
        final Dialog jlDialog = new Dialog(this, R.style.MyDiyDialogStyle);
        View view = View.inflate(this, R.layout.layout_invest_jiangli, null);
        ImageView ivJiangliMoney = (ImageView) view.findViewById(R.id.iv_jiangli_money);
        ImageView ivJiangliClose = (ImageView) view.findViewById(R.id.iv_jiangli_close);
        llJiangliAddress = (LinearLayout) view.findViewById(R.id.ll_jiangli_address);
        final EditText etJiangliName = (EditText) view.findViewById(R.id.et_jiangli_name);
        final EditText etJiangliPhone = (EditText) view.findViewById(R.id.et_jiangli_phone);
        final EditText etJiangliAdd = (EditText) view.findViewById(R.id.et_jiangli_add);
        Button btnJiangliBookOk = (Button) view.findViewById(R.id.btn_jiangli_book_ok);
        Button btnJiangliBookBack = (Button) view.findViewById(R.id.btn_jiangli_book_back);
        llJiangliTip = (LinearLayout)view.findViewById(R.id.ll_jiangli_tip);
        tvJiangliTip = (TextView)view.findViewById(R.id.tv_jiangli_tip);
        tvJiangliClose = (TextView)view.findViewById(R.id.tv_jiangli_close);
        llJiangliMenu = (LinearLayout)view.findViewById(R.id.ll_jiangli_menu);
        TextView tvJiangliBook = (TextView) view.findViewById(R.id.tv_jiangli_book);
        TextView tvJiangliHongbao = (TextView) view.findViewById(R.id.tv_jiangli_hongbao);
        // 1000, 2000 and 5000 use bundled images; any other amount loads an image from the server
        // named after the amount.
        int giftMoney = dataList.get(0).giftMoney;
        if (giftMoney == 1000) {
            ivJiangliMoney.setImageResource(R.mipmap.invest1000);
        } else if (giftMoney == 2000) {
            ivJiangliMoney.setImageResource(R.mipmap.invest2000);
        } else if (giftMoney == 5000) {
            ivJiangliMoney.setImageResource(R.mipmap.invest5000);
        } else {
            try {
                Bitmap mMap = getImage(WebConfig.IMAGE_URL_PRE + "/images/app/" + giftMoney + "@2x.png");
                // getImage returns null on a non-OK status, leaving the image from the layout; any
                // exception is only printed.
                if (mMap != null) {
                    ivJiangliMoney.setImageBitmap(mMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When entry 0 is the physical gift the book label names entry 0 and the other label entry
        // 1; otherwise the roles swap.
        if (dataList.get(0).giftType == 1) {//如果0是实物
            tvJiangliBook.setText("我要" + dataList.get(0).giftName);
            tvJiangliHongbao.setText("我要" + dataList.get(1).giftName);
        } else {//如果0否实物
            tvJiangliBook.setText("我要" + dataList.get(1).giftName);
            tvJiangliHongbao.setText("我要" + dataList.get(0).giftName);
        }

        ivJiangliClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jlDialog.dismiss();
            }
        });
        tvJiangliClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jlDialog.dismiss();
            }
        });
        // Switches the dialog from the gift menu to the address form.
        tvJiangliBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideInputMethod(ProjectDetailActivity.this);
                llJiangliMenu.setVisibility(View.GONE);
                llJiangliAddress.setVisibility(View.VISIBLE);
            }
        });
        // Claims the entry that is not the physical gift with an empty name and address; the gift
        // name goes in the phone slot, which saveReceiveGift later shows in its success text.
        tvJiangliHongbao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataList.get(0).giftType == 1) {//如果0是实物
                    getIsReceiveGift(jlDialog, object.getInvestId(), dataList.get(1).giftId + "", "", "", dataList.get(1).giftName);
                } else {
                    getIsReceiveGift(jlDialog, object.getInvestId(), dataList.get(0).giftId + "", "", "", dataList.get(0).giftName);
                }
            }
        });
        btnJiangliBookOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etJiangliName.getText().toString();
                String phone = etJiangliPhone.getText().toString();
                String add = etJiangliAdd.getText().toString();
                // Each field needs a non-blank value, checked in the order name, phone, address,
                // with one toast for the first missing one.
                if (name.trim().length() < 1) {
                    Toast.makeText(ProjectDetailActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                } else if (phone.trim().length() < 1) {
                    Toast.makeText(ProjectDetailActivity.this, "请输入电话", Toast.LENGTH_SHORT).show();
                } else if (add.trim().length() < 1) {
                    Toast.makeText(ProjectDetailActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
                } else {
                    UiUtils.hideInputMethod(ProjectDetailActivity.this);
                    // Claims the physical gift with the form's name, address and phone.
                    if (dataList.get(0).giftType == 1) {//如果0是实物
                        getIsReceiveGift(jlDialog, object.getInvestId(), dataList.get(0).giftId + "", name, add, phone);
                    } else {
                        getIsReceiveGift(jlDialog, object.getInvestId(), dataList.get(1).giftId + "", name, add, phone);
                    }
                }
            }
        });
        // Back returns from the address form to the gift menu.
        btnJiangliBookBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llJiangliMenu.setVisibility(View.VISIBLE);
                llJiangliAddress.setVisibility(View.GONE);
            }
        });

        jlDialog.setContentView(view);
        // Outside taps and the default back handling cannot close the dialog; the key listener
        // below decides instead.
        jlDialog.setCancelable(false);
        jlDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) { // 自定义退出
                    // Back closes the dialog from the menu, or when the close text is visible;
                    // from the address form it returns to the menu. Returning false lets the
                    // dialog's own key handling run too, which setCancelable(false) keeps from
                    // closing it.
                    if(llJiangliMenu.getVisibility() == View.VISIBLE || tvJiangliClose.getVisibility() == View.VISIBLE) {
                        jlDialog.dismiss();
                    }else{
                        llJiangliMenu.setVisibility(View.VISIBLE);
                        llJiangliAddress.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        jlDialog.show();

    }

    /**
     * Blocking GET with a 5 s connect timeout that decodes the body into a Bitmap; returns null
     * when the status is not 200 or the body does not decode.
     */
    public static Bitmap getImage(String urlpath) throws Exception {
        URL url = new URL(urlpath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5 * 1000);
        Bitmap mBitmap = null;
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inStream = conn.getInputStream();
            mBitmap = BitmapFactory.decodeStream(inStream);
        }
        return mBitmap;
    }

    /**
     * 判断是否领取投资礼
     *
     * @param jlDialog
     * @param investId
     * @param giftId
     * @param name
     * @param add
     * @param phone
     */
    public void getIsReceiveGift(final Dialog jlDialog, final String investId, final String giftId, final String name, final String add, final String phone) {
        // Cancels any earlier gift check before starting this one.
        stopWork();
        worker = new Worker() {
            // Starts as an empty BaseModel so the error branch can set code and message on it; a
            // successful call replaces it.
            BaseModel mObject = new BaseModel();
            @Override
            protected void run() {
                try {
                    mObject = OnlineDataHelper.getIsReceiveGift(investId);
                } catch (HttpRequestException e) {
                    mObject.setErrorCode(e.getErrorCode());
                    mObject.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // Only a usable answer goes on to saving the gift; otherwise the dialog closes and
                // the server message is shown.
                if (mObject.isAvailable()) {
                    saveReceiveGift(jlDialog, investId, giftId, name, add, phone);
                } else {
                    jlDialog.dismiss();
                    showTip(mObject.getMessage());
                }
            }
        };
        WorkerManager.submit(worker);
    }

    /**
     *保存领取投资礼
     * @param jlDialog
     * @param investId
     * @param giftId
     * @param name
     * @param consigneeAddress
     * @param telephone
     */
    public void saveReceiveGift(Dialog jlDialog,String investId, String giftId,final String name,final String consigneeAddress,String telephone) {
        // Cancels the check worker, which has already delivered its result; the save itself runs
        // on a plain thread.
        stopWork();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String url = WebConfig.IMAGE_URL_PRE + "/client/user_saveReceiveGift.action";
                    // Uses the current user's token; the invest path stores the current user
                    // before the invest screen opens.
                    User user = LoginHelper.getInstance().getCurrentUser();
                    OkHttpClient client = new OkHttpClient();
                    // The telephone field is sent only when a name is given, so the non-physical
                    // claim, whose telephone slot holds the gift name, sends it empty.
                    FormBody body = new FormBody.Builder().add("investId", investId).add("token", user.mToken).add("giftId", giftId).
                            add("consignee", name).add("consigneeAddress", consigneeAddress).add("telephone", name.length() > 0 ? telephone : "").add("from", "android").build();

                    Request request = new Request.Builder().url(url).post(body).build();
                    Response response = client.newCall(request).execute();
                    // The body is read as a string and, if not empty, parsed as JSON with code and
                    // message fields.
                    String result = response.body().string();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            final JSONObject jsonObject = new JSONObject(result);
                            final int code = jsonObject.optInt("code");
                            final String msg = jsonObject.optString("message");
                            Log.e("获取返回的信息","" + code + "--------" + msg);
                            UiUtils.hideInputMethod(ProjectDetailActivity.this);
                            // View changes go through runOnUiThread because this code runs on the
                            // background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    llJiangliAddress.setVisibility(View.GONE);
                                    llJiangliMenu.setVisibility(View.GONE);
                                    llJiangliTip.setVisibility(View.VISIBLE);
                                    // Code 0 means success; any other code shows the server
                                    // message in the tip.
                                    if(code == 0){
                                        try {
                                            // The data object must be present; without it the
                                            // JSONException is printed and the tip keeps its text
                                            // from the layout.
                                            jsonObject.getJSONObject("data");
                                            // All three values filled means the physical gift was
                                            // claimed; otherwise telephone holds the gift name,
                                            // shown as credited.
                                            if(name.length() > 0 && consigneeAddress.length() > 0 && telephone.length() > 0){
                                                tvJiangliTip.setText("恭喜您领取礼品成功\n坐等好礼吧");
                                            } else {
                                                tvJiangliTip.setText("恭喜您" + telephone + "已到账\n继续投资享收益吧");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }else{
                                        tvJiangliTip.setText(msg);
                                    }
                                }
                            });

                        } catch (JSONException e) {
                        }
                    }
                }catch(Exception e){
                    // Network or parse failures are only printed; the dialog stays as it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Replaces any sheet on screen with a one-button sheet showing msg.
     */
    private void showTip(String msg) {
        if(uiSheetView != null){
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(this, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            // 当点击事件生效的时候
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request code and result code must be 100 and data must be present; every other
        // result is ignored.
        if (resultCode == 100 && requestCode == 100 && data != null) {
            float investMoney = data.getFloatExtra("investMoney", 0.f);
            // Read in both branches, since showInvestGift needs its invest id as well.
            BaseModel object = (BaseModel) data.getSerializableExtra("object");
            InvestGiftModelList investGiftModelList = (InvestGiftModelList) data.getSerializableExtra("investGiftModelList");
            // No gift list means a plain result message; otherwise the gift dialog opens.
            if (investGiftModelList == null) {
                showTip(object.getMessage());
            } else {
                //正常领取
                showInvestGift(investGiftModelList.dataList, object);
            }
            System.out.println("investMoney:" + investMoney);
            // An amount of 0, the default when the extra is missing, leaves the figures unchanged.
            if (investMoney != 0.f) {
                // If this investment takes what was left, the countdown is stopped and the project
                // is shown as ended.
                if (project.amountVisible - investMoney <= 0) {
                    stopLoopTime();
                    //投资已经结束
                    tvProjectLeftoverTime.setText("已结束");
                    btnProjectInvest.setText("已结束");
                    btnProjectInvest.setClickable(false);
                    btnProjectInvest.setBackgroundResource(R.drawable.bg_btn_invest_grey);
                }
                // Unlike initData, this amount is not passed through getNumberComma. Example:
                // amountVisible 25000 and investMoney 5000 shows 20000 left, and with amount
                // 100000 the status becomes 100 - 20 = 80.
                String str = StringUtils.getAfterPoinrTwo((float) project.amountVisible - investMoney);
                SpannableString sp = new SpannableString("剩余可投金额：" + str + "元");
                StringUtils.getColorText(sp, new String[]{str + "元"}, R.color.colorPrimary);
                tvProjectCanInvestMoney.setText(sp);

                projectInvestStatus = (int) (100 - ((project.amountVisible - investMoney) / project.amount * 100));

                System.out.println("project.amount:" + project.amount + ";project.amountVisible:" + project.amountVisible + ";-----" +
                        projectInvestStatus);
                // 比例标签的位置最多移到94%处
                tvProjectInvestStatus.setPadding((getScreenWidth() - UiUtils.dip2px(this, 16)) / 100 * (projectInvestStatus > 94 ? 94 : projectInvestStatus), 0, 0, 0);
                tvProjectInvestStatus.setText(projectInvestStatus + "%");
                sbProjectStatus.setProgress(projectInvestStatus);
                // What is left is what the next investment from this screen can take.
                project.amountVisible -= investMoney;
            }
        }
    }

}
