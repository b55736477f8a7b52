package cn.dravinia.maoapplication.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.Wait;
import server.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, the guide on the first start, then the main screen; no guide after that. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    /**
     * The preference file the app keeps synced settings in, such as splashAdImgUrl and
     * minWithdraw.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Waits for the screen that from starts, and checks it is the expected one. */
    static Intent next(Activity from, Class<? extends Activity> expected) {
        // A one-slot array, because the lambda can only assign through an effectively final
        // holder.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each start is seen once;
        // waiting covers starts made from the splash's timer thread.
        Wait.until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void firstStartShowsTheGuideThenTheMainScreenAndTheNextStartSkipsIt() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent guideIntent = next(splash, GuideActivity.class);
        // The splash's timer thread starts the guide, then finishes the splash.
        Wait.until(splash::isFinishing);
        // The server's splash ads are kept for the next start's splash.
        assertEquals(2, config().getStringSet("splashAdImgUrl", null).size());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.vp_guide);
        View start = guide.findViewById(R.id.btn_guide_start);
        assertEquals(View.GONE, start.getVisibility());
        // Go to the last page first, as a user would; the start button is hidden on the first
        // page.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        start.performClick();
        next(guide, MainActivity.class);
        assertTrue(guide.isFinishing());

        // A second start, after the guide was finished once, goes straight to the main screen and
        // closes the guide.
        GuideActivity again = Robolectric.setupActivity(GuideActivity.class);
        next(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void splashWithItsStoredAdGoesOnWhenTheAdsArriveLate() {
        String ad = TestServer.get().url() + "/images/splash1.png";
        // An ad kept from an earlier start, so the splash has an ad to show before the sync
        // answers.
        config().edit().putStringSet("splashAdImgUrl", Collections.singleton(ad)).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The 3 s are over before the server's ad list (holding the shown ad) is handled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        next(splash, GuideActivity.class);
    }

    @Test
    public void skipGoesToTheGuideAtOnce() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.btn_splash_skip).performClick();
        // The guide starts once, from the skip or from a timer thread that won the race.
        next(splash, GuideActivity.class);
    }
}
