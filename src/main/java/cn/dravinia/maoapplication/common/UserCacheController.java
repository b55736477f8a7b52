/*
 * Saves one user's fields to the private SharedPreferences file "setting" as flat entries, and
 * builds them back into a User so the user can be restored later. A single lazily created instance
 * is bound to MaoApp.getContext() and holds one editor, which every write reuses and ends with
 * apply(). setUser either writes every field or resets the fields to blank defaults. getUser reads
 * the fields back and returns null when no token was saved. Amounts are stored as strings, and the
 * status flags are stored as booleans rather than ints.
 */
package cn.dravinia.maoapplication.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.model.User;

/**
 * @对象描述：缓存处理类，对用户的信息进行本地缓存，以便于下次程序获取用户信息
 */

public class UserCacheController {
    /**
     * Created once in the constructor and shared by all setters; the puts of each call are
     * committed together by the apply() that ends it. apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    private Context mContext;

    public static final String USER_NAME = "user_name";
    public static final String USER_NICKNAME = "user_nickname";
    public static final String USER_PHONE_NUM = "user_phone_num";
    public static final String USER_ID = "user_id";
    public static final String USER_LOGIN_TOKEN = "user_token";
    public static final String USER_AMOUNT = "user_amount";
    public static final String USER_BALANCE = "user_balance";
    public static final String USER_BANK_NAME = "user_bank_name";
    public static final String USER_BANK_NUM = "user_bank_num";
    public static final String USER_PHONE_STATUS = "user_phone_status";
    public static final String USER_EMAIL_STATUS = "user_email_status";
    public static final String USER_ACCOUNT_STATUS = "user_account_status";
    public static final String USER_REAL_NAME_STATUS = "user_real_name_status";
    public static final String USER_SHARE_URL = "user_share_url";

    /**
     * Lazily created through getPreferences with the same double null check as LoginHelper, so
     * every caller shares one editor and preferences object.
     */
    private static UserCacheController mPreferences;

    public static UserCacheController getPreferences() {
        if (mPreferences == null) {
            synchronized (UserCacheController.class) {
                if (mPreferences == null) {
                    mPreferences = new UserCacheController(MaoApp.getContext());
                }
            }
        }
        return mPreferences;
    }

    private UserCacheController(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Writes only the token; the other user fields keep their saved values.
     */
    public void setUserToken(String token) {
        mEditor.putString(USER_LOGIN_TOKEN, token);
        mEditor.apply();
    }

    public String getUserToken() {
        return mSharedPreferences.getString(USER_LOGIN_TOKEN, "");
    }

    /**
     * Null resets each field to the value getUser treats as empty, so getUser then returns null
     * because the token is "".
     */
    public void setUser(User user) {
        if (user != null) {
            mEditor.putString(USER_LOGIN_TOKEN, user.mToken);
            mEditor.putString(USER_NAME, user.mRealName);
            mEditor.putString(USER_NICKNAME, user.mNickName);
            mEditor.putLong(USER_ID, user.mUserId);
            // Doubles are stored as text: 1500.5 is saved as "1500.5", and getUser parses it back
            // with Double.valueOf.
            mEditor.putString(USER_AMOUNT, String.valueOf(user.mAmountNum));
            mEditor.putString(USER_BALANCE, String.valueOf(user.mBalanceNum));
            mEditor.putString(USER_BANK_NAME, user.mBankName);
            mEditor.putString(USER_BANK_NUM, user.mBankNum);
            // Only a value of 1 becomes true, so a status of 2 is saved as false and read back as
            // 0.
            mEditor.putBoolean(USER_ACCOUNT_STATUS, user.mStatusAccount == 1);
            mEditor.putBoolean(USER_EMAIL_STATUS, user.mStatusEmail == 1);
            mEditor.putBoolean(USER_PHONE_STATUS, user.mStatusPhone == 1);
            mEditor.putBoolean(USER_REAL_NAME_STATUS, user.mStatusRealName == 1);
            mEditor.putString(USER_SHARE_URL, user.mUserShareUrl);
            mEditor.putString(USER_PHONE_NUM, user.mMobileNum);
        } else {
            mEditor.putString(USER_LOGIN_TOKEN, "");
            mEditor.putString(USER_NAME, "");
            mEditor.putString(USER_NICKNAME, "");
            // -1 matches the default that getUser uses when no id is stored.
            mEditor.putLong(USER_ID, -1);
            mEditor.putString(USER_AMOUNT, "0");
            mEditor.putString(USER_BALANCE, "0");
            mEditor.putString(USER_BANK_NAME, "");
            mEditor.putString(USER_BANK_NUM, "");
            mEditor.putBoolean(USER_ACCOUNT_STATUS, false);
            mEditor.putBoolean(USER_EMAIL_STATUS, false);
            mEditor.putBoolean(USER_PHONE_STATUS, false);
            mEditor.putBoolean(USER_REAL_NAME_STATUS, false);
            mEditor.putString(USER_SHARE_URL, "");
        }
        mEditor.apply();
    }

    /**
     * Each call builds a new User from the stored entries. A missing key falls back to "", -1, "0"
     * or false.
     */
    public User getUser() {
        User user = new User();
        user.mToken = mSharedPreferences.getString(USER_LOGIN_TOKEN, "");
        user.mUserId = mSharedPreferences.getLong(USER_ID, -1);
        user.mNickName = mSharedPreferences.getString(USER_NICKNAME, "");
        user.mRealName = mSharedPreferences.getString(USER_NAME, "");
        user.mBankName = mSharedPreferences.getString(USER_BANK_NAME, "");
        user.mBankNum = mSharedPreferences.getString(USER_BANK_NUM, "");
        user.mStatusAccount = mSharedPreferences.getBoolean(USER_ACCOUNT_STATUS,
                false) ? 1 : 0;
        user.mStatusEmail = mSharedPreferences.getBoolean(USER_EMAIL_STATUS,
                false) ? 1 : 0;
        user.mStatusPhone = mSharedPreferences.getBoolean(USER_PHONE_STATUS,
                false) ? 1 : 0;
        user.mStatusRealName = mSharedPreferences.getBoolean(
                USER_REAL_NAME_STATUS, false) ? 1 : 0;
        user.mUserShareUrl = mSharedPreferences.getString(USER_SHARE_URL, "");
        user.mMobileNum = mSharedPreferences.getString(USER_PHONE_NUM, "");
        // If a stored amount is not a valid number, Double.valueOf throws and null is returned. An
        // empty token also gives null, so callers can treat null as no saved login.
        try {
            user.mAmountNum = Double.valueOf(mSharedPreferences.getString(
                    USER_AMOUNT, "0"));
            user.mBalanceNum = Double.valueOf(mSharedPreferences.getString(
                    USER_BALANCE, "0"));
            if (TextUtils.isEmpty(user.mToken)) {
                user = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }
}
