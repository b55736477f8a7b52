/*
 * Sets a new password for the phone number and SMS code passed in as the "phone" and "smsCode"
 * extras, after the user types it twice. onViewCreat reads the extras, and init wires both
 * show/hide icons and the submit button to onClick. Submit needs both fields filled, at least 6
 * characters and a match, then doHttpCheck runs OnlineDataHelper.getFindPassword on a Worker. When
 * the error code equals CodeEnum.CODE_0 it shows a success sheet whose dismissal finishes the
 * screen, and logs the user out if logged in; otherwise it shows the returned message.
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
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;

import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * * 忘记密码界面*
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText etFindPwdNew;
    private ImageView ivFindPwdShowHind;
    private EditText etFindPwdConfirm;
    private ImageView ivFindPwdShowHind2;
    private Button btnFindPwdSubmit;

    /**
     * Each new sheet, for a check failure or a request result, replaces the previous reference
     * here.
     */
    private UiSheetView uiSheetView;//显示错误或成功的消息

    /**
     * phone and smsCode come unchanged from the launching intent; the two password strings are
     * refreshed from the inputs on each submit.
     */
    private String phone;
    private String smsCode;
    private String newPasswordStr;
    private String subNewPasswordStr;

    private Worker checkWorker;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_find_password, null);
        setTitle("修改密码");

        //获取intent里面传过来的手机号和验证码
        Intent intent = getIntent();
        // Read before the view is returned, so they are set before any submit can reach
        // doHttpCheck.
        phone = intent.getStringExtra("phone");
        smsCode = intent.getStringExtra("smsCode");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        etFindPwdNew = (EditText) findViewById(R.id.et_find_pwd_new);
        ivFindPwdShowHind = (ImageView) findViewById(R.id.iv_find_pwd_show_hind);
        etFindPwdConfirm = (EditText) findViewById(R.id.et_find_pwd_confirm);
        ivFindPwdShowHind2 = (ImageView) findViewById(R.id.iv_find_pwd_show_hind2);
        btnFindPwdSubmit = (Button) findViewById(R.id.btn_find_pwd_submit);

        // 密码显示监听/隐藏
        ivFindPwdShowHind.setOnClickListener(this);
        ivFindPwdShowHind2.setOnClickListener(this);
        //确定按钮
        btnFindPwdSubmit.setOnClickListener(this);
    }

    /**
     * 确认
     *
     * @param phone
     * @param smsCode
     * @param newPasswordStr
     */
    private void doHttpCheck(final String phone, final String smsCode, final String newPasswordStr) {
        // A second submit cancels the pending request before starting a new one.
        if (checkWorker != null) {
            checkWorker.cancel();
            checkWorker = null;
        }

        checkWorker = new Worker() {

            BaseModel result = null; // 验证接口

            @Override
            protected void run() {
                try {
                    result = OnlineDataHelper.getFindPassword(phone, smsCode, newPasswordStr);
                } catch (HttpRequestException e) {
                    result = new BaseModel();
                    result.setErrorCode(e.getErrorCode());
                    result.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();

                // Success is judged only by the error code matching CodeEnum.CODE_0; any other
                // code takes the failure branch and shows result's message.
                if (result.getErrorCode() == CodeEnum.CODE_0.getCode()) {
                    uiSheetView = new UiSheetView(FindPasswordActivity.this, 1);
                    uiSheetView.setMessage("密码修改成功,请重新登录");
                    // A null listener is passed for the confirm button: it closes the sheet, and
                    // the screen closes with it.
                    uiSheetView.setPositiveButton("确定", null);
                    // finish is tied to the dismissal, so the screen ends whichever way the
                    // success sheet closes.
                    uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    });
                    uiSheetView.show();

                    // The logout runs right after the sheet is shown, not when it is dismissed, so
                    // a logged-in user is signed out even while the sheet is still open.
                    if (LoginHelper.getInstance().isLogin()) {//重新登录
                        LoginHelper.getInstance().doLoginOut();

                    }

                } else {
                    // No dismiss listener on this branch, so the screen stays open for another
                    // try.
                    uiSheetView = new UiSheetView(FindPasswordActivity.this, 1);
                    uiSheetView.setMessage(result.getMessage());
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                }
            }
        };
        WorkerManager.submit(checkWorker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending request so its onPostRun does not build a sheet for a destroyed
        // screen.
        if (checkWorker != null) {
            checkWorker.cancel();
            checkWorker = null;
        }
    }

    /**
     * One visibility flag per field; false means masked, so the first tap reveals the text and
     * tints the icon with colorPrimary.
     */
    private boolean isShowingPassword1 = false;
    private boolean isShowingPassword2 = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_find_pwd_show_hind:
                if (isShowingPassword1) {
                    ivFindPwdShowHind.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etFindPwdNew.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    etFindPwdNew.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ivFindPwdShowHind.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
                // The cursor is placed after the last character once the input type has changed.
                etFindPwdNew.setSelection(etFindPwdNew.getText().length());
                isShowingPassword1 = !isShowingPassword1;
                break;
            case R.id.iv_find_pwd_show_hind2:
                if (isShowingPassword2) {
                    ivFindPwdShowHind2.setColorFilter(getResources().getColor(R.color.color_pwd_hind));
                    etFindPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    ivFindPwdShowHind2.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    etFindPwdConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                etFindPwdConfirm.setSelection(etFindPwdConfirm.getText().length());
                isShowingPassword2 = !isShowingPassword2;
                break;

            case R.id.btn_find_pwd_submit:
                newPasswordStr = etFindPwdNew.getText().toString();
                subNewPasswordStr = etFindPwdConfirm.getText().toString();
                // Either field empty is checked first, then length, then equality; e.g. "abc12"
                // typed twice fails on length before the match is compared.
                if (TextUtils.isEmpty(newPasswordStr) || TextUtils.isEmpty(subNewPasswordStr)) {
                    uiSheetView = new UiSheetView(this, 1);
                    uiSheetView.setMessage("请输入密码");
                    uiSheetView.setPositiveButton("确定", null);
                    uiSheetView.show();
                } else {//判断密码是否满足要求
                    // Only the first field is measured; the equality check that follows gives the
                    // confirmation the same length.
                    if (newPasswordStr.length() < 6) {
                        uiSheetView = new UiSheetView(this, 1);
                        uiSheetView.setMessage("为保障您的账户安全，密码至少6位");
                        uiSheetView.setPositiveButton("确定", null);
                        uiSheetView.show();
                    } else if (!newPasswordStr.equals(subNewPasswordStr)) {
                        uiSheetView = new UiSheetView(this, 1);
                        uiSheetView.setMessage("两次密码不一致");
                        uiSheetView.setPositiveButton("确定", null);
                        uiSheetView.show();
                    } else {
                        //发送重置密码修改的请求
                        doHttpCheck(phone, smsCode, newPasswordStr);
                    }
                }
                break;
        }
    }
}
