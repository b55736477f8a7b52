/*
 * Shows a splash image and hands off to GuideActivity. A stored ad URL is displayed at once.
 * FocusViewController then delivers fresh banner data to notifyDataChange, which may swap the
 * image and schedules the hand-off. The hand-off runs either immediately or from a background
 * thread that sleeps out the rest of the wait. onPause marks the screen skipped and finishes it,
 * so a later timed hand-off does nothing.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.logic.controller.FocusViewController;
import cn.dravinia.maoapplication.model.HomeBannerModel;
import cn.dravinia.maoapplication.model.HomeBannerModelList;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen shown for at least 3000 ms of uptime before GuideActivity. The ad image is chosen
 * at random from the URLs stored under "splashAdImgUrl". The skip button, the pause handler and
 * the timed path all set isSkip, and only the first of them to set it goes on, so GuideActivity is
 * started at most once.
 */
public class SplashActivity extends AppCompatActivity{

    private SimpleDraweeView sdvSplashAd;
    private String url;
    private Button btnSplashSkip;
    private final AtomicBoolean isSkip = new AtomicBoolean();
    private long startTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_splash);
        sdvSplashAd = (SimpleDraweeView) findViewById(R.id.sdv_splash_ad);
        btnSplashSkip = (Button) findViewById(R.id.btn_splash_skip);

        btnSplashSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSkip.compareAndSet(false, true)) {
                    return;
                }
                startActivity(new Intent(SplashActivity.this,GuideActivity.class));
                finish();
            }
        });

        // Recorded before the banner request starts, so every later wait is measured from this
        // point.
        startTime = SystemClock.uptimeMillis();

        SharedPreferences sp = MaoApp.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        // An absent or empty set leaves url null. Then no stored image is shown, and no fresh
        // entry can match it later because equals(null) is false.
        Set<String> urlSet = sp.getStringSet("splashAdImgUrl",null);
        if (urlSet != null && !urlSet.isEmpty()){
            Object[] objects = urlSet.toArray();
            // Math.random() is below 1, so the index stays in 0..length-1; e.g. three URLs and 0.7
            // give index 2.
            int num = (int) (Math.random() * objects.length);
            url = (String) objects[num];
            sdvSplashAd.setImageURI(Uri.parse(url));
        }

        final FocusViewController controller = FocusViewController.getInstance();
        controller.startWork(new FocusViewController.OnGetSyncDataListener() {
            @Override
            public void notifyDataChange(HomeBannerModelList object) {
                // Taken once, so the match path and the fallback path compute the same remaining
                // wait.
                final long nowTime = SystemClock.uptimeMillis();
                if (object != null && object.isAvailable() && object.splashAdModelList != null){
                    List<HomeBannerModel> splashAdModelList = object.splashAdModelList;
                    for (HomeBannerModel model :
                            splashAdModelList) {
                        // When the stored image is in the fresh list, the method returns here,
                        // after waiting out the remainder of the 3000 ms or, when that time has
                        // already gone, starting GuideActivity at once.
                        if (model.imageUrl.equals(url)){
                            // E.g. data arriving 1200 ms after start sleeps 1800 ms. The sleep
                            // happens on a new thread, so the callback itself returns at once.
                            if (nowTime - startTime < 3000){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemClock.sleep(3000 - (nowTime - startTime));
                                        if (isSkip.compareAndSet(false, true)){
                                            startActivity(new Intent(SplashActivity.this,GuideActivity.class));
                                            finish();
                                        }
                                    }
                                }).start();
                            } else if (isSkip.compareAndSet(false, true)){
                                startActivity(new Intent(SplashActivity.this,GuideActivity.class));
                                finish();
                            }
                            return;
                        }
                    }
                    // Reached only when the stored image is not in the fresh list, including when
                    // nothing was stored. A random fresh image then replaces it.
                    if (!splashAdModelList.isEmpty()) {
                        int num = (int) (Math.random() * splashAdModelList.size());
                        sdvSplashAd.setImageURI(Uri.parse(splashAdModelList.get(num).imageUrl));
                    }
                }
                // Also reached when the data is null, unavailable or has no list, so the hand-off
                // still follows the same 3000 ms schedule.
                if (nowTime - startTime < 3000){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(3000 - (nowTime - startTime));
                            if (isSkip.compareAndSet(false, true)){
                                startActivity(new Intent(SplashActivity.this,GuideActivity.class));
                                finish();
                            }
                        }
                    }).start();
                }else {
                    if (isSkip.compareAndSet(false, true)){
                        startActivity(new Intent(SplashActivity.this,GuideActivity.class));
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen skipped before finishing, so any sleeping thread finds isSkip set and
        // does not start GuideActivity after the user has left.
        isSkip.set(true);
        finish();
    }

    @Override
    public Resources getResources() {
        // Each call resets the resources to a default Configuration, so user settings such as font
        // scale do not change this screen's sizing.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
}
