package cn.dravinia.maoapplication;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;

/**
 * The application: keeps the application context, starts Fresco and restores the saved login.
 */
public class MaoApp extends Application {

    private static Context sContext;

    /**
     * The application context, available once onCreate has started.
     */
    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so code reached from here on can already use getContext.
        sContext = getApplicationContext();
        super.onCreate();
        // Fresco needs this before any of its image views is inflated.
        Fresco.initialize(this);
        // getUser returns null when no user is saved, which leaves the app logged out.
        LoginHelper.getInstance().setCurrentUser(UserCacheController.getPreferences().getUser());
    }
}
