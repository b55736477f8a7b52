/*
 * Starts the forgot-password flow: the user enters a phone number, requests an SMS code for it,
 * and types the received code before moving on. The get-code click validates the number, starts a
 * one-second countdown on mSafeHandler (handled by handleMessage) and runs getSmsCodeWork. That
 * worker keeps its result in object and the send time in getSmsTime. The next click checks that
 * both fields are filled and that a code was sent within five minutes, then hands the phone and
 * code to FindPasswordActivity and closes this screen. A toolbar icon opens a sheet that can dial
 * the service number.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.activity.LocalActivity;
import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 忘记密码页面
 */
public class ForgetPasswordActivity extends LocalActivity implements View.OnClickListener, SafeHandler.IHandlerHost {

    private EditText etForgetPwdPhone;
    private EditText etForgetPwdCode;
    private Button btnForgetPwdGetCode;
    private Button btnForgetPwdNext;

    private Worker worker;
    private Worker getSmsCodeWork;
    private SafeHandler mSafeHandler;
    private static final int DO_LOOP_FOR_SMS = 0;//验证码倒计时
    /**
     * Countdown seconds, 120 at rest; reset when the countdown ends or the SMS request fails.
     */
    private int time = 120;
    private String phone;
    private String smsCode;
    private UiSheetView uiSheetView;
    //获取短信验证码返回对象
    private SmsCodeModel object = null;
    //提交修改密码时，验证短信有效期
    private long getSmsTime = 0;

    @Override
    public View onCreatView() {
        View view = View.inflate(this, R.layout.activity_forget_password, null);
        // The handler is created together with the view, so it exists before any click posts a
        // countdown tick.
        mSafeHandler = new SafeHandler(this);
        setTitle("忘记密码");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        etForgetPwdPhone = (EditText) findViewById(R.id.et_forget_pwd_phone);
        etForgetPwdCode = (EditText) findViewById(R.id.et_forget_pwd_code);
        btnForgetPwdGetCode = (Button) findViewById(R.id.btn_forget_pwd_get_code);
        btnForgetPwdNext = (Button) findViewById(R.id.btn_forget_pwd_next);
        btnForgetPwdGetCode.setOnClickListener(this);
        btnForgetPwdNext.setOnClickListener(this);

        // Toolbar image slot 1 becomes a white phone icon, and tapping it opens a contact sheet.
        ImageView light = getToolbarImageView(1);
        light.setImageResource(R.mipmap.icon_dianhua);
        light.setColorFilter(getResources().getColor(R.color.color_white));
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiSheetView uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                uiSheetView.setTitle(R.string.dialog_contact_us);
                uiSheetView.setMessage(R.string.about_service_num);
                uiSheetView.setNegativeButton("取消",null);
                uiSheetView.setPositiveButton("呼叫",new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in, and the user
                            // still places the call. A failure to start it is caught and printed,
                            // and the sheet is dismissed either way.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uiSheetView.dismiss();
                    }
                });
                uiSheetView.setCancelable(true);
                uiSheetView.show();

            }
        });
    }

    private void doGetSmsCode(final String phone) {
        // Cancels any earlier request, so getSmsCodeWork always holds the newest one.
        if (getSmsCodeWork != null) {
            getSmsCodeWork.cancel();
            getSmsCodeWork = null;
        }
        getSmsCodeWork = new Worker() {
            @Override
            protected void run() {
                try {
                    object = OnlineDataHelper.getPasswordSmsCode(phone);
                } catch (HttpRequestException e) {
                    // An exception becomes a model carrying its error code and message, so
                    // onPostRun only has to branch on isAvailable.
                    object = new SmsCodeModel();
                    object.setErrorCode(e.getErrorCode());
                    object.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // On failure the error is shown, the queued tick is removed and time goes back to
                // 120, and the button is enabled again for another try.
                if (!object.isAvailable()) {
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage(object.getMessage());
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                    btnForgetPwdGetCode.setEnabled(true);
                    btnForgetPwdGetCode.setTextColor(Color.GRAY);
                    btnForgetPwdGetCode.setText("获取验证码");
                    mSafeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    // Send time used by the five-minute validity check on the next click.
                    getSmsTime = SystemClock.uptimeMillis();
                }
            }
        };
        WorkerManager.submit(getSmsCodeWork);

    }

    /**
     * Traced from time 120: tick one shows 119, tick 120 shows 0, and tick 121 sees time <= 0.
     * That tick restores the label and colour, enables the button and resets time to 120. Each
     * tick above zero posts the next one a second later.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DO_LOOP_FOR_SMS:
                if (time <= 0) {
                    btnForgetPwdGetCode.setEnabled(true);
                    btnForgetPwdGetCode.setText(R.string.reg_get_code);
                    btnForgetPwdGetCode.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mSafeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    if (btnForgetPwdGetCode != null) {
                        time -= 1;
                        btnForgetPwdGetCode.setText(getResources().getString(R.string.reg_get_code_wait, String.valueOf(time)));
                    }
                    mSafeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget_pwd_get_code:
                //获取验证码
                phone = etForgetPwdPhone.getText().toString();
                // An invalid number only shows a tip; the button and countdown stay as they were.
                if (!StringUtils.isPhoneNum(phone)) {
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage("请输入正确的手机号码");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                    break;
                }
                if (!TextUtils.isEmpty(phone)) {
                    btnForgetPwdGetCode.setTextColor(Color.GRAY);
                    // The label shows the full 120 at once; the first tick, one second later,
                    // shows 119.
                    btnForgetPwdGetCode.setText(String.valueOf(time) + "秒后可点击");
                    mSafeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
                    btnForgetPwdGetCode.setEnabled(false);
                    // The checked value is passed in, so the request uses it even if the field is
                    // edited later.
                    doGetSmsCode(phone);
                } else {
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage("请输入手机号");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                }
                break;
            case R.id.btn_forget_pwd_next:
                phone = etForgetPwdPhone.getText().toString();
                smsCode = etForgetPwdCode.getText().toString();
                // Each missing field gets its own tip and ends the click there.
                if (TextUtils.isEmpty(phone)) {
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage("请输入手机号");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                    break;
                }
                if (TextUtils.isEmpty(smsCode)) {
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage("请输入验证码");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                    break;
                }
                // Once a code has been sent the server checks it, when the new password is sent.
                if (object != null && object.isAvailable()) {
                    // Five minutes is 300000 ms of uptime since getSmsTime; after that the user
                    // must request a new code.
                    if (SystemClock.uptimeMillis() - getSmsTime > 5 * 60 * 1000) {//验证码超过有效期
                        uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                        uiSheetView.setMessage("请重新获取验证码");
                        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                uiSheetView.dismiss();
                            }
                        });
                        uiSheetView.show();
                        break;
                    }
                    // The phone and typed code travel as the extras "phone" and "smsCode". finish
                    // removes this screen, so going back from the next one does not return here.
                    Intent intent = new Intent(ForgetPasswordActivity.this, FindPasswordActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("smsCode", smsCode);
                    startActivity(intent);
                    finish();
                } else {
                    // Shown when no code request has succeeded yet, including after a failed one.
                    uiSheetView = new UiSheetView(ForgetPasswordActivity.this, 1);
                    uiSheetView.setMessage("验证码输入错误");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSmsTime = 0;
        // Dropping all queued messages ends the countdown together with the screen.
        if (mSafeHandler != null) {
            mSafeHandler.removeCallbacksAndMessages(null);
            mSafeHandler = null;
        }
        // The pending SMS request is cancelled and released.
        if (getSmsCodeWork != null) {
            getSmsCodeWork.cancel();
            getSmsCodeWork = null;
        }
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }
}
