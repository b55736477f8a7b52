/*
 * Shows a pull-to-refresh list of projects below a banner header and fills both from background
 * work. startLoadData cancels any pending worker, fetches the project list, puts it into the
 * adapter, retries on failure and stops the refresh spinner. startLoadBanner takes banner data
 * from the shared FocusViewController cache, or asks the controller to fetch it. Both run when the
 * view is created, again in onResume and on each pull, and onDestroy cancels the pending worker.
 * The spinner is stopped directly when there is no network or the retries run out, and one second
 * after a successful pull through mHandler.
 */
package cn.dravinia.maoapplication.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.adapter.HomeProjectAdapter;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.logic.controller.FocusViewController;
import cn.dravinia.maoapplication.model.HomeBannerModelList;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.views.CustomSwipeToRefresh;
import cn.dravinia.maoapplication.views.HomeHeaderView;

import com.talnetro.mynavigationbar.view.UiSheetView;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private CustomSwipeToRefresh cstrHomeRefresh;
    private ListView lvHomeInvest;
    private HomeHeaderView headerView;
    private HomeProjectAdapter mProjectAdapter;
    private UiSheetView uiSheetView;

    /**
     * The one pending project-list load. startLoadData cancels it before replacing it, so at most
     * one load is held here at a time.
     */
    private Worker worker;
    // Failed loads of the project list retried since the last one that succeeded.
    private int loadRetries;
    /**
     * LOAD marks a plain load and UPDATE a pull-to-refresh. Only UPDATE schedules the delayed
     * spinner stop after a success.
     */
    private final int LOAD = 0;
    private final int UPDATE = 1;
    private static final int REFRESH_COMPLETE = 0X110;


    /**
     * A Handler built with the default constructor binds to the looper of the thread that creates
     * the fragment. It reacts only to REFRESH_COMPLETE, by ending the refresh animation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    cstrHomeRefresh.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        init(view);
        startLoadData(LOAD);
        startLoadBanner();
        return view;
    }


    /*
为了避免每次Banner数据加载的耗时以来网络加载
     */
    private void startLoadBanner() {
        HomeBannerModelList list = FocusViewController.getInstance().getFocusModelList();
        if (headerView==null){
            return;
        }
        // A usable cached list is shown at once with no fetch. Otherwise the controller fetches
        // and calls back, and an unusable result leaves the banner as it was.
        if (list!=null&&list.isAvailable()){
            headerView.setData(list.focusModelList);
        }else {
            FocusViewController.getInstance().startWork(new FocusViewController.OnGetSyncDataListener() {
                @Override
                public void notifyDataChange(HomeBannerModelList data) {
                    if (data!=null&&data.isAvailable()){
                        headerView.setData(data.focusModelList);
                    }
                }
            });
        }
    }


    private void init(View view) {
        cstrHomeRefresh = (CustomSwipeToRefresh) view.findViewById(R.id.cstr_home_refresh);
        cstrHomeRefresh.setOnRefreshListener(this);
        cstrHomeRefresh.setColorScheme(R.color.colorPrimary, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        lvHomeInvest = (ListView) view.findViewById(R.id.lv_home_invest);
        headerView = new HomeHeaderView(getActivity());
        mProjectAdapter = new HomeProjectAdapter(getActivity());
        lvHomeInvest.addHeaderView(headerView);
        lvHomeInvest.setAdapter(mProjectAdapter);

    }

    /**
     * Cancelling and clearing the field lets startLoadData and onDestroy call this whether or not
     * a load is pending.
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    private void startLoadData(final int workStatus) {
        stopLoadData();
        // With no network nothing is loaded, and the spinner of a pull-to-refresh is stopped.
        if (!NetworkHelper.isNetworkAvailable(getActivity())) {
            cstrHomeRefresh.setRefreshing(false);
            return;
        }

        worker = new Worker() {
            ProjectModelList modelList = null;

            @Override
            protected void run() {
                try {
                    // A request failure becomes an empty list carrying the error code. onPostRun
                    // then reads an unavailable result instead of handling the exception.
                    modelList = OnlineDataHelper.getNoFixedList();
                } catch (HttpRequestException e) {
                    modelList = new ProjectModelList();
                    modelList.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // An unavailable result starts the same load again, at most three times in a row;
                // then it gives up and stops the spinner.
                if (modelList.isAvailable()) {
                    loadRetries = 0;
                    // The whole list is replaced rather than appended to, and notifyDataSetChanged
                    // redraws the rows.
                    if (mProjectAdapter != null) {
                        mProjectAdapter.clearData();
                        mProjectAdapter.setDataList(modelList.projectModelList);
                        mProjectAdapter.notifyDataSetChanged();
                    }
                    if (workStatus == UPDATE) {
                        // Keeps the spinner turning for one more second after a successful pull. A
                        // plain load sends nothing.
                        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
                    }
                } else if (loadRetries++ < 3) {
                    startLoadData(workStatus);
                } else {
                    cstrHomeRefresh.setRefreshing(false);
                }
            }
        };
        WorkerManager.submit(worker);
    }


    /**
     * When the fragment first appears this runs after onCreateView, so both loads start twice. The
     * second startLoadData call cancels the first worker.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLoadData(LOAD);
        startLoadBanner();
    }

    /**
     * Cancels and drops the pending project-list worker. The banner fetch is not touched here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoadData();
    }

    @Override
    public void onRefresh() {
        startLoadData(UPDATE);
        startLoadBanner();
    }
}
