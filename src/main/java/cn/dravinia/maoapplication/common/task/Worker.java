/*
 * Runs a subclass's run() away from the UI and reports the outcome back on the main looper.
 * start() hands the worker to a ThreadPool, by default WorkerManager.getInstance(). The Runnable
 * from getRunnable() calls run() and then posts MSG_FINISHED or MSG_CANCELED to a SafeHandler
 * bound to the main looper. handleMessage() turns those messages into onPostRun(), onCanceled() or
 * onTimeOut(), so those hooks run on the main thread. cancel() may be called from any thread: it
 * removes the worker from the pool, drops pending messages and sets the volatile mCanceled flag
 * that the runnable checks after run() returns.
 */
package cn.dravinia.maoapplication.common.task;

import android.os.Looper;
import android.os.Message;

/**
 * 后台任务基类
 */
public abstract class Worker implements SafeHandler.IHandlerHost {
    private static final String TAG = "Worker";
    private static final int MSG_FINISHED = 1;
    private static final int MSG_CANCELED = 2;
    private static final int MSG_TIME_OUT = 3;

    /**
     * Shared by every instance: each new worker takes the next value for its default name, giving
     * Worker-0, Worker-1 and so on.
     */
    private static int count = 0;

    private String mName = "Worker-" + count++;
    private SafeHandler mHandler;
    private ThreadPool mThreadPool;
    /**
     * Written by cancel() on the caller's thread and read on the thread running mRunnable, hence
     * volatile.
     */
    private volatile boolean mCanceled;
    private boolean mFinished;
    /**
     * Set only by the MSG_TIME_OUT case; once true, mRunnable posts neither a finish nor a cancel
     * message after run() returns.
     */
    private boolean mIsTimeOut;
    private int mMaxTime = 30000;

    public Worker() {
        mThreadPool = WorkerManager.getInstance();
        // Binding the handler to the main looper makes the hooks run on the UI thread, whatever
        // thread builds the worker.
        mHandler = new SafeHandler(this, Looper.getMainLooper());
    }

    protected abstract void run();

    /**
     * Called on the main thread after run() returned without cancellation; it also runs when run()
     * threw, because mRunnable swallows that exception.
     */
    protected void onPostRun() {
    }

    protected void onTimeOut() {
    }

    protected void onCanceled() {
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TIME_OUT: {
                try {
                    Worker job = (Worker) msg.obj;
                    job.mIsTimeOut = true;
                    job.onTimeOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case MSG_FINISHED:
                try {
                    // mRunnable posts Worker.this as obj, so job is this same worker.
                    Worker job = (Worker) msg.obj;
                    // A finish sent just as cancel() ran on this thread is dropped here.
                    if (!job.mCanceled) {
                        job.onPostRun();
                    }
                    // Clearing a pending timeout here keeps onTimeOut() from firing after the job
                    // has already finished.
                    mHandler.removeMessages(MSG_TIME_OUT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_CANCELED:
                try {
                    Worker job = (Worker) msg.obj;
                    job.mCanceled = true;
                    job.onCanceled();
                    mHandler.removeMessages(MSG_TIME_OUT);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Nothing here stops a run() that is already under way; it only drops queued work and pending
     * callbacks. If run() is still going, mRunnable later sees the flag and posts MSG_CANCELED,
     * which leads to onCanceled().
     */
    public void cancel() {
        if (mThreadPool != null) {
            mThreadPool.remove(this);
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void start() {
        if (mThreadPool != null) {
            mThreadPool.put(this);
        }
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public void setMaxTime(int milles) {
        this.mMaxTime = milles;
    }

    protected Runnable getRunnable() {
        return mRunnable;
    }

    public boolean isFinish() {
        return mFinished;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    protected final void setThreadPool(ThreadPool pool) {
        mThreadPool = pool;
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // 任务可能被挂起，不能直接执行任务，必须检查其是否被取消的。因为任务执行完成时间难以控制
            try {
                // Exceptions from run() are printed and swallowed, so the worker still reports an
                // outcome afterwards.
                Worker.this.run();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A timed-out job has already had onTimeOut(), so no second outcome is posted.
            if (!mIsTimeOut) {
                if (isCanceled()) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CANCELED, Worker.this));
                } else {
                    // mFinished is set before the post, so isFinish() is already true when
                    // onPostRun() runs.
                    mFinished = true;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED, Worker.this));
                    if (mThreadPool != null) {
                        mThreadPool.remove(Worker.this);
                    }
                }
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        if (mThreadPool != null) {
            mThreadPool.remove(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.finalize();
    }
}
