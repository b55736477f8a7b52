/*
 * Login screen: takes an account and password, offers a show/hide toggle for the password, and
 * links to the forgot-password and registration screens. doLogin checks input and connectivity
 * locally, showing a dialog for the first failure. Otherwise it shows a progress sheet and calls
 * doLoginRequest, which runs OnlineDataHelper.getUserAccount inside a Worker submitted to
 * WorkerManager. onPostRun dismisses the sheet, then either stores the user and saved username and
 * finishes with result 12321, or shows the error. The loginWorker field is shared by each new
 * request, the sheet's dismiss listener and onDestroy, all of which cancel it.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.SPUtil;

import com.talnetro.mynavigationbar.activity.LocalActivity;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 登录--> LoginActivity
 */
public class LoginActivity extends LocalActivity implements View.OnClickListener {

    /**
     * Tag for the no-network log entry in doLogin.
     */
    private final static String TAG = "LocalActivity";

    private EditText etLoginUserKey;
    private EditText etLoginUserPassword;
    private ImageView ivLoginShowHind;
    private Button btnLoginButton;
    private TextView tvLoginForgetPassword;
    private TextView tvLoginRegister;

    /**
     * 是否显示密码
     */
    private boolean isShowPassword = false;


    /**
     * 提示框/加载中的Dialog
     */
    private UiSheetView uiSheetView;
    /**
     * Holds at most one pending login request; each new request cancels and replaces it.
     */
    private Worker loginWorker;

    @Override
    public View onCreatView() {
        View contentView = View.inflate(this, R.layout.activity_login, null);
        //隐藏标题栏
        hideToolbar();
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * 初始化页面的相关控件
     */
    private void init() {

        etLoginUserKey = (EditText) findViewById(R.id.et_login_user_key);
        etLoginUserPassword = (EditText) findViewById(R.id.et_login_user_password);
        ivLoginShowHind = (ImageView) findViewById(R.id.iv_login_show_hind);
        btnLoginButton = (Button) findViewById(R.id.btn_login_button);
        tvLoginForgetPassword = (TextView) findViewById(R.id.tv_login_forget_password);
        tvLoginRegister = (TextView) findViewById(R.id.tv_login_register);

        ivLoginShowHind.setOnClickListener(this);
        btnLoginButton.setOnClickListener(this);
        tvLoginForgetPassword.setOnClickListener(this);
        tvLoginRegister.setOnClickListener(this);

        // 获取登录的用户名
        String username = SPUtil.getString("loginInfo", "username", "");
        // Pre-fills the account last stored under "loginInfo"/"username" after a successful login,
        // or an empty string if none was saved.
        etLoginUserKey.setText(username);
    }

    @Override
    public void onClick(View view) {

        // Stays null for the toggle and login cases, so only the two navigation cases start
        // another screen.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.iv_login_show_hind:                       // 显示/隐藏密码
                // 虽然这里是show…… 但其实是点击以后的状态……
                doShowHind();
                break;
            case R.id.btn_login_button:                         // 点击登录
                doLogin();
                break;
            case R.id.tv_login_forget_password:                 // 点击忘记密码
                intent = new Intent(this, ForgetPasswordActivity.class);
                break;
            case R.id.tv_login_register:                        // 点击注册
                intent = new Intent(this, RegisterActivity.class);
                break;
        }

        if (intent != null) {
            // Both target screens receive the same "back_name" extra.
            intent.putExtra("back_name", "登录");
            startActivity(intent);
        }
    }

    /**
     * 显示/隐藏密码逻辑
     */
    private void doShowHind() {

        // The flag holds the state before this tap. Example: it starts false, so the first tap
        // switches to visible-password input and the hide icon, then flips the flag to true; the
        // next tap restores password masking.
        if (isShowPassword) {
            // 显示 小眼睛 -关闭状态,点击以后---隐藏
            ivLoginShowHind.setImageResource(R.mipmap.icon_login_password_show);
            etLoginUserPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {

            // 关闭 大眼睛 -展开状态,点击以后---显示
            etLoginUserPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            ivLoginShowHind.setImageResource(R.mipmap.icon_login_password_hind);
        }
        // 光标位置应该始终在最后
        etLoginUserPassword.setSelection(etLoginUserPassword.getText().length());
        isShowPassword = !isShowPassword;
    }

    /**
     * 登陆逻辑
     */
    private void doLogin() {
        String username = etLoginUserKey.getText().toString(); //帐号
        String password = etLoginUserPassword.getText().toString(); //密码

        // Checks run in order, and only the first failure is reported. TextUtils.isEmpty tests
        // length only, so a username of spaces passes this check and is sent as-is.
        if (TextUtils.isEmpty(username)) {
            // 用户名不能为空
            uiSheetView = new UiSheetView(this, 1);
            uiSheetView.setMessage("用户名不能为空");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();

        } else if (TextUtils.isEmpty(password)) {

            // 密码不能为空
            uiSheetView = new UiSheetView(this, 1);
            uiSheetView.setMessage("密码不能为空");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();

        } else if (!NetworkHelper.isNetworkAvailable(this)) {

            // 当前没有网络链接
            Log.wtf(TAG, "当前没有网络连接");
            uiSheetView = new UiSheetView(this, 1);
            uiSheetView.setMessage("网络错误，请检查网络");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();

        } else {

            // 开始登录
            UiUtils.hideInputMethod(this);
            // 这里UiProgressSheetView,没有进度,仅仅实现转圈
            uiSheetView = new UiProgressSheetView(this, 1);
            uiSheetView.setMessage("正在登录...");
            uiSheetView.show();

            // Closing the progress sheet cancels the running request, so a dismissed login never
            // applies its result.
            uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 对话框关闭的时候,要把请求放弃掉
                    loginWorker.cancel();
                    loginWorker = null;
                }
            });
            // doLoginRequest assigns loginWorker before returning, and that field is what the
            // dismiss listener cancels.
            doLoginRequest(username, password);
        }
    }

    /**
     * 请求登陆的网络请求
     */
    private void doLoginRequest(final String username, final String password) {
        // Cancelling any previous request keeps a repeated tap from leaving two logins in flight.
        if (null != loginWorker) {
            loginWorker.cancel();
            loginWorker = null;
        }

        loginWorker = new Worker() {
            // Carries the outcome from run to onPostRun on this worker instance.
            User user = null;

            @Override
            protected void run() {
                // An HttpRequestException becomes a User carrying the error code and message, so
                // failures reach onPostRun through the same user field as successes.
                try {
                    user = OnlineDataHelper.getUserAccount(username, password);
                } catch (HttpRequestException e) {
                    user = new User();
                    user.setErrorCode(e.getErrorCode());
                    user.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // --2.进行对请求返回的判断
                // 2.1.进行对dismiss
                if (uiSheetView != null) {
                    uiSheetView.dismiss();
                }
                // 2.2.判断返回的用户是否可用
                if (user.isAvailable()) {
                    LoginHelper.getInstance().setCurrentUser(user);
                    UserCacheController.getPreferences().setUser(user);
                    SPUtil.setValue("loginInfo", "username", username);
                    // 12321 is the result code this screen returns to its caller on a successful
                    // login.
                    LoginActivity.this.setResult(12321);
                    LoginActivity.this.finish();
                } else {
                    uiSheetView = new UiSheetView(LoginActivity.this, 1);
                    // -10000 表示网络超时
                    if (user.getErrorCode() == -10000) {
                        uiSheetView.setMessage("网络超时，请检查您的网络");
                    } else {
                        uiSheetView.setMessage(user.getMessage());
                    }
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                }
            }
        };
        WorkerManager.submit(loginWorker);
    }

    /**
     * 每次页面Resume执行这个方法：当用户登录以后，关闭这个activity的界面
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If a login already exists when the screen comes back to the foreground, this screen
        // closes itself instead of asking again.
        if (LoginHelper.getInstance().isLogin()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request that is still running is cancelled, so its answer reaches no destroyed screen.
        if (loginWorker != null) {
            loginWorker.cancel();
        }
        loginWorker = null;
        // Resets the toggle flag along with the worker reference.
        isShowPassword = false;
    }
}
