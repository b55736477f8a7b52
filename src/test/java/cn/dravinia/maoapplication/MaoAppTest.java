/*
 * Checks that the application's onCreate restores the login from the saved user cache, and that it
 * leaves the app logged out when nothing is saved.
 */
package cn.dravinia.maoapplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(AppTestRunner.class)
public class MaoAppTest {

    @Test
    public void theSavedLoginComesBackWhenTheAppStarts() {
        User user = new User();
        user.mToken = "saved-token";
        user.mMobileNum = "13800000000";
        UserCacheController.getPreferences().setUser(user);
        // The current user is cleared first, so the token found afterwards can only have come from
        // onCreate.
        LoginHelper.getInstance().setCurrentUser(null);

        // onCreate is run again by hand, after the cache has been prepared.
        RuntimeEnvironment.getApplication().onCreate();

        assertEquals("saved-token", LoginHelper.getInstance().getCurrentUser().mToken);
        assertEquals("13800000000", LoginHelper.getInstance().getCurrentUser().mMobileNum);
    }

    @Test
    public void withNoSavedLoginTheAppStartsLoggedOut() {
        UserCacheController.getPreferences().setUser(null);
        // A user is already present, so a logged-out result shows that onCreate replaced it.
        LoginHelper.getInstance().setCurrentUser(new User());

        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(LoginHelper.getInstance().isLogin());
    }
}
