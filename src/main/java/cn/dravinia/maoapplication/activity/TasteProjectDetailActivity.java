/*
 * Shows the detail screen for a project passed in the Intent extra "project": it fills the header
 * views from the ProjectModel, sizes a two-page pager of fixed rules text, and links two text tabs
 * to those pages. The invest button runs a chain of background Workers. When logged in, it first
 * reloads the user with the cached token, and only if that succeeds fetches the user's experience
 * funds. If any exist it opens TasteInvestActivity for a result, whose "msg" is later shown in a
 * sheet. All dialogs share the single uiSheetView field, so each new sheet replaces the reference
 * the dismiss listeners use.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.TasteMoneyModelList;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TasteProjectDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvProjectTitle;
    private TextView tvProjectContent;
    private TextView tvProjectIncome;
    private TextView tvProjectDate;
    private TextView tvProjectInvestToday;
    private TextView tvProjectStart;
    private SmartTabLayout viewPagerTab;
    private FrameLayout flContainer;
    private ViewPager viewPager;
    private TextView tvXm;
    private TextView tvTyj;
    private Button btnProjectInvest;
    private ProjectModel project;
    /**
     * Holds the most recently built sheet; every button listener dismisses through this field
     * rather than a local, so it always acts on the last sheet created.
     */
    private UiSheetView uiSheetView;


    /**
     * Supplies the inflated layout to the base activity and sets the screen title at the same
     * time.
     */
    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_taste_project_detail, null);
        setTitle("超级体验宝");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init's findViewById lookups assume the layout is attached once super.onCreate has
        // returned, so it must not move before that call.
        init();
    }

    private void init() {
        // May be null if the extra is absent; initData checks for that and leaves the header views
        // untouched.
        project = (ProjectModel) getIntent().getSerializableExtra("project");
        tvProjectTitle = (TextView) findViewById(R.id.tv_project_title);
        tvProjectContent = (TextView) findViewById(R.id.tv_project_content);
        tvProjectIncome = (TextView) findViewById(R.id.tv_project_income);
        tvProjectDate = (TextView) findViewById(R.id.tv_project_date);
        tvProjectInvestToday = (TextView) findViewById(R.id.tv_project_invest_today);
        tvProjectStart = (TextView) findViewById(R.id.tv_project_start);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.view_pager_tab);
        flContainer = (FrameLayout) findViewById(R.id.fl_container);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tvXm = (TextView) findViewById(R.id.tv_xm);
        tvTyj = (TextView) findViewById(R.id.tv_tyj);
        btnProjectInvest = (Button) findViewById(R.id.btn_project_invest);

        tvXm.setOnClickListener(this);
        tvTyj.setOnClickListener(this);
        btnProjectInvest.setOnClickListener(this);
        // The cast assumes flContainer's parent is a LinearLayout; a different parent type would
        // throw ClassCastException here.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flContainer.getLayoutParams();
        // Gives the pager container whatever height remains after the status bar and three fixed
        // bands of 52, 42 and 70 dp. For example, on a 1920 px screen with a 75 px status bar, if
        // dip2px returns 156, 126 and 210, the container is 1920-75-156-126-210 = 1353 px tall.
        lp.height = getScreenHeight() - StatusBarUtil.getStatusBarHeight(this) - UiUtils.dip2px(this, 52) - UiUtils.dip2px(this, 42) - UiUtils.dip2px(this, 70);
        flContainer.setLayoutParams(lp);
        // Builds its pages on demand. Each page is a ScrollView wrapping one padded TextView, and
        // the ScrollView is itself the key object returned to the ViewPager.
        PagerAdapter adapter = new PagerAdapter() {


            @Override
            public int getCount() {
                // Fixed at two pages, matching the two tab labels handled in onClick (0 and 1).
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the very ScrollView it
                // added to the container.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same ScrollView that instantiateItem added, so pages recreated later
                // do not stack up inside the container.
                container.removeView((View)object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ScrollView sv = new ScrollView(TasteProjectDetailActivity.this);
                TextView tv = new TextView(TasteProjectDetailActivity.this);
                tv.setPadding(UiUtils.dip2px(TasteProjectDetailActivity.this, 16), UiUtils.dip2px(TasteProjectDetailActivity.this, 16)
                        , UiUtils.dip2px(TasteProjectDetailActivity.this, 16), UiUtils.dip2px(TasteProjectDetailActivity.this, 16));
                tv.setLineSpacing(UiUtils.dip2px(TasteProjectDetailActivity.this, 16), 1.0f);
                // Position 0 gets the project rules text; every other position, here only 1, gets
                // the experience-fund explanation.
                if (position == 0) {
                    tv.setText("1、超级体验宝是由星河金融设立的一个专门提供给平台客户使用体验金进行投资体验的虚拟项目；\n" +
                            "2、客户使用体验金投资项目到期后，所得的收益归客户所有(可继续投资其他项目或提现)，本金部分由平台收回； \n" +
                            "3、投资超级体验宝无需实名认证。 \n\n" +
                            "本项目规则解释权归星河金融所有，如有疑问请联系在线客服或拨打4000-000-000");
                } else {
                    tv.setText("1、体验金是一种投资体验项目的虚拟资金，不能提现，但是投资后产生的收益归用户所有（此收益可用于继续投资或提现）。\n" +
                            "2、获得体验金后，在首页“超级体验宝”专区点击使用。");
                }            sv.addView(tv);
                container.addView(sv);
                return sv;
            }
        };
        viewPager.setAdapter(adapter);
        // The tab strip reads its pages from the adapter, so the adapter has to be set before this
        // call.
        viewPagerTab.setViewPager(viewPager);
        initData();

    }

    private void initData() {
        if (project != null) {
            tvProjectTitle.setText(project.caption);
            // investMin is concatenated directly, so its default string form is what the user sees
            // before the suffix.
            tvProjectContent.setText(project.investMin + "元起投");
            float apr = project.apr;
            SpannableString spannableString;
            // Without splitting, the whole apr is shown at 1.8x size. With splitting, apr is
            // divided into a base part and splitRate, so apr 8 and splitRate 2 display the base 6
            // enlarged, then "+", then 2 at normal size.
            if (!project.isSplitShow) {
                spannableString = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
                StringUtils.getCustomText(spannableString, StringUtils.getAfterPoinrTwo(apr), 1.8f);
            } else {
                spannableString = new SpannableString(StringUtils.getAfterPoinrTwo(apr - project.splitRate) + "+" + StringUtils.getAfterPoinrTwo(project.splitRate));
                StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo(apr - project.splitRate)), 1.8f);
                // The plus sign is passed escaped with a backslash and kept at scale 1.0, so only
                // the base number is enlarged.
                StringUtils.getCustomText(spannableString, "\\+", 1.0f);
                StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1.0f);
            }
            tvProjectIncome.setText(spannableString);
            SpannableString dateSpannable = new SpannableString(project.termInfo);
            // The digits pulled out of termInfo are enlarged 1.6x within the term text. The same
            // extraction is reused below as a day count.
            String filter = StringUtils.getNumFromString(project.termInfo);
            StringUtils.getCustomText(dateSpannable, filter, 1.6f);
            tvProjectDate.setText(dateSpannable);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // The first date label always shows today's device date in yyyy.MM.dd form.
            tvProjectInvestToday.setText(sdf.format(new Date()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The second label is today plus the term's number of days. If getNumFromString
            // returns "30", it shows the date 30 days ahead. If termInfo yields no parsable
            // digits, Integer.parseInt throws NumberFormatException during initData.
            calendar.add(Calendar.DATE, Integer.parseInt(StringUtils.getNumFromString(project.termInfo)));
            tvProjectStart.setText(sdf.format(calendar.getTime()));


        }

    }

    private int getScreenHeight() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getHeight();  // deprecated
    }

    private int getScreenWidth() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getWidth();  // deprecated
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_project_invest:
                // Only a logged-in user starts the network chain; otherwise a sheet offers to open
                // LoginActivity without clearing any user state.
                if (LoginHelper.getInstance().isLogin()) {
                    Worker worker = new Worker() {
                        // Written by run and read by onPostRun, so run must always leave it
                        // non-null for the isAvailable call.
                        User user = null;
                        @Override
                        protected void run() {
                            try {
                                // Re-fetches the user with the cached token to confirm the session
                                // still works before any experience funds are loaded.
                                user = OnlineDataHelper.getUserInfo(UserCacheController.getPreferences().getUserToken());
                            } catch (HttpRequestException e) {
                                // On a request failure, a blank User carrying the error code and
                                // message is built, so onPostRun can branch on it just like a
                                // server reply.
                                user = new User();
                                user.setErrorCode(e.getErrorCode());
                                user.setMessage(e.getMessage());
                            }

                        }

                        @Override
                        protected void onPostRun() {
                            super.onPostRun();
                            // A valid user moves on to the second worker. The CODE_3 error shows
                            // the expired-session sheet. Any other failure only shows the message
                            // in a toast.
                            if (user.isAvailable()){
                                startLoadTaste();
                            } else if(user.getErrorCode() == CodeEnum.CODE_3.getCode()){
                                uiSheetView = new UiSheetView(TasteProjectDetailActivity.this, 1);
                                uiSheetView.setMessage("用户账户已经过期，请重新登录");

                                uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clears the current user before opening the login screen,
                                        // so the expired session is not treated as logged in
                                        // afterwards.
                                        LoginHelper.getInstance().setCurrentUser(null);
                                        startActivity(new Intent(TasteProjectDetailActivity.this, LoginActivity.class));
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
                                Toast.makeText(TasteProjectDetailActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    WorkerManager.submit(worker);
                }else {
                    uiSheetView = new UiSheetView(this, 1);
                    uiSheetView.setMessage("登录后才能进行投标，请登录");
                    uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(TasteProjectDetailActivity.this, LoginActivity.class));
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
                break;
            case R.id.tv_xm:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_tyj:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    private void startLoadTaste() {
        Worker mTyjWorker = new Worker() {

            // Starts as an empty list so the catch block has an object to store the error on. A
            // successful call replaces it with the returned list.
            TasteMoneyModelList dataList = new TasteMoneyModelList();
            @Override
            protected void run() {
                try {
                    // The arguments are passed as fixed literals; the returned list is what gets
                    // checked for availability and content.
                    dataList = OnlineDataHelper.getMyTasteMoney("1", 0, 1000);
                } catch (HttpRequestException e) {
                    dataList.setErrorCode(e.getErrorCode());
                    dataList.setMessage(e.getMessage());
                }

            }

            @Override
            protected void onPostRun() {
                super.onPostRun();

                // A successful reply with entries opens the invest screen. A successful but empty
                // reply shows a sheet with only a confirm button. A failed reply shows its message
                // in a toast.
                if (dataList.isAvailable()){
                    if (dataList.hasData()){
                        Intent intent = new Intent(TasteProjectDetailActivity.this, TasteInvestActivity.class);
                        // Both the project and the fetched fund list are passed along, so
                        // TasteInvestActivity gets them without another fetch.
                        intent.putExtra("project", project);
                        intent.putExtra("tasteMoney", dataList);
                        // Request code 100 is matched in onActivityResult, which also requires the
                        // child to return result code 100.
                        startActivityForResult(intent, 100);
                    }else{
                        uiSheetView = new UiSheetView(TasteProjectDetailActivity.this, 1);
                        uiSheetView.setMessage("您没有可用体验金，暂不能投资");
                        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uiSheetView.dismiss();
                            }
                        });
                        uiSheetView.show();

                    }
                }else{
                    Toast.makeText(TasteProjectDetailActivity.this, dataList.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        WorkerManager.submit(mTyjWorker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only acted on when both codes are 100; anything else, including a cancelled
        // return, is ignored.
        if (resultCode == 100 && requestCode == 100) {
            if (data != null){
                uiSheetView = new UiSheetView(this, 1);
                // The message comes from the returned Intent's "msg" extra, and the confirm button
                // is given a null listener.
                uiSheetView.setMessage(data.getStringExtra("msg"));
                uiSheetView.setPositiveButton("确定", null);
                uiSheetView.show();
            }
        }
    }
}
