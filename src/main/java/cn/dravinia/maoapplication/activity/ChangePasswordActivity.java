/*
 * Lets the user change either the payment password or the login password, chosen by the integer
 * "type" extra that onViewCreat reads (0 is payment, 1 is login). onCreate calls the base class
 * first, then init binds the three password fields, their show/hide icons and the submit button,
 * all routed to the shared onClick. Submitting runs the checks in a fixed order, shows a progress
 * sheet and calls doChange, which runs the request on a Worker and reports back on the UI thread.
 * The uiSheetView and worker fields are shared: each new sheet replaces the last one, and
 * dismissing the progress sheet or destroying the screen cancels the worker.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 修改密码界面
 */

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only 0 and 1 select a request in doChange; a missing extra leaves -1, which the title below
     * names as a login password.
     */
    private int type = -1; // 0支付密码，1登录密码

    private EditText etCgpwdOldPwd;
    private ImageView ivCgpwdShowHind0;
    private EditText etCgpwdNewPwd;
    private ImageView ivCgpwdShowHind1;
    private EditText etCgpwdConfirmPwd;
    private ImageView ivCgpwdShowHind2;
    private Button btnCgpwdSubmit;

    private UiSheetView uiSheetView;
    private Worker worker;

    @Override
    public View onViewCreat() {
        // Returns the inflated content view; the title is built from type, so type is read before
        // setTitle.
        View view = View.inflate(this, R.layout.activity_change_password, null);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", -1);

        setTitle("修改" + (type == 0 ? "支付" : "登录") + "密码");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init looks views up with findViewById, so it runs after super.onCreate.
        init();
    }

    private void init() {
        etCgpwdOldPwd = (EditText) findViewById(R.id.et_cgpwd_old_pwd);
        ivCgpwdShowHind0 = (ImageView) findViewById(R.id.iv_cgpwd_show_hind0);
        etCgpwdNewPwd = (EditText) findViewById(R.id.et_cgpwd_new_pwd);
        ivCgpwdShowHind1 = (ImageView) findViewById(R.id.iv_cgpwd_show_hind1);
        etCgpwdConfirmPwd = (EditText) findViewById(R.id.et_cgpwd_confirm_pwd);
        ivCgpwdShowHind2 = (ImageView) findViewById(R.id.iv_cgpwd_show_hind2);
        btnCgpwdSubmit = (Button) findViewById(R.id.btn_cgpwd_submit);

        //密码显示监听/隐藏
        ivCgpwdShowHind0.setOnClickListener(this);
        ivCgpwdShowHind1.setOnClickListener(this);
        ivCgpwdShowHind2.setOnClickListener(this);
        //确定按钮
        btnCgpwdSubmit.setOnClickListener(this);
        //新密码失去焦点监听
        etCgpwdNewPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Early warning when focus leaves the new-password field; submit repeats the same
                // comparison, so this only saves the user a wasted tap.
                if (!hasFocus) {
                    String oriPw = etCgpwdOldPwd.getText().toString();
                    String newPwone = etCgpwdNewPwd.getText().toString();
                    // Returns quietly while either field is blank, so tabbing past an empty field
                    // raises no sheet.
                    if (oriPw == null || oriPw.isEmpty() || oriPw.length() <= 0 || newPwone == null || newPwone.isEmpty() || newPwone.length() <= 0) {
                        return;
                    }
                    if (newPwone.equals(oriPw)) {
                        showSheetView("新密码与旧密码相同，请重新输入");
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh one-button sheet on each call and stores it in uiSheetView, replacing any
     * earlier reference; the button dismisses whatever sheet the field holds at the moment it is
     * tapped.
     */
    public void showSheetView(String msg) {
        uiSheetView = new UiSheetView(this, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.setCancelable(true);
        uiSheetView.show();
    }

    /**
     * One visibility flag per field; false means masked, so the first tap on an icon reveals its
     * text.
     */
    private boolean isOldShow = false;
    private boolean isNewShow = false;
    private boolean isConfirmShow = false;

    @Override
    public void onClick(View v) {
        String oriPw;
        String newPwone;
        String newPwtwo;
        switch (v.getId()) {
            case R.id.iv_cgpwd_show_hind0:
                // A tap flips the field between masked and visible input types and tints the icon
                // to match; e.g. on the first tap isOldShow is false, so the text becomes visible,
                // the icon takes colorPrimary and the flag turns true.
                if (isOldShow) {
                    ivCgpwdShowHind0.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etCgpwdOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    etCgpwdOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ivCgpwdShowHind0.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                // The cursor is placed after the last character once the input type has changed.
                etCgpwdOldPwd.setSelection(etCgpwdOldPwd.getText().length());
                isOldShow = !isOldShow;
                break;
            case R.id.iv_cgpwd_show_hind1:
                if (isNewShow) {
                    ivCgpwdShowHind1.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etCgpwdNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    etCgpwdNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ivCgpwdShowHind1.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                etCgpwdNewPwd.setSelection(etCgpwdNewPwd.getText().length());
                isNewShow = !isNewShow;
                break;
            case R.id.iv_cgpwd_show_hind2:
                if (isConfirmShow) {
                    ivCgpwdShowHind2.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etCgpwdConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    etCgpwdConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ivCgpwdShowHind2.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                etCgpwdConfirmPwd.setSelection(etCgpwdConfirmPwd.getText().length());
                isConfirmShow = !isConfirmShow;
                break;
            case R.id.btn_cgpwd_submit:
                // The checks stop at the first failure, showing its message: old, new and
                // confirmation must each be non-empty, new must equal confirmation, new must
                // differ from old, and for login only new must be at least 6 characters.
                oriPw = etCgpwdOldPwd.getText().toString();
                newPwone = etCgpwdNewPwd.getText().toString();
                newPwtwo = etCgpwdConfirmPwd.getText().toString();

                //判断是否输入旧密码
                if (TextUtils.isEmpty(oriPw)) {
                    showSheetView("请输入旧密码");
                    break;
                }
                //判断是否输入新密码
                if (TextUtils.isEmpty(newPwone)) {
                    showSheetView("请输入新密码");
                    break;
                }
                //判断是否输入新密码验证
                if (TextUtils.isEmpty(newPwtwo)) {
                    showSheetView("请再次输入新密码");
                    break;
                }
                //判断新密码是否一致
                if (!newPwone.equals(newPwtwo)) {
                    showSheetView("新密码输入不一致");
                    break;
                }
                //判断新密码与旧密码是否一样
                if (newPwone.equals(oriPw) || newPwtwo.equals(oriPw)) {
                    showSheetView("新密码与旧密码相同，请重新输入");
                    break;
                }
                //登录密码字符限制
                if (type == 1) {
                    if (newPwone.length() < 6) {
                        showSheetView("为保障您的账户安全，密码至少6位");
                        break;
                    }
                }
                //隐藏键盘
                UiUtils.hideInputMethod(this);
                //加载框
                uiSheetView = new UiProgressSheetView(this, 1);
                uiSheetView.setMessage("正在修改密码...");
                uiSheetView.show();
                //取消网络开启的worker
                uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (worker != null) {
                            worker.cancel();
                            worker = null;
                        }
                    }
                });
                // Only the old and new passwords are sent; the confirmation has already been
                // matched against the new one.
                doChange(oriPw, newPwone);
                break;
        }
    }

    /**
     * 修改密码
     *
     * @param oriPw
     * @param newPwone
     */
    private void doChange(final String oriPw, final String newPwone) {
        // Cancels any earlier request before the new worker replaces it in the field.
        stopLoad();

        worker = new Worker() {
            BaseModel result = null; // 修改密码

            @Override
            protected void run() {
                // An HttpRequestException is turned into a BaseModel that carries its message and
                // error code, so onPostRun handles server and network failures the same way.
                try {
                    if (type == 0) { // 支付
                        result = OnlineDataHelper.getChangePayPassword(oriPw, newPwone, false);
                    } else if (type == 1) { // 登录
                        result = OnlineDataHelper.getChangePassword(oriPw, newPwone);
                    }
                } catch (HttpRequestException e) {
                    result = new BaseModel();
                    result.setMessage(e.getMessage());
                    result.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // The sheet and the activity are touched only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uiSheetView != null) {
                            // This dismiss also fires the listener set in onClick, which cancels
                            // and clears worker.
                            uiSheetView.dismiss();
                        }
                        if (result.isAvailable()) { // 修改成功
                            // 100 is the result code the caller receives on success. It is
                            // set before finish() so the caller sees it.
                            ChangePasswordActivity.this.setResult(100);
                            finish();
                        } else {
                            // On failure the message, from the server or from the exception, is
                            // shown and the screen stays open for another attempt.
                            ChangePasswordActivity.this.showSheetView(result.getMessage());
                        }
                    }
                });
            }
        };
        WorkerManager.submit(worker);
    }

    /**
     * 结束加载
     */
    private void stopLoad() {
        // Called at the start of doChange; nulling the field lets later checks see that no worker
        // is pending.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending request and dismisses any sheet still showing, nulling both fields
        // so nothing refers to the closing screen.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        if (uiSheetView != null) {
            uiSheetView.dismiss();
            uiSheetView = null;
        }
    }
}
