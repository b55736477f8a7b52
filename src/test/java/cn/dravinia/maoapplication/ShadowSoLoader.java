package cn.dravinia.maoapplication;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Loading native libraries is the device's part: under Robolectric the app has no native library
 * folder, so Fresco's call to SoLoader.init does nothing here.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    /**
     * The signature must match SoLoader.init(Context, int) for Robolectric to route the call here.
     */
    @Implementation
    public static void init(Context context, int flags) {
    }
}
