/*
 * Keeps one shared in-memory record of the logged-in user and tells registered listeners each time
 * that record changes. setCurrentUser and doLoginOut replace the user and then call
 * notifyUserChanged, so every listener gets the new value or null. updateUserInfo hands a request
 * for fresh user data to a Worker, and a valid result is passed back through setCurrentUser. A
 * separately chosen bank name is stored alongside the user but is never tied to it.
 */
package cn.dravinia.maoapplication.common;

import android.text.TextUtils;

import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @对象描述：登陆帮助类，保存当前登陆用户，监听用户信息变更
 */

public class LoginHelper {
    /**
     * Wrapped with Collections.synchronizedList so that single add, remove and contains calls from
     * different threads do not corrupt the list.
     */
    private List<OnUserChangeListener> mUserListeners;
    private static LoginHelper instance = null;
    /**
     * Null means logged out; isLogin, getDisplayName and updateUserInfo all branch on this.
     */
    private User mCurrentUser;
    public LoginHelper() {
        mUserListeners = Collections
                .synchronizedList(new ArrayList<OnUserChangeListener>());
    }

    /**
     * Separate from mCurrentUser: doLoginOut and setCurrentUser leave it as it is.
     */
    private String bankName;

    public interface OnUserChangeListener {
        public void notifyUserChange(User mCurrentUser);
    }

    /**
     * Changes only the in-memory user and notifies listeners. Unlike doLoginOut, passing null here
     * neither cancels the pending worker nor clears the cache.
     */
    public void setCurrentUser(User mCurrentUser) {
        this.mCurrentUser = mCurrentUser;
        notifyUserChanged();
    }

    /**
     * 获取显示名称：优先使用真实姓名，其次使用手机号，否则使用昵称
     */
    public String getDisplayName() {
        // Returns an empty string when logged out. A real name is used first, then a mobile
        // number, and each goes through StringUtils.getUserName; a nickname is returned unchanged,
        // whatever its value.
        if (!isLogin()) {
            return "";
        }
        if (!TextUtils.isEmpty(mCurrentUser.mRealName)) {
            return StringUtils.getUserName(mCurrentUser.mRealName);
        }
        if (!TextUtils.isEmpty(mCurrentUser.mMobileNum)) {
            return StringUtils.getUserName(mCurrentUser.mMobileNum);
        }
        return mCurrentUser.mNickName;
    }

    /**
     * Listeners are told before the cache is wiped, so a listener that reads
     * UserCacheController.getUser() at that moment still sees the old user. A user info request
     * still running is cancelled, so it cannot bring the user back.
     */
    public void doLoginOut() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        mCurrentUser = null;
        notifyUserChanged();
        UserCacheController.getPreferences().setUser(null);
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * A null listener is ignored, and a listener that is already registered is not added a second
     * time, so it is notified once per change.
     */
    public void registerListener(OnUserChangeListener listener) {
        if (null != listener) {
            if (!mUserListeners.contains(listener)) {
                mUserListeners.add(listener);
            }
        }
    }

    public void unregisterListener(OnUserChangeListener listener) {
        if (null != listener) {
            if (mUserListeners.contains(listener)) {
                mUserListeners.remove(listener);
            }
        }
    }

    /**
     * Calls every listener in registration order on the caller's thread, passing the current
     * value, which may be null.
     */
    private void notifyUserChanged() {
        for (OnUserChangeListener listener : mUserListeners) {
            listener.notifyUserChange(mCurrentUser);
        }
    }

    /**
     * Created lazily on first use. The second null check inside the lock stops two threads that
     * both saw null from each building an instance.
     */
    public static LoginHelper getInstance() {
        if (instance == null) {
            synchronized (LoginHelper.class) {
                if (instance == null) {
                    instance = new LoginHelper();
                }
            }
        }
        return instance;
    }

    public boolean isLogin() {
        return mCurrentUser != null;
    }

    /**
     * The one outstanding user info request, if any; each updateUserInfo or doLoginOut cancels it
     * before going on.
     */
    private Worker worker;

    /**
     * Does nothing when logged out. Otherwise it replaces any pending request with a new one that
     * uses the current user's token.
     */
    public void updateUserInfo() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        if (mCurrentUser != null) {
            worker = new Worker() {
                User user = null;

                @Override
                protected void run() {
                    // On an HttpRequestException the trace is printed and user stays null, so
                    // onPostRun leaves the current user untouched.
                    try {
                        user = OnlineDataHelper.getUserInfo(mCurrentUser.mToken);
                    } catch (HttpRequestException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // A new user is accepted only when it is non-null and isAvailable() returns
                    // true. Acceptance goes through setCurrentUser, so listeners are notified, but
                    // the cache is not written here.
                    if (user != null && user.isAvailable()) {
                        setCurrentUser(user);
                        System.out.println("信息更新成功");
                        System.out.println(user.toString());
                    }
                }
            };
            // From here WorkerManager decides when the worker runs.
            WorkerManager.submit(worker);
        }

    }

    public String getChoosedBank() {
        return bankName;
    }

    public void setChoosedBank(String bankName) {
        this.bankName = bankName;
    }

}
