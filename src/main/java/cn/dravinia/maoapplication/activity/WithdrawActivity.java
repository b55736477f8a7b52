/*
 * Lets the logged-in user withdraw money to the bound bank card. It shows the card and the
 * available balance, echoes the typed amount as the deduction, checks the amount against a
 * configurable minimum, then submits the withdrawal through a Worker. The User read in onCreate is
 * shared by init, both workers and the success path, which lowers its cached balance. A successful
 * withdrawal submits a second Worker that calls getSmsCode, sets result 100 and finishes; errors
 * and validation problems go through one reused UiSheetView via showTip.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

public class WithdrawActivity extends BaseActivity {
    //银行卡名称
    private TextView tvWdBankName;
    //银行卡
    private TextView tvWdBankNum;
    //额度
    private EditText etWdMoney;
    //支付密码
    private EditText etWdPayPass;
    //扣除
    private TextView tvWdSubMoney;
    //剩余
    private TextView tvWdLastMoney;
    //提交
    private TextView btnWdDo;
    //提示
    private TextView tvWdInfo;
    /**
     * Holds the pending withdrawal so that stopWork can cancel it; smsWorker holds the follow-up
     * getSmsCode request, and stopWork does not touch it.
     */
    private Worker worker;
    private Worker smsWorker;
    private User user;
    private UiSheetView uiSheetView;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_withdraw, null);
        setTitle("提现");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before init because init reads it to fill the bank and balance labels.
        user = LoginHelper.getInstance().getCurrentUser();
        init();
    }

    private void init() {
        //银行卡姓名
        tvWdBankName = (TextView) findViewById(R.id.tv_wd_bank_name);
        //银行卡号
        tvWdBankNum = (TextView) findViewById(R.id.tv_wd_bank_num);
        //额度
        etWdMoney = (EditText) findViewById(R.id.et_wd_money);
        //密码
        etWdPayPass = (EditText) findViewById(R.id.et_wd_pay_pass);
        //扣出
        tvWdSubMoney = (TextView) findViewById(R.id.tv_wd_sub_money);
        //剩余
        tvWdLastMoney = (TextView) findViewById(R.id.tv_wd_last_money);
        //提交
        btnWdDo = (TextView) findViewById(R.id.btn_wd_do);
        //提示
        tvWdInfo = (TextView) findViewById(R.id.tv_wd_info);
        //初始化数据
        if (user != null) {
            tvWdBankName.setText(user.mBankName);
            // The card number goes through bankCardForLast4Char and is not set in full.
            tvWdBankNum.setText(StringUtils.bankCardForLast4Char(user.mBankNum));
            tvWdLastMoney.setText("可用金额：" + StringUtils.getAfterPoinrTwo((float) user.mBalanceNum) + "元");
        }
        //editText监听
        etWdMoney.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The raw text is shown exactly as typed, with nothing added or deducted, so the
                // label always mirrors the input: typing 120 shows 120 in the deduction line.
                tvWdSubMoney.setText("实际扣除：" + s + "元");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //提示监听
        tvWdInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WithdrawActivity.this, BrowserActivity.class);
                // The explanation page URL is the WebConfig prefix plus a fixed path, and a
                // back_name extra is passed along to BrowserActivity.
                intent.putExtra("url", WebConfig.IMAGE_URL_PRE + "/h5/withdraw_explain.html");
                intent.putExtra("back_name", "猫小贷");
                startActivity(intent);
            }
        });

        //提现监听
        btnWdDo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The minimum comes from the "config" preferences under minWithdraw and falls back
                // to 50 when the key is absent.
                SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                String money = etWdMoney.getText().toString();
                String payPass = etWdPayPass.getText().toString();
                // The amount is parsed and compared only when both fields are non-empty.
                if (!TextUtils.isEmpty(money) && !TextUtils.isEmpty(payPass)) {
                    // An amount that is not a number, such as "." alone, counts as 0.
                    double amount;
                    try {
                        amount = Double.parseDouble(money);
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                    // With the default minimum, 30 is rejected with a tip naming 50 while 80
                    // passes; the same preference is read again to build the message.
                    if (amount < config.getInt("minWithdraw", 50)) {
                        showTip("提现金额不能少于" + config.getInt("minWithdraw", 50) + "元");
                    } else {
                        // The keyboard is hidden before the request, and the raw string is sent
                        // rather than the parsed double.
                        UiUtils.hideInputMethod(WithdrawActivity.this);
                        doRealGetMoney(money, payPass);
                    }
                } else {
                    showTip("支付密码和提现金额都不能为空");
                }
            }
        });
    }

    private void showTip(String text) {
        // Dismissing the previous sheet first keeps at most one tip on screen; the negative
        // button, the only one set, closes whichever sheet the field holds.
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(WithdrawActivity.this, 1);
        uiSheetView.setMessage(text);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }

    //开始提现
    private void doRealGetMoney(final String num, final String payPass) {
        // Cancels any earlier withdraw worker, so the field only ever holds the latest submission.
        stopWork();
        worker = new Worker() {
            BaseModel object = null;

            @Override
            protected void run() {
                // An HttpRequestException becomes a BaseModel that carries its message and error
                // code, so onPostRun treats a network failure like a rejected response and shows
                // the message.
                try {
                    object = OnlineDataHelper.getMyCash(num, payPass);
                } catch (HttpRequestException e) {
                    object = new BaseModel();
                    object.setMessage(e.getMessage());
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                //获取信息成功
                if (object.isAvailable()) {
                    //发送短信
                    doGetMoneySms(num);
                    // Lowers the user's cached balance by the withdrawn amount: a balance of 500
                    // and an input of 120 leave 380.
                    user.setmBalanceNum(user.mBalanceNum - Float.valueOf(num));
                    // Result code 100 reports the withdrawal to the caller, and the screen
                    // finishes right after the SMS worker has been submitted.
                    setResult(100);
                    finish();
                } else {
                    //显示提示信息
                    showTip(object.getMessage());
                }
            }
        };
        WorkerManager.submit(worker);
    }


    //提现成功
    private void doGetMoneySms(final String money) {
        stopWork();
        smsWorker = new Worker() {
            BaseModel object = null;

            @Override
            protected void run() {
                try {
                    // Sends the user's mobile number and token, the withdrawn amount, an empty
                    // string and the number 9, exactly as given.
                    object = OnlineDataHelper.getSmsCode(user.mMobileNum, 9, money, "", user.mToken);
                } catch (HttpRequestException e) {
                    // A failure becomes an SmsCodeModel that carries the error; its outcome is
                    // only written to the log and never shown to the user.
                    object = new SmsCodeModel();
                    object.setMessage(e.getMessage());
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (!object.isAvailable()) {
                    Log.e("短信发送成功", "---");
                }
            }
        };
        WorkerManager.submit(smsWorker);
    }


    /**
     * Only worker is cancelled and cleared; calling this with nothing pending does nothing.
     */
    private void stopWork() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a withdrawal still held in worker when the screen is destroyed.
        stopWork();
    }
}
