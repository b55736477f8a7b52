/*
 * Keeps the last good home banner list in a single process-wide instance and refreshes it through
 * a Worker submitted to WorkerManager. startWork cancels any earlier worker before creating a new
 * one. A failed fetch is turned into a list that carries the error, not an exception. The cached
 * list is replaced only by a result whose isAvailable is true, so a failed refresh leaves the
 * previous list in place.
 */
package cn.dravinia.maoapplication.logic.controller;

import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.HomeBannerModelList;

/**
 * 用于显示"首页广告"
 * 设计为单例
 */
public class FocusViewController {

    private static FocusViewController mInstance = null;
    private HomeBannerModelList mFocusModelList;
    private Worker synWorker;

    public static FocusViewController getInstance() {
        if (mInstance == null) {
            synchronized (FocusViewController.class) {
                if (mInstance == null) {
                    mInstance = new FocusViewController();
                }
            }
        }
        return mInstance;
    }

    public void startWork(final OnGetSyncDataListener listener) {
        stopWork();
        synWorker = new Worker() {
            // Carries the result from run to onPostRun; it stays null only if the helper itself
            // returns null.
            HomeBannerModelList focusModelList = null;

            @Override
            protected void run() {
                try {
                    focusModelList = OnlineDataHelper.getFocusModelList();
                } catch (HttpRequestException e) {
                    // Wrapping the error in a list lets onPostRun treat a failure like any other
                    // result; its isAvailable is false because a new list's focusModelList is
                    // null.
                    focusModelList = new HomeBannerModelList();
                    focusModelList.setErrorCode(e.getErrorCode());
                    focusModelList.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (focusModelList != null && focusModelList.isAvailable())
                    mFocusModelList = focusModelList;
                // The listener gets the cached list, not the fresh result. After a failure it gets
                // the previous good list, or null if none has loaded yet.
                if (listener != null)
                    listener.notifyDataChange(mFocusModelList);
            }
        };

        WorkerManager.submit(synWorker);
    }

    /**
     * Does nothing when no worker is pending; clearing the field lets the next startWork begin
     * without a stale reference.
     */
    public void stopWork() {
        if (synWorker != null) {
            synWorker.cancel();
            synWorker = null;
        }
    }

    /**
     * 建议在主线程中调用
     */
    public HomeBannerModelList getFocusModelList() {
        return mFocusModelList;
    }

    public interface OnGetSyncDataListener {
        void notifyDataChange(HomeBannerModelList dataList);
    }
}
