package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.fragment.FinanceFragment;
import cn.dravinia.maoapplication.fragment.HomeFragment;
import cn.dravinia.maoapplication.fragment.UserFragment;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.MessageTotal;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;

/**
 * The main screen: the home, finance and user tabs behind a bottom tab bar. It loads the
 * non-fixed products for the finance pages (new-hand, current, month-up) and keeps the user's
 * unread message count.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /** The main screen; set before its fragments are built, which read it. */
    public static MainActivity instance;

    /** Unread messages of the logged-in user, fetched on each resume. */
    private static int noRead = 0;

    private TextView tvMainHome;
    private TextView tvMainFinance;
    private TextView tvMainUser;
    private HomeFragment homeFragment;
    private FinanceFragment financeFragment;
    private UserFragment userFragment;
    private Fragment current;

    private Worker worker;
    private Worker noReadWorker;
    /**
     * One listener per product class. Setting a new one replaces the old one.
     */
    private OnLoadNewHandSucess newHandSucess;
    private OnLoadCurrentSucess currentSucess;
    private OnLoadMonthUpSucess monthUpSucess;

    /** 新手 */
    public interface OnLoadNewHandSucess {
        void onSucess(ProjectModel model);
    }

    /** 活期 */
    public interface OnLoadCurrentSucess {
        void onSucess(ProjectModel model);
    }

    /** 月跃升 */
    public interface OnLoadMonthUpSucess {
        void onSucess(ProjectModel model);
    }

    /**
     * Returns 0 when logged out. It keeps the last fetched value if a fetch fails.
     */
    public static int getNoRead() {
        return noRead;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which can restore fragments after the process was killed.
        instance = this;
        super.onCreate(savedInstanceState);
        // The tabs draw under a translucent status bar and pad for it themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main);
        tvMainHome = (TextView) findViewById(R.id.tv_main_home);
        tvMainFinance = (TextView) findViewById(R.id.tv_main_finance);
        tvMainUser = (TextView) findViewById(R.id.tv_main_user);
        tvMainHome.setOnClickListener(this);
        tvMainFinance.setOnClickListener(this);
        tvMainUser.setOnClickListener(this);
        // Every start opens the home tab.
        onClick(tvMainHome);
    }

    @Override
    public void onClick(View v) {
        // The user tab needs a login; without one it opens the login screen and stays put.
        if (v == tvMainUser && !LoginHelper.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Fragment next;
        if (v == tvMainFinance) {
            // Each tab's fragment is created on first use and reused afterwards.
            next = financeFragment = financeFragment == null ? new FinanceFragment() : financeFragment;
        } else if (v == tvMainUser) {
            next = userFragment = userFragment == null ? new UserFragment() : userFragment;
        } else {
            next = homeFragment = homeFragment == null ? new HomeFragment() : homeFragment;
        }
        // Tabs are kept once made and only hidden, so each keeps its page and scroll position.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current != null && current != next) {
            transaction.hide(current);
        }
        if (next.isAdded()) {
            transaction.show(next);
        } else {
            transaction.add(R.id.fl_main_content, next);
        }
        transaction.commit();
        current = next;
        for (TextView tab : new TextView[]{tvMainHome, tvMainFinance, tvMainUser}) {
            // Only the tapped tab takes the primary colour.
            tab.setTextColor(getResources().getColor(tab == v ? R.color.colorPrimary : R.color.color_text_dark3));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a logout the user tab goes; home takes its place.
        if (current == userFragment && !LoginHelper.getInstance().isLogin()) {
            onClick(tvMainHome);
        }
        loadNoRead();
    }

    private void loadNoRead() {
        if (!LoginHelper.getInstance().isLogin()) {
            // Logged out: the count is reset, so no red dot shows.
            noRead = 0;
            return;
        }
        if (noReadWorker != null) {
            // Only the newest count request delivers.
            noReadWorker.cancel();
        }
        noReadWorker = new Worker() {
            MessageTotal total;

            @Override
            protected void run() {
                try {
                    total = OnlineDataHelper.getNoReadMessage();
                } catch (HttpRequestException e) {
                    // A failed request leaves the earlier count unchanged.
                    total = null;
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (total != null && total.isAvailable()) {
                    noRead = total.total;
                    // The user tab's red dot follows the count.
                    if (userFragment != null && userFragment.isAdded()) {
                        userFragment.updateData();
                    }
                }
            }
        };
        WorkerManager.submit(noReadWorker);
    }

    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * Loads the non-fixed products and hands them to the finance pages' listeners by classId (3
     * new-hand, 4 current, 6 month-up), each listener first getting null. A newer call cancels an
     * older one, so the pages that each register and load at once get one answer.
     */
    public void startLoadData() {
        stopLoadData();
        // Without a network nothing is loaded, and the listeners receive nothing, not even the
        // null.
        if (NetworkHelper.isNetworkAvailable(this)) {
            worker = new Worker() {
                ProjectModelList modelList = null;

                @Override
                protected void run() {
                    try {
                        modelList = OnlineDataHelper.getNoFixedList();
                    } catch (HttpRequestException e) {
                        modelList = new ProjectModelList();
                        modelList.setErrorCode(e.getErrorCode());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // The null clears each page first, so a class missing from the answer, or a
                    // failed load, leaves its page empty.
                    deliver(3, null);
                    deliver(4, null);
                    deliver(6, null);
                    if (modelList.isAvailable()) {
                        // If two products share a classId, the later one is what the page keeps.
                        for (ProjectModel model : modelList.projectModelList) {
                            deliver(model.classId, model);
                        }
                    }
                }
            };
            WorkerManager.submit(worker);
        }
    }

    /** Hands a product (or null) to the listener of its class, if that page has set one. */
    private void deliver(int classId, ProjectModel model) {
        // Products of any other classId are ignored.
        if (classId == 3 && newHandSucess != null) {
            newHandSucess.onSucess(model);
        } else if (classId == 4 && currentSucess != null) {
            currentSucess.onSucess(model);
        } else if (classId == 6 && monthUpSucess != null) {
            monthUpSucess.onSucess(model);
        }
    }

    public void setOnLoadNewHandSucess(OnLoadNewHandSucess sucess) {
        this.newHandSucess = sucess;
    }

    public void setOnLoadCurrentSucess(OnLoadCurrentSucess sucess) {
        this.currentSucess = sucess;
    }

    public void setOnLoadMonthUpSucess(OnLoadMonthUpSucess sucess) {
        this.monthUpSucess = sucess;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLoadData();
        if (noReadWorker != null) {
            noReadWorker.cancel();
        }
        // A newer MainActivity may already have set instance before this one is destroyed, so only
        // this screen's own reference is cleared.
        if (instance == this) {
            instance = null;
        }
    }
}
