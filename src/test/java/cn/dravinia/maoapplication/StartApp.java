package cn.dravinia.maoapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app as a device runs it, against the replacement server that AppTestRunner
 * starts on 127.0.0.1 with its seed data. It starts the manifest's launcher activity and lets the
 * main looper and the clock run; it starts each screen the app starts and brings back the one
 * below when the front one finishes (with its result), prints each activity that comes to the
 * front, and at the end writes the screen in front to target/start.png. Not in the test run:
 *     mvn -B -q test -Dtest=StartApp [-Dstart.seconds=10]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** A screen of the app and the request code it was started for (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The screens, front first. */
    private final Deque<Screen> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // In seconds, default 10. uptimeMillis is Robolectric's clock, which idleFor moves 50 ms a
        // round, so 10 s is about 200 rounds, not 10 real seconds.
        long end = SystemClock.uptimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        // Ends when the time is up or the last screen has closed.
        while (SystemClock.uptimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20); // the app's workers and the server run in real time
            Activity front = stack.peek().activity();
            // One started screen is handled per round; any further one waits for the next round. A
            // screen that starts another and finishes is handled in open(), not close().
            ShadowActivity.IntentForResult started = shadowOf(front).getNextStartedActivityForResult();
            if (started != null) {
                open(started.intent, started.requestCode);
            } else if (front.isFinishing()) {
                close();
            }
        }
        // No picture is written when every screen has closed.
        if (!stack.isEmpty()) {
            View screen = stack.peek().activity().getWindow().getDecorView();
            // The qualifiers make the window 360dp × 640dp at xhdpi (2 px per dp), so the picture
            // is about 720 × 1280 px.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen in front written to target/start.png");
        }
    }

    /** Starts a screen of the app over the front one, as the system does; other intents are only told. */
    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        // Implicit intents (no component) are only printed, and the front screen stays as it is.
        if (intent.getComponent() == null) {
            System.out.println("not an app screen, left to the system: " + intent);
            return;
        }
        Screen below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        // Class.forName uses this class's loader, the sandbox one, so the activity class is the
        // one Robolectric instruments.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the screen visible.
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
        System.out.println("front: " + type.getSimpleName());
        // The screen below is stopped only after the new one has resumed, in the order a device
        // uses.
        if (below != null) {
            below.controller.stop();
            // One that finished as it left (the splash) goes at once.
            if (below.activity().isFinishing()) {
                // remove, not pop: the new screen is already on top.
                stack.remove(below);
                below.controller.destroy();
            }
        }
    }

    /** Removes the finished front screen and brings back the one below, handing it the result. */
    private void close() {
        Screen done = stack.pop();
        done.controller.pause();
        if (!stack.isEmpty()) {
            Screen front = stack.peek();
            // -1 marks a screen not started for a result; only the others hand one back.
            if (done.requestCode >= 0) {
                ShadowActivity result = shadowOf(done.activity());
                // The result reaches the screen below before it restarts and resumes, as on a
                // device.
                shadowOf(front.activity()).callOnActivityResult(done.requestCode, result.getResultCode(), result.getResultIntent());
            }
            front.controller.restart().resume();
            System.out.println("front: " + front.activity().getClass().getSimpleName());
        }
        // The finished screen is stopped and destroyed only after the one below is back in front.
        done.controller.stop().destroy();
    }
}
