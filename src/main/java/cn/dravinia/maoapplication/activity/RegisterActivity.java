/*
 * Runs the sign-up screen, which takes a phone number, password, SMS code and optional referrer.
 * Getting an SMS code and registering both work the same way: validate the input, then ask for
 * READ_PHONE_STATE through PermissionGen on API 23+ (request code 100 for the SMS code, 200 for
 * registration) or call straight through on older versions, read the device id, and submit a
 * Worker to WorkerManager. The phone, password, code and imei fields are filled on the UI thread
 * before the worker is submitted and read inside run(). Asking for a code also starts a 120-second
 * button countdown, driven by SafeHandler messages that land in handleMessage. A successful
 * registration logs in, stores the user in LoginHelper and finishes the activity; onDestroy stops
 * the countdown and cancels both workers.
 */
package cn.dravinia.maoapplication.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.activity.LocalActivity;
import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

/**
 * 注册页面
 */
public class RegisterActivity extends LocalActivity implements View.OnClickListener, SafeHandler.IHandlerHost {

    /**
     * Tag for the Log.wtf calls made when there is no network.
     */
    private final String TAG = "RegisterActivity";
    private EditText etRegPhone;// 手机号
    private EditText etRegPwd; // 密码
    private EditText etRegCode; // 验证码
    private ImageView ivRegShowHind;// 显示密码按钮
    private Button btnRegGetCode;// 获取验证码
    private TextView tvRegProtocol; //协议

    private Button btnRegToreg;//注册按钮
    private EditText etRegRecommend;  //推荐人
    /**
     * True while the password is shown as plain text; it flips after each tap on the eye icon.
     */
    private boolean isShowPassword = false;
    /**
     * The most recent tip or progress sheet. Each failed check or result replaces it, so a click
     * listener that dismisses uiSheetView acts on whatever sheet the field holds at click time.
     */
    private UiSheetView uiSheetView;
    // The "正在注册..." progress sheet, kept apart from the tips that may replace uiSheetView.
    private UiSheetView registerSheet;

    /**
     * Supplies the page content view and sets the toolbar title.
     */
    @Override
    public View onCreatView() {

        View view = View.inflate(this, R.layout.activity_register, null);
        setTitle("注册");

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run here so mSafeHandler exists before any click can post countdown messages.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // This activity is the handler's IHandlerHost, so DO_LOOP_FOR_SMS messages are delivered
        // to handleMessage below.
        mSafeHandler = new SafeHandler(this);

        etRegPhone = (EditText) findViewById(R.id.et_reg_phone);
        etRegPwd = (EditText) findViewById(R.id.et_reg_pwd);
        ivRegShowHind = (ImageView) findViewById(R.id.iv_reg_show_hind);
        etRegCode = (EditText) findViewById(R.id.et_reg_code);
        etRegRecommend = (EditText) findViewById(R.id.et_reg_recommend);
        btnRegGetCode = (Button) findViewById(R.id.btn_reg_get_code);
        tvRegProtocol = (TextView) findViewById(R.id.tv_reg_protocol);
        btnRegToreg = (Button) findViewById(R.id.btn_reg_toreg);

        //设置颜色
        SpannableString text = new SpannableString(getResources().getString(R.string.reg_agree));
        // The substrings listed in tk are passed to StringUtils.getColorText with colorPrimary and
        // the spannable before the spannable is set on the protocol text view.
        String[] tk = {"《猫小贷注册协议》"};
        StringUtils.getColorText(text, tk, R.color.colorPrimary);
        tvRegProtocol.setText(text);


        //设置监听
        ivRegShowHind.setOnClickListener(this);

        btnRegGetCode.setOnClickListener(this);
        tvRegProtocol.setOnClickListener(this);
        btnRegToreg.setOnClickListener(this);
        // Toolbar image 1 becomes a white phone icon. Tapping it opens a confirm sheet, and
        // confirming opens the dialer with the number filled in. ACTION_DIAL does not place the
        // call itself.
        ImageView tel = getToolbarImageView(1);
        tel.setImageResource(R.mipmap.icon_dianhua);
        tel.setColorFilter(getResources().getColor(R.color.color_white));
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UiSheetView uiSheetView = new UiSheetView(RegisterActivity.this, 1);
                uiSheetView.setTitle(R.string.dialog_contact_us);//设置标题
                uiSheetView.setMessage(R.string.about_service_num);//设置提示信息
                uiSheetView.setNegativeButton("取消", null);//设置取消按钮
                uiSheetView.setPositiveButton("呼叫", new View.OnClickListener() {// 设置确定按钮
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                            // Failures to start the dialer, such as no app handling ACTION_DIAL,
                            // are only printed; the sheet is dismissed either way.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uiSheetView.dismiss();
                    }
                });
                uiSheetView.setCancelable(true);//设置是否可以取消
                uiSheetView.show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_reg_show_hind://显示密码
                // While the password is visible, a tap switches it back to masked input with a
                // grey icon. Otherwise it shows plain text and tints the icon with the primary
                // color.
                if (isShowPassword) {
                    ivRegShowHind.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etRegPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    etRegPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivRegShowHind.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // typed text.
                etRegPwd.setSelection(etRegPwd.getText().length());
                isShowPassword = !isShowPassword;
                break;
            case R.id.btn_reg_get_code://获取验证码

                getSmsCode();

                break;
            case R.id.tv_reg_protocol:
                // Opens the agreement page in BrowserActivity, passing the back-button label and
                // the URL as extras.
                Intent intent = new Intent(RegisterActivity.this, BrowserActivity.class);
                intent.putExtra("back_name", "猫小贷");
                intent.putExtra("url", WebConfig.SERVICE_PROTOCOL_URL);
                startActivity(intent);
                break;
            case R.id.btn_reg_toreg://注册

                doReg();

                break;
            default:
                break;
        }
    }

    /**
     * 注册
     */
    private String phone;
    private String password;
    private String code;
    private String recommend;

    /**
     * The checks run in order, and the first one that fails shows a one-button tip and stops:
     * empty phone, empty password, password shorter than 6 characters, no network. For example,
     * the password "12345" fails the length check. The phone format is not checked on this path.
     */
    private void doReg() {

        phone = etRegPhone.getText().toString();
        password = etRegPwd.getText().toString();
        code = etRegCode.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("手机号码不能为空");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else if (TextUtils.isEmpty(password)) {
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("密码不能为空");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else if (password.length() < 6) {
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("为保障您的账户安全，密码至少6位");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else if (!NetworkHelper.isNetworkAvailable(this)) {
            Log.wtf(TAG, "当前没有网络连接");
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("网络错误，请检查网络");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else {
            // The keyboard is hidden and a progress sheet is shown. It is kept in registerSheet so
            // later tips that overwrite uiSheetView do not lose the handle needed to close it.
            UiUtils.hideInputMethod(this);
            uiSheetView = new UiProgressSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("正在注册...");
            uiSheetView.show();
            registerSheet = uiSheetView;
            // Dismissing the progress sheet cancels the in-flight registration worker, if one was
            // started, and drops its reference.
            uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (registerWork != null) {
                        registerWork.cancel();
                    }
                    registerWork = null;
                }
            });
            // On API 23+, PermissionGen calls doGetRegisterRequest (@PermissionSuccess 200) when
            // the permission is granted and doFail when it is denied. Older versions grant it at
            // install time, so the request runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionGen.needPermission(RegisterActivity.this, 200,
                        new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                        });
            } else {
                doGetRegisterRequest();
            }

        }
    }

    /**
     * 获取验证码
     */
    private String imei;
    /**
     * The Message.what value for one countdown tick.
     */
    private static final int DO_LOOP_FOR_SMS = 0;

    /**
     * Seconds left on the SMS button. It is reset to 120 when the countdown ends or the code
     * request fails.
     */
    private int time = 120; // 倒计时时间
    /**
     * Set to SystemClock.uptimeMillis() when the server accepts the code request, and zeroed in
     * onDestroy.
     */
    private long receiceSmsTime = 0;// 验证码发送成功的时间
    /**
     * The pending SMS-code request. A newer request cancels and replaces it, and onDestroy cancels
     * it.
     */
    private Worker getSmsCodeWork;

    /**
     * Unlike doReg, this path also checks the number with StringUtils.isPhoneNum before checking
     * the network.
     */
    private void getSmsCode() {
        phone = etRegPhone.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("手机号码不能为空");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else if (!StringUtils.isPhoneNum(phone)) {
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("请输入正确的手机号码");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else if (!NetworkHelper.isNetworkAvailable(this)) {
            Log.wtf(TAG, "当前没有网络连接");
            uiSheetView = new UiSheetView(RegisterActivity.this, 1);
            uiSheetView.setMessage("网络错误，请检查网络");
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        } else {

            // A grant calls doGetSmsCode (@PermissionSuccess 100); a denial calls doFailSomething.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionGen.needPermission(RegisterActivity.this, 100,
                        new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                        });
            } else {
                doGetSmsCode();
            }

        }
    }

    /**
     * Written in the worker's run() and read in onPostRun.
     */
    private SmsCodeModel smsCodeModel = null;

    /**
     * 执行获取验证码请求
     */
    @PermissionSuccess(requestCode = 100)
    private void doGetSmsCode() {
        // Cancels any earlier request so that only the latest result controls the button.
        if (getSmsCodeWork != null) {
            getSmsCodeWork.cancel();
            getSmsCodeWork = null;
        }
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs READ_PHONE_STATE, which is why both request paths are gated on that
        // permission.
        imei = TelephonyMgr.getDeviceId();

        System.out.println("imei:" + imei);

        phone = etRegPhone.getText().toString();
        // The countdown starts before the server answers. The button turns grey, shows 120 and is
        // disabled, and the first tick is posted one second later, which changes the label to 119.
        btnRegGetCode.setTextColor(Color.GRAY);
        btnRegGetCode.setText(getResources().getString(R.string.reg_get_code_wait, String.valueOf(time)));
        mSafeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
        btnRegGetCode.setEnabled(false);

        getSmsCodeWork = new Worker() {
            @Override
            protected void run() {

                try {
                    smsCodeModel = OnlineDataHelper.getRegSmsCode(phone, imei);
                } catch (HttpRequestException e) {
                    // A failed request is turned into a model that carries the exception's message
                    // and code, so onPostRun handles network and server errors the same way
                    // through isAvailable.
                    smsCodeModel = new SmsCodeModel();
                    smsCodeModel.setMessage(e.getMessage());
                    smsCodeModel.setErrorCode(e.getErrorCode());
                }

            }

            @Override
            protected void onPostRun() {
                super.onPostRun();

                // On failure the server message is shown, the button is restored, pending ticks
                // are removed, and time is reset so the next tap counts down from 120 again.
                if (!smsCodeModel.isAvailable()) {
                    uiSheetView = new UiSheetView(RegisterActivity.this, 1);
                    uiSheetView.setMessage(smsCodeModel.getMessage());
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                    btnRegGetCode.setEnabled(true);
                    btnRegGetCode.setTextColor(getResources().getColor(R.color.colorPrimary));
                    btnRegGetCode.setText(R.string.reg_get_code);
                    mSafeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    receiceSmsTime = SystemClock.uptimeMillis();
                }
            }
        };
        WorkerManager.submit(getSmsCodeWork);

    }

    /**
     * Becomes null in onDestroy after its pending messages are removed.
     */
    private SafeHandler mSafeHandler;
    /**
     * The pending registration. It is cleared when the progress sheet is dismissed, when a new
     * registration starts, or in onDestroy.
     */
    private Worker registerWork;

    /**
     * 提交注册请求
     */
    @PermissionSuccess(requestCode = 200)
    private void doGetRegisterRequest() {
        // Cancels any earlier registration still running.
        if (registerWork != null) {
            registerWork.cancel();
            registerWork = null;
        }
        // The inputs are read again because on API 23+ this runs only after the permission prompt.
        // The referrer field is read only here.
        phone = etRegPhone.getText().toString();
        password = etRegPwd.getText().toString();
        code = etRegCode.getText().toString();
        recommend = etRegRecommend.getText().toString();

        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        imei = TelephonyMgr.getDeviceId();

        System.out.println("imei:" + imei);

        registerWork = new Worker() {

            // model starts as an empty BaseModel so the catch block has an object to fill with the
            // error. user stays null unless registration succeeds, which lets onPostRun tell a
            // failed registration apart from a failed login.
            BaseModel model = new BaseModel();
            User user = null;

            @Override
            protected void run() {

                try {
                    //调用注册接口
                    model = OnlineDataHelper.getUserRegister(phone, password, code, imei, recommend);
                } catch (HttpRequestException e) {
                    model.setErrorCode(e.getErrorCode());
                    model.setMessage(e.getMessage());
                }
                Log.e("得到注册结果", model.getErrorCode() + "---" + model.getMessage());
                //判断是否注册成功
                if (model.isAvailable()) {
                    //成功后调用登录接口
                    try {
                        // Registration and login run back to back on the same worker with the same
                        // phone and password. A failed login becomes a User that carries the error
                        // code and message.
                        user = OnlineDataHelper.getUserAccount(phone, password);
                    } catch (HttpRequestException e) {
                        user = new User();
                        user.setErrorCode(e.getErrorCode());
                        user.setMessage(e.getMessage());
                    }

                }

            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // Closing the progress sheet also triggers its dismiss listener, which cancels and
                // clears registerWork.
                if (registerSheet != null) {
                    registerSheet.dismiss();
                }
                // The already-registered code is checked first, then a successful login, which
                // stores the user and closes the screen. Any other case shows model's message,
                // including a successful registration followed by a failed login.
                if (model.getErrorCode() == CodeEnum.CODE_1001.getCode()) { //已注册
                    Log.e("得到注册结果", "该用户已注册，请直接登录");
                    uiSheetView = new UiSheetView(RegisterActivity.this, 1);
                    uiSheetView.setMessage("该用户已注册，请直接登录");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                } else if (user != null && user.isAvailable()) {
                    Log.e("得到登录结果", "登录成功");

                    LoginHelper.getInstance().setCurrentUser(user);

                    RegisterActivity.this.finish();

                } else {
                    Log.e("得到结果", model.getMessage());
                    uiSheetView = new UiSheetView(RegisterActivity.this, 1);
                    uiSheetView.setMessage(model.getMessage());
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                }
            }
        };
        WorkerManager.submit(registerWork);

    }

    /**
     * Each tick lowers time by one, updates the label and posts the next tick a second later.
     * Starting from 120, the 120th tick shows 0 and the 121st restores the button, so it is
     * re-enabled about 121 seconds after the tap.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DO_LOOP_FOR_SMS:  //验证码倒计时
                if (time <= 0) {
                    btnRegGetCode.setEnabled(true);
                    btnRegGetCode.setTextColor(getResources().getColor(R.color.colorPrimary));
                    btnRegGetCode.setText(R.string.reg_get_code);
                    mSafeHandler.removeMessages(DO_LOOP_FOR_SMS);
                    time = 120;
                } else {
                    // The null check guards only the label update; the next tick is posted either
                    // way.
                    if (this.btnRegGetCode != null) {
                        time--;
                        btnRegGetCode.setText(getResources().getString(R.string.reg_get_code_wait, String.valueOf(time)));
                    }
                    mSafeHandler.sendEmptyMessageDelayed(DO_LOOP_FOR_SMS, 1000);
                }
                break;
        }
    }

    /**
     * Removing every pending message stops the countdown from touching views after destroy, and
     * both workers are cancelled so their onPostRun work is abandoned.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        receiceSmsTime = 0;
        if (mSafeHandler != null) {
            mSafeHandler.removeCallbacksAndMessages(null);
            mSafeHandler = null;
        }

        if (getSmsCodeWork != null) {
            getSmsCodeWork.cancel();
            getSmsCodeWork = null;
        }

        if (registerWork != null) {
            registerWork.cancel();
            registerWork = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //交给PermissionGen处理权限结果
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Runs when READ_PHONE_STATE is denied for the SMS code (code 100). doGetSmsCode never ran, so
     * the countdown was not started and the button is still enabled.
     */
    @PermissionFail(requestCode = 100)
    public void doFailSomething() {

        uiSheetView = new UiSheetView(RegisterActivity.this, 1);
        uiSheetView.setMessage("参数错误");
        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();

    }

    /**
     * Runs when READ_PHONE_STATE is denied for registration (code 200). The "正在注册..." progress
     * sheet shown by doReg is closed and this dialog takes its place.
     */
    @PermissionFail(requestCode = 200)
    public void doFail() {
        if (registerSheet != null) {
            registerSheet.dismiss();
        }

        uiSheetView = new UiSheetView(RegisterActivity.this, 1);
        uiSheetView.setMessage("参数错误");
        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();

    }
}
