package cn.dravinia.maoapplication.common.task;

/**
 * Holds the shared thread pool and hands workers to it.
 */
public class WorkerManager {

    private static ThreadPool sThreadPool;

    /**
     * The shared pool, created on first use.
     */
    public static synchronized ThreadPool getInstance() {
        // The method is synchronized, so two first callers on different threads still share one
        // pool.
        if (sThreadPool == null) {
            sThreadPool = new ThreadPool();
        }
        return sThreadPool;
    }

    /**
     * Runs the worker in the background.
     */
    public static void submit(Worker worker) {
        // Goes through the shared pool, so getInstance().remove(worker) can cancel it.
        getInstance().put(worker);
    }
}
