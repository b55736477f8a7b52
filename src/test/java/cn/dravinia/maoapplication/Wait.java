package cn.dravinia.maoapplication;

import android.os.Looper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the app's background workers finish: runs the main looper until a condition holds.
 */
public final class Wait {

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper for a second, long enough for the local server to answer. */
    public static void settle() {
        // Wall-clock time, because the app's workers and the server run on real threads. It always
        // returns after about a second, whatever the app has done.
        final long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
    }

    public static void until(Condition condition) {
        // Ten real seconds before the wait fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle() runs only what is due now on the main looper; it does not move the clock
            // forward.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition that holds at the last round still
            // passes.
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The pause gives the worker threads and the server time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
