/*
 * Checks that WorkerManager runs a Worker's run() off the main thread and its onPostRun() on the
 * main looper's thread, and that cancelling a submitted worker stops onPostRun from being
 * delivered.
 */
package cn.dravinia.maoapplication.common.task;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.Wait;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WorkerTest {

    /**
     * Written from within the worker and read by the test afterwards. JUnit creates a new instance
     * per test, so each test starts with both fields null.
     */
    private Thread runThread;
    private Thread postThread;

    @Test
    public void runsInTheBackgroundAndDeliversOnTheMainThread() {
        WorkerManager.submit(new Worker() {
            @Override
            protected void run() {
                runThread = Thread.currentThread();
            }

            @Override
            protected void onPostRun() {
                postThread = Thread.currentThread();
            }
        });
        // Waiting on postThread alone is enough, since run() has finished before onPostRun is
        // called.
        Wait.until(new Wait.Condition() {
            @Override
            public boolean holds() {
                return postThread != null;
            }
        });
        assertNotSame(Looper.getMainLooper().getThread(), runThread);
        assertSame(Looper.getMainLooper().getThread(), postThread);
    }

    @Test
    public void aCanceledWorkerDeliversNothing() throws Exception {
        Worker worker = new Worker() {
            @Override
            protected void run() {
            }

            @Override
            protected void onPostRun() {
                postThread = Thread.currentThread();
            }
        };
        WorkerManager.submit(worker);
        // Cancels straight after submit. The sleep then lets the background run end, and idling
        // the main looper runs anything it posted, so a null postThread shows onPostRun was
        // skipped and not just still pending.
        worker.cancel();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(postThread);
    }
}
