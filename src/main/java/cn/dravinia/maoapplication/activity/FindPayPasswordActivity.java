/*
 * Lets a logged-in user reset the payment password: it shows the current user's masked mobile
 * number, requests an SMS code for it, then sends that code with the new password. The get-code
 * click starts a one-second countdown, driven by safeHandler and handleMessage, while smsWorker
 * fetches the code. The worker stores its result in the shared field object and the send time in
 * getSmsTime. Submitting checks the two entries locally and requires a successful code request
 * less than five minutes old before doSubmitWorker sends the change. onDestroy cancels both
 * workers and clears any queued handler messages.
 */
package cn.dravinia.maoapplication.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 找回支付密码
 */
public class FindPayPasswordActivity extends BaseActivity implements SafeHandler.IHandlerHost, View.OnClickListener {
    private EditText newPassOneView;
    private EditText newPassTwoView;
    private EditText smsCodeView;
    private Button showTimeView;
    private ImageView showOrHindNew;
    private ImageView showOrHindSure;
    private Button submmitBtn;
    private TextView phoneNumView;
    /**
     * Visibility flags for the two password fields; each click on the matching eye icon flips its
     * flag after switching the input type.
     */
    private boolean isShowingPasswordNew = false;
    private boolean isShowingPasswordSure = false;

    private Worker smsWorker;
    private Worker doSubmitWorker;
    private SafeHandler safeHandler;
    /**
     * Message code for a countdown tick; handleMessage reposts it every second until time reaches
     * zero.
     */
    private static final int DO_LOOP_FOR_SMS = 0;
    /**
     * Seconds left before the get-code button is enabled again; set back to 120 when the countdown
     * ends or the SMS request fails.
     */
    private int time = 120;
    /**
     * Result of the latest SMS code request, written by smsWorker and read on submit to decide
     * whether a code was sent.
     */
    private SmsCodeModel object = null;
    private User user;
    private UiSheetView uiSheetView;

    //提交修改密码时，验证短信有效期
    private long getSmsTime = 0;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_find_pay_password, null);
        setTitle("找回支付密码");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        phoneNumView = (TextView) findViewById(R.id.phoneNum);
        newPassOneView = (EditText) findViewById(R.id.passwordOne);
        newPassTwoView = (EditText) findViewById(R.id.passwordTwo);
        smsCodeView = (EditText) findViewById(R.id.smscode);

        showTimeView = (Button) findViewById(R.id.btn_get_code);
        submmitBtn = (Button) findViewById(R.id.btn_submit);
        showOrHindNew = (ImageView) findViewById(R.id.showOrhindNew);
        showOrHindSure = (ImageView) findViewById(R.id.showOrhindSure);

        showOrHindNew.setOnClickListener(this);
        showOrHindSure.setOnClickListener(this);
        submmitBtn.setOnClickListener(this);
        showTimeView.setOnClickListener(this);
        safeHandler = new SafeHandler(this);

        // user may be null; then no number is shown and the get-code click sends no request.
        user = LoginHelper.getInstance().getCurrentUser();
        if (user != null) {
            phoneNumView.setText(StringUtils.phoneNumChar(user.mMobileNum));
        }
    }

    /**
     * Countdown tick, traced from a click with time 120: the first tick after one second shows 119
     * and the 120th shows 0. The 121st tick sees time <= 0, then re-enables the button, restores
     * its label and colour and sets time back to 120. The button therefore stays disabled for
     * about 121 seconds.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DO_LOOP_FOR_SMS://验证码倒计时
                if (time <= 0) {
                    showTimeView.setEnabled(true);
                    showTimeView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    showTimeView.setText("获取验证码");
                    safeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    // The decrement sits inside the null check, but the next tick is posted either
                    // way.
                    if (showTimeView != null) {
                        time--;
                        showTimeView.setText(String.valueOf(time) + "秒后可点击");
                    }
                    safeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
                }
                break;
        }
    }

    /**
     * Cancels any pending SMS request and clears the field, so smsWorker only ever holds the
     * newest one.
     */
    private void stopWork() {
        if (smsWorker != null) {
            smsWorker.cancel();
            smsWorker = null;
        }
    }

    private void stopSubmitWork() {
        if (doSubmitWorker != null) {
            doSubmitWorker.cancel();
            doSubmitWorker = null;
        }
    }

    //获取验证码
    private void doGetSmsCode(final String phone) {
        stopWork();
        smsWorker = new Worker() {
            @Override
            protected void run() {
                try {
                    // Uses the logged-in user's token; this is only reached when user is non-null.
                    object = OnlineDataHelper.getPayPasswordSmsCode(phone, user.mToken);
                } catch (HttpRequestException e) {
                    // A failed request becomes a model carrying the exception's message and error
                    // code, so onPostRun handles both outcomes through isAvailable.
                    object = new SmsCodeModel();
                    object.setMessage(e.getMessage());
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // On failure the countdown is cut short: the button is re-enabled, its queued tick
                // is removed and time is reset, so the user can ask again at once.
                if (!object.isAvailable()) {
                    showTip(object.getMessage());
                    showTimeView.setEnabled(true);
                    showTimeView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    showTimeView.setText("获取验证码");
                    safeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    // Records when the code was sent; submit refuses codes older than five
                    // minutes, counted from here.
                    getSmsTime = SystemClock.uptimeMillis();
                }
            }
        };

        WorkerManager.submit(smsWorker);
    }

    //提交事件
    private void doSubmitChange(final String smscode, final String password) {
        stopSubmitWork();
        doSubmitWorker = new Worker() {
            // Result holder local to this worker; it shadows the activity's SMS model field, so a
            // submit result never replaces object.
            BaseModel object = null;

            @Override
            protected void run() {
                try {
                    object = OnlineDataHelper.doChangeDealPassword(smscode, password);
                } catch (HttpRequestException e) {
                    object = new BaseModel();
                    object.setMessage(e.getMessage());
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (object.isAvailable()) {
                    // Result code 100 tells the calling activity that the change succeeded before
                    // this screen closes.
                    setResult(100);
                    finish();

                } else {
                    showTip(object.getMessage());
                }
            }
        };
        WorkerManager.submit(doSubmitWorker);
    }

    private void showTip(final String msg){
        // Dismisses any tip still showing, so uiSheetView always refers to the one visible sheet.
        if (uiSheetView != null) uiSheetView.dismiss();
        uiSheetView = new UiSheetView(this, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showOrhindNew:
                // Switching between the password and visible-password input types hides or reveals
                // the text, and the icon tint shows the new state.
                if (isShowingPasswordNew) {
                    showOrHindNew.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    newPassOneView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    newPassOneView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showOrHindNew.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                // Changing the input type can move the caret, so it is put back at the end of the
                // text.
                newPassOneView.setSelection(newPassOneView.getText().length());
                isShowingPasswordNew = !isShowingPasswordNew;
                break;
            case R.id.showOrhindSure:
                if (isShowingPasswordSure) {
                    showOrHindSure.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    newPassTwoView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    newPassTwoView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showOrHindSure.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                newPassTwoView.setSelection(newPassTwoView.getText().length());
                isShowingPasswordSure = !isShowingPasswordSure;
                break;
            case R.id.btn_get_code:
                // The countdown starts before the request is made; the failure path in
                // doGetSmsCode stops it again.
                showTimeView.setText(String.valueOf(time) + "秒后可点击");
                showTimeView.setTextColor(Color.GRAY);
                safeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
                showTimeView.setEnabled(false);

                if (user != null) doGetSmsCode(user.mMobileNum);
                break;
            case R.id.btn_submit://校验密码----提交
                String pass1 = newPassOneView.getText().toString();
                String pass2 = newPassTwoView.getText().toString();
                String smsCode = smsCodeView.getText().toString();
                // All three fields must be non-empty, and this one tip also covers a missing SMS
                // code.
                if (TextUtils.isEmpty(pass1) || TextUtils.isEmpty(pass2) || TextUtils.isEmpty(smsCode)) {
                    showTip("密码或确认密码不能为空");
                    return;
                }
                if (!pass1.equals(pass2)) {
                    showTip("两次密码输入不一致");
                    return;
                }
                // Once a code has been sent the server checks it with the new password.
                if (object != null && object.isAvailable()){
                    // 5 * 60 * 1000 is 300000 ms: a code sent at uptime 1000000 is accepted until
                    // 1300000, and after that a new one is required.
                    if (SystemClock.uptimeMillis() - getSmsTime > 5 * 60 * 1000){//验证码超过有效期
                        showTip("请重新获取验证码");
                        return;
                    }
                    // pass1 is sent because it equals pass2 at this point.
                    doSubmitChange(smsCode, pass1);
                }else {
                    // Reached when no code request has succeeded yet, including after a failed
                    // request left object unavailable.
                    showTip("验证码错误");
                }


                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSmsTime = 0;
        stopWork();
        stopSubmitWork();
        // Removing every queued message ends the countdown, so no tick reaches handleMessage after
        // destruction.
        if (safeHandler != null) {
            safeHandler.removeCallbacksAndMessages(null);
            safeHandler = null;
        }

    }
}
