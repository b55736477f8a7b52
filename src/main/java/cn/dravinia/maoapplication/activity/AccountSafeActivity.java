/*
 * Shows the logged-in user's security status and sends each row tap to the screen that suits that
 * status. The screen listens to LoginHelper from onCreate until onDestroy, so each user change
 * goes through notifyUserChange. That includes the cached user shown in onResume, the fresh copy
 * from updateUserInfo and the null after logout; notifyUserChange either fills the three status
 * texts or closes the screen. onClick fetches the current user again instead of trusting what is
 * on screen, and every screen it starts gets a "back_name" extra with this screen's title.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

/**
 * 账户安全：实名认证、登录密码、支付密码、银行卡和退出登录
 */
public class AccountSafeActivity extends BaseActivity implements View.OnClickListener, LoginHelper.OnUserChangeListener {

    private TextView tvSafeRealname;
    private TextView tvSafePayPwd;
    private TextView tvSafeBankCard;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_account_safe, null);
        setTitle("账户安全");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvSafeRealname = (TextView) findViewById(R.id.tv_safe_realname);
        tvSafePayPwd = (TextView) findViewById(R.id.tv_safe_pay_pwd);
        tvSafeBankCard = (TextView) findViewById(R.id.tv_safe_bank_card);
        findViewById(R.id.ll_safe_realname).setOnClickListener(this);
        findViewById(R.id.ll_safe_login_pwd).setOnClickListener(this);
        findViewById(R.id.ll_safe_pay_pwd).setOnClickListener(this);
        findViewById(R.id.ll_safe_bank_card).setOnClickListener(this);
        findViewById(R.id.btn_safe_logout).setOnClickListener(this);
        // Paired with unregisterListener in onDestroy.
        LoginHelper.getInstance().registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached user at once, then the server's copy when updateUserInfo delivers it.
        notifyUserChange(LoginHelper.getInstance().getCurrentUser());
        LoginHelper.getInstance().updateUserInfo();
    }

    @Override
    public void notifyUserChange(User user) {
        // Without a logged-in user there is nothing to show: the screen closes.
        if (user == null) {
            finish();
            return;
        }
        // Only mStatusRealName == 1 counts as verified; any other value, such as 0 or 2, shows
        // "未认证".
        tvSafeRealname.setText(isRealName(user) ? StringUtils.getUserName(user.mRealName) : "未认证");
        // Both flags must agree for the row to show "修改": for example, isHasPayPassword() true
        // with mStatusPassword 0 shows "未设置", and a tap then opens SetPayPasswordActivity.
        tvSafePayPwd.setText(hasPayPassword(user) ? "修改" : "未设置");
        // The row is chosen by mBankNum, where null or "" means unbound, but it displays
        // mBankName.
        tvSafeBankCard.setText(TextUtils.isEmpty(user.mBankNum) ? "未绑定" : user.mBankName);
    }

    private boolean isRealName(User user) {
        return user.mStatusRealName == 1;
    }

    private boolean hasPayPassword(User user) {
        return user.isHasPayPassword() && user.mStatusPassword == 1;
    }

    @Override
    public void onClick(View v) {
        User user = LoginHelper.getInstance().getCurrentUser();
        // The user may have been cleared since the screen last drew, so the tap closes the screen
        // instead of routing.
        if (user == null) {
            finish();
            return;
        }
        // Stays null for a verified real-name row and for logout, so no screen is started in those
        // cases.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_safe_realname:
                // Once verified the row only shows the name.
                if (!isRealName(user)) {
                    intent = new Intent(this, RealNameActivity.class);
                }
                break;
            case R.id.ll_safe_login_pwd:
                // The "type" extra selects what ChangePasswordActivity changes: 1 here for the
                // login password, 0 below for the pay password.
                intent = new Intent(this, ChangePasswordActivity.class).putExtra("type", 1);
                break;
            case R.id.ll_safe_pay_pwd:
                if (hasPayPassword(user)) {
                    intent = new Intent(this, ChangePasswordActivity.class).putExtra("type", 0);
                } else {
                    intent = new Intent(this, SetPayPasswordActivity.class);
                }
                break;
            case R.id.ll_safe_bank_card:
                if (TextUtils.isEmpty(user.mBankNum)) {
                    intent = new Intent(this, BindBankCardTipActivity.class);
                } else {
                    intent = new Intent(this, MyBankCardActivity.class);
                }
                break;
            case R.id.btn_safe_logout:
                // Clears the user and the saved login; the listener then closes the screen.
                LoginHelper.getInstance().doLoginOut();
                break;
        }
        if (intent != null) {
            intent.putExtra("back_name", "账户安全");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginHelper.getInstance().unregisterListener(this);
    }
}
