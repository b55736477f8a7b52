package cn.dravinia.maoapplication.common.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs workers on background threads and keeps the pending job of each worker.
 */
public class ThreadPool {

    /**
     * A cached pool makes threads as needed with no upper limit, and reuses idle ones.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Keyed by the worker. Putting the same worker again replaces its future. An entry stays until
     * remove, even after its job ends.
     */
    private final Map<Worker, Future<?>> mFutures = new HashMap<>();

    /**
     * Starts the worker's job on a pool thread.
     */
    public synchronized void put(Worker worker) {
        mFutures.put(worker, mExecutor.submit(worker.getRunnable()));
    }

    /**
     * Drops the worker's job; a job that has not started yet will not run.
     */
    public synchronized void remove(Worker worker) {
        Future<?> future = mFutures.remove(worker);
        if (future != null) {
            // false: a job already running is not interrupted and runs to its end.
            future.cancel(false);
        }
    }
}
