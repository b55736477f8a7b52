/*
 * Shows a paged list of fixed-term projects in a LoadMoreListView, leaving out projects whose
 * classId is 3, 4 or 5. A load-more (mode 0) raises the static page count mPagerSize and fetches
 * just that page of LIMIT_NUM items. onResume (mode 1) fetches every page loaded so far in one
 * request from offset 0 and replaces the adapter's rows. One Worker field holds the pending fetch,
 * and each new load cancels it first. Without a network, a dialog is shown and no request is sent.
 */
package cn.dravinia.maoapplication.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.adapter.ProjectAdapter;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.views.LoadMoreListView;

import com.talnetro.mynavigationbar.view.UiSheetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:定期标页面
 */
public class RegularFragment extends Fragment {

    /**
     * Page size. For example, load-more on page 3 asks for offset 40 and 20 items, while a reload
     * at page 3 asks for offset 0 and 60 items.
     */
    private static final int LIMIT_NUM = 20;

    private LoadMoreListView listView;

    private Worker worker;
    private ProjectAdapter mProjectAdapter;
    /**
     * Static, so all instances share it and it survives re-creation until onDestroy sets it back
     * to 1. It is raised before a load-more and lowered again when that load fails.
     */
    private static int mPagerSize = 1;//从0得到当前1页的数据
    /**
     * Set when a load-more begins. Together with stopLoadTime it gives the fetch time used for the
     * 1 s minimum delay. A first load leaves it at 0.
     */
    private long startLoadTime = 0;
    private long stopLoadTime = 0;


    /**
     * A new dialog is built each time a load finds no network.
     */
    private UiSheetView uiSheetView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate出布局的view对象
        View view = inflater.inflate(R.layout.layout_regular_listview, container, false);
        init(view);
        return view;
    }


    /**
     * 1.控件的初始化
     *
     * @param view
     */
    private void init(View view) {
        // The adapter exists before startLoadData(0), so onPostRun's null check passes. onResume
        // runs later and its startLoadData(1) calls stopLoadData, which cancels the worker started
        // here.
        listView = (LoadMoreListView) view.findViewById(R.id.listView);
        mProjectAdapter = new ProjectAdapter(getActivity());
        //加载第一页的数据
        startLoadData(0);
        listView.setAdapter(mProjectAdapter);
        listView.setOnLoadListener(new LoadMoreListView.OnLoadListener() {
            @Override
            public void onLoadingMore() {
                //开始加载更多的时间
                startLoadTime = SystemClock.uptimeMillis();
                // The page is counted before the fetch, so run reads the new value when it
                // computes the offset.
                mPagerSize = mPagerSize + 1;
                startLoadData(0);
            }
        });
    }

    /**
     * 停止加载数据
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }


    /**
     * 2.开始加载数据
     *
     * @param loadStatus ：区分是上拉加载更多(0) 还是 从其他界面点进来刷新加载数据(1)
     */
    private void startLoadData(final int loadStatus) {

        //停止加载数据
        stopLoadData();


        //判断网络是否可用
        if (!NetworkHelper.isNetworkAvailable(getActivity())) {
            // With no network, the user only sees a message. No request is sent; a pending
            // load-more gives its page back and is finished.
            uiSheetView = new UiSheetView(getActivity(), 1);
            // Created with the activity's context, which must not be null at this point.
            uiSheetView.setMessage("网络错误，请检查网络");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
            // The page count never drops below 1. For example, a load-more that raised it from 2
            // to 3 sets it back to 2.
            if (loadStatus == 0 && mPagerSize != 1) {
                mPagerSize = mPagerSize - 1;
            }
            // Called in both modes, so a load-more footer never stays in the loading state when
            // there is no network.
            listView.onLoadFinish();
        } else {//网络可用的时候

            worker = new Worker() {

                // Assigned by run. On HttpRequestException it becomes a new list carrying only the
                // error code.
                ProjectModelList modelList = null;

                @Override
                protected void run() {
                    try {
                        // In mode 0 on page 2 this is offset 20 with 20 items. In mode 1 on page 2
                        // it is offset 0 with 40 items.
                        if (loadStatus == 0) {
                            //上拉加载更多
                            modelList = OnlineDataHelper.getFixedList((mPagerSize - 1) * LIMIT_NUM, LIMIT_NUM);
                        } else {
                            //重新加载数据
                            modelList = OnlineDataHelper.getFixedList(0, mPagerSize * LIMIT_NUM);
                        }
                    } catch (HttpRequestException e) {
                        modelList = new ProjectModelList();
                        modelList.setErrorCode(e.getErrorCode());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();

                    // Recorded in both modes, but only mode 0 uses it.
                    stopLoadTime = SystemClock.uptimeMillis();
                    if (modelList.isAvailable()) {
                        if (mProjectAdapter != null) {
                            final List<ProjectModel> list = new ArrayList<ProjectModel>();
                            //按条件筛选项目
                            for (ProjectModel model : modelList.projectModelList) {
                                // Only projects passing this check reach the adapter, so a page
                                // can show fewer than LIMIT_NUM rows.
                                if (model.classId != 3 && model.classId != 4 && model.classId != 5) {
                                    list.add(model);
                                }
                            }
                            if (loadStatus == 0) {
                                //如果不是第一页的请求数据，间隔小于1s则延迟到1s再显示
                                if (mPagerSize != 1 && stopLoadTime - startLoadTime < 1000) {
                                    // new Handler() uses the looper of the thread running
                                    // onPostRun, so the delayed update runs on that same thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //execute the task
                                            mProjectAdapter.setDataList(list);
                                            mProjectAdapter.notifyDataSetChanged();
                                            listView.onLoadFinish();
                                        }
                                    }, 1000 - (stopLoadTime - startLoadTime));
                                } else {
                                    mProjectAdapter.setDataList(list);
                                    mProjectAdapter.notifyDataSetChanged();
                                    listView.onLoadFinish();
                                }
                            }else {//重新加载数据
                                // Clearing first leaves the adapter holding only this result.
                                // onLoadFinish is not called on this path.
                                mProjectAdapter.clearData();
                                mProjectAdapter.setDataList(list);
                                mProjectAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // After an error, a load-more gives its page back and its footer is
                        // finished.
                        if (loadStatus == 0 && mPagerSize != 1) {
                            mPagerSize = mPagerSize - 1;
                        }
                        // Ends the footer after a failure in either mode.
                        listView.onLoadFinish();

                    }
                }
            };
            //提交任务给工人
            WorkerManager.submit(worker);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoadData();
        // The static page count is reset, so a new instance starts again at page 1.
        mPagerSize = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("定期标列表可见");
        // Runs every time the fragment resumes. It reloads all pages counted so far; for example,
        // with 2 pages it fetches 40 items from offset 0.
        startLoadData(1);
    }
}
