/*
 * Runs FocusViewController's sync against the test server and checks what it delivers to the
 * listener and what it stores: banners with image URLs under WebConfig.IMAGE_URL_PRE, the splash
 * ad URLs saved as a string set in the "config" preferences, and a positive minWithdraw.
 */
package cn.dravinia.maoapplication.logic.controller;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Set;

import cn.dravinia.maoapplication.AppTestRunner;
import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.Wait;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.model.HomeBannerModelList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class FocusViewControllerTest {

    private HomeBannerModelList received;

    @Test
    public void syncBringsBannersAndSplashAdsFromTheServer() {
        // The listener is called back once the sync data has arrived; the test then waits for
        // received to be set.
        FocusViewController.getInstance().startWork(new FocusViewController.OnGetSyncDataListener() {
            @Override
            public void notifyDataChange(HomeBannerModelList dataList) {
                received = dataList;
            }
        });
        Wait.until(new Wait.Condition() {
            @Override
            public boolean holds() {
                return received != null;
            }
        });

        assertTrue(received.isAvailable());
        assertFalse(received.focusModelList.isEmpty());
        assertTrue(received.focusModelList.get(0).imageUrl.startsWith(WebConfig.IMAGE_URL_PRE + "/"));
        SharedPreferences config = MaoApp.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        // One stored URL per splash ad is expected, so the set's size must match the delivered
        // list.
        Set<String> splash = config.getStringSet("splashAdImgUrl", null);
        assertEquals(received.splashAdModelList.size(), splash.size());
        // This is the same key that TotalMoneyActivityTest writes by hand in its @Before method.
        assertTrue(config.getInt("minWithdraw", 0) > 0);
    }
}
