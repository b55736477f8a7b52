/*
 * Runs a recharge screen that shows the user's bound bank card and checks the entered amount
 * against a stored minimum. It then asks a background worker for a deposit order, builds a signed
 * payment order from it and hands that order to MobileSecurePayer. The payer reports back through
 * SafeHandler, which delivers its messages to handleMessage because this activity is the handler's
 * host. initData reloads user and safeHandler on create and on every resume. rechargeAmount
 * carries the requested amount from doServer to the payment result, where it is added to the
 * cached user's totals.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.SecurePayConfig;
import cn.dravinia.maoapplication.common.task.SafeHandler;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.MobileSecurePayer;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.DepositModel;
import cn.dravinia.maoapplication.model.PayOrder;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.BaseHelper;
import cn.dravinia.maoapplication.utils.Md5Algorithm;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements SafeHandler.IHandlerHost{

    private TextView tvRechargeCardNum,tvRechargeBankName,tvRechargeMoney;
    private EditText etRechargeMoney;
    private Button btnRechargeNext;
    private UiSheetView uiSheetView;
    private User user;
    private SafeHandler safeHandler;
    /**
     * Holds at most one pending deposit request; doWorker and onDestroy cancel it through
     * stopWorker.
     */
    private Worker worker;
    /**
     * Stays 0 until doServer parses an accepted amount, and handleMessage reads it only after a
     * successful payment.
     */
    private float rechargeAmount = 0;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_recharge, null);
        setTitle("充值");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        tvRechargeCardNum = (TextView) findViewById(R.id.tv_recharge_card_num);
        tvRechargeBankName = (TextView) findViewById(R.id.tv_recharge_bank_name);
        etRechargeMoney = (EditText) findViewById(R.id.et_recharge_money);
        tvRechargeMoney = (TextView) findViewById(R.id.tv_recharge_money);
        btnRechargeNext = (Button) findViewById(R.id.btn_recharge_next);

        // initData has to run before the check below, because that check reads user, which
        // initData loads.
        initData();

        // A real-name status of 0 opens a prompt offering RealNameActivity; any other status, or a
        // null user, skips the prompt.
        if (null!=user&&0==user.mStatusRealName) {
            if (null != uiSheetView) {
                uiSheetView.dismiss();
            }
            // The sheet is built inside runOnUiThread because views may only be touched on the UI
            // thread. The background sleep means the sheet appears after init has returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 阻塞线程100毫秒
                    SystemClock.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiSheetView = new UiSheetView(RechargeActivity.this,1);
                            uiSheetView.setMessage("您尚未实名认证，请先实名认证");
                            uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    uiSheetView.dismiss();
                                }
                            });
                            uiSheetView.setPositiveButton("去认证", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(RechargeActivity.this, RealNameActivity.class);
                                    // When the user comes back, onResume calls initData again, so
                                    // the card row and status are read afresh.
                                    startActivityForResult(intent, 3);
                                    uiSheetView.dismiss();
                                }
                            });
                            uiSheetView.show();
                        }
                    });
                }
            }).start();
        }

        etRechargeMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the raw text with no parsing: typing "100" shows 实际支付：100元, and clearing
                // the field shows 实际支付：元.
                tvRechargeMoney.setText("实际支付："+s+"元");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnRechargeNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: bank card, then empty text, then the minimum
                // from the "config" preferences key "minWithdraw", which defaults to 50. With no
                // stored value, "30" parses to 30.0 and is below 50, so the tip names 50; "50"
                // passes. Empty text would parse to 0, but the empty check catches it first.
                // doWorker receives the raw text, not the parsed number.
                SharedPreferences sp = getSharedPreferences("config",
                        Context.MODE_PRIVATE);
                String rechargeMoney = etRechargeMoney.getText().toString();
                // An amount that is not a number, such as "." alone, counts as 0.
                double amount;
                try {
                    amount = Double.parseDouble(rechargeMoney);
                } catch (NumberFormatException e) {
                    amount = 0;
                }

                if (TextUtils.isEmpty(user.mBankNum)) {
                    showTip("您尚未绑定银行卡");
                } else if (TextUtils.isEmpty(rechargeMoney)) {
                    showTip("请输入金额");
                } else if (amount < sp.getInt("minWithdraw",
                        50)) {
                    showTip("充值金额不能少于" + sp.getInt("minWithdraw", 50) + "元");
                } else {
                    doWorker(rechargeMoney);
                }
            }
        });
    }

    /**
     * Dismisses whatever sheet is current before making a new one, so the shared uiSheetView field
     * always points at the sheet on screen.
     */
    private void showTip(String msg){
        if (null!=uiSheetView){
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(RechargeActivity.this,1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Fetches a fresh user from LoginHelper and replaces safeHandler with a new instance on every
     * call. With a null user, the views are left as they are.
     */
    private void initData(){
        LoginHelper.getInstance().updateUserInfo();
        user = LoginHelper.getInstance().getCurrentUser();
        safeHandler = new SafeHandler(this);
        if (null!=user){
            // With no bound card, the card row becomes a link. Tapping it leads to the real-name
            // prompt when the status is 0, and otherwise to BindBankCardTipActivity.
            if(TextUtils.isEmpty(user.mBankNum)) {
                tvRechargeCardNum.setText("您尚未绑定银行卡，点击去绑定");
                tvRechargeCardNum.setTextColor(getResources().getColor(R.color.colorPrimary));
                tvRechargeCardNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (user.mStatusRealName == 0) {
                            if (null != uiSheetView) {
                                uiSheetView.dismiss();
                            }
                            uiSheetView = new UiSheetView(RechargeActivity.this, 1);
                            uiSheetView.setMessage("您尚未实名认证，请先实名认证");
                            uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    uiSheetView.dismiss();
                                }
                            });
                            uiSheetView.setPositiveButton("去认证", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(RechargeActivity.this, RealNameActivity.class);
                                    startActivityForResult(intent, 3);
                                    uiSheetView.dismiss();
                                }
                            });
                            uiSheetView.setCancelable(true);
                            uiSheetView.show();
                        } else {
                            Intent intent = new Intent(RechargeActivity.this, BindBankCardTipActivity.class);
                            startActivityForResult(intent, 3);
                        }
                    }
                });
            }else{
                // A bound card is shown in the form StringUtils.bankCardForMiddleChar produces,
                // together with the bank name from the same user record.
                tvRechargeCardNum.setText(StringUtils.bankCardForMiddleChar(user.mBankNum));
                tvRechargeCardNum.setTextColor(getResources().getColor(R.color.color_black));
                tvRechargeBankName.setText(user.mBankName);
            }
        }
    }

    /**
     * Does nothing when no worker exists; otherwise it cancels the worker and clears the field so
     * a later call starts fresh.
     */
    private void stopWorker() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * Empty text submits nothing. Any earlier request is cancelled first, so repeated taps leave
     * only the latest worker running.
     */
    private void doWorker(final String amount) {
        if (!TextUtils.isEmpty(amount)) {
            stopWorker();
            worker = new Worker() {
                DepositModel object = null;

                @Override
                protected void run() {
                    try {
                        object = OnlineDataHelper.getDeposit(amount);
                    } catch (HttpRequestException e) {
                        object = new DepositModel();
                        object.setErrorCode(e.getErrorCode());
                        object.setMessage(e.getMessage());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // An available deposit passes its orderNo and transId on to doServer; any
                    // other result shows the model's message as a tip.
                    if (object.isAvailable()) {
                        doServer(object.orderNo, object.transId, amount);
                    } else {
                        showTip(object.getMessage());
                    }
                }
            };
            WorkerManager.submit(worker);
        }
    }

    /**
     * Nothing happens unless orderNo is non-empty, transId is positive and amount is non-empty.
     * transId is only checked here and is not placed in the order.
     */
    private void doServer(String orderNo,long transId,String amount) {
        if(!TextUtils.isEmpty(orderNo)&&(transId>0)&&!TextUtils.isEmpty(amount)) {
            // Float.valueOf turns "50" into 50.0f, the value later added to the balances.
            rechargeAmount = Float.valueOf(amount);
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date = new Date();
            // One yyyyMMddHHmmss timestamp of the current time fills both dt_order and info_order.
            String time = dataFormat.format(date);
            PayOrder payOrder = new PayOrder();
            payOrder.setDt_order(time);
            payOrder.setInfo_order(time);
            payOrder.setOid_partner("YOUR_OID_PARTNER");
            payOrder.setBusi_partner("101001");
            payOrder.setNotify_url(SecurePayConfig.notifyUrl);
            payOrder.setSign_type("MD5");
            payOrder.setValid_order("10080");
            payOrder.setName_goods("充值");
            payOrder.setFlag_modify("1");
            payOrder.setMoney_order(amount);
            payOrder.setNo_order(orderNo);
            payOrder.setUser_id(String.valueOf(LoginHelper.getInstance().getCurrentUser().mUserId));
            payOrder.setRisk_item(constructRiskItem());
            // Account name, ID number and card number come from the user loaded by initData.
            payOrder.setAcct_name(user.mRealName);
            payOrder.setId_no(user.mIdCardNum);
            payOrder.setCard_no(user.mBankNum);
            payOrder.setId_type("0");
            // The content is built from the order before any sign is set, so the signature covers
            // every other field. setSign must stay after this step.
            String content = BaseHelper.sortParam(payOrder);
            String sign = Md5Algorithm.getInstance().sign(content,"YOUR_MD5_KEY");
            System.out.println("$$$$$$$$$$$$$$$"+sign);
            payOrder.setSign(sign);
            String content4Pay = BaseHelper.toJSONString(payOrder);
            if (null != safeHandler) {
                MobileSecurePayer msp = new MobileSecurePayer();
                // The 1 passed here is the message code that handleMessage handles, and
                // safeHandler is where the payer's reply is delivered.
                msp.pay(content4Pay, safeHandler, 1, this, false);
            }
        }
    }

    /**
     * 构建风控参数
     */
    private String constructRiskItem(){
        // Builds a JSON object with a single key, user_info_dt_register, set to a fixed 14-digit
        // timestamp string. If put throws, the stack trace is printed and the object's current
        // contents are returned.
        JSONObject mRiskItem = new JSONObject();
        try {
            String mchBirDt = "20131030122130";
            mRiskItem.put("user_info_dt_register", mchBirDt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mRiskItem.toString();
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is cast to String and parsed into JSON.
        String strRet = (String) msg.obj;
        switch (msg.what) {
            case 1: {
                JSONObject objContent = BaseHelper.string2JSON(strRet);
                String retCode = objContent.optString("ret_code");
                String retMsg = objContent.optString("ret_msg");
                // The case is chosen from ret_code. "0000" together with result_pay SUCCESS,
                // matched in any letter case, adds rechargeAmount to both mAmountNum and
                // mBalanceNum, sets result 100 and closes the screen. For example, a balance of
                // 200 and a recharge of 50 become 250. "0000" with any other result_pay shows
                // ret_msg and the code instead.
                if ("0000".equals(retCode)) {
                    String resulPay = objContent.optString("result_pay");
                    if ("SUCCESS".equalsIgnoreCase(resulPay)) {
                        user.setmAmountNum(user.mAmountNum+Float.valueOf(rechargeAmount));
                        user.setmBalanceNum(user.mBalanceNum+Float.valueOf(rechargeAmount));
                        setResult(100);
                        finish();
                    } else {
                        showTip(retMsg+"，交易状态码:"+retCode);
                    }
                } else if("2008".equals(retCode)){
                    String resulPay = objContent.optString("result_pay");
                    if ("PROCESSING".equalsIgnoreCase(resulPay)) {
                        showTip(retMsg+"，交易状态码:"+retCode);
                    }
                } else {
                    showTip(retMsg+"，交易状态码:"+retCode);
                }
                break;
            }
            // Any message code other than 1 is ignored.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending deposit request when the screen is destroyed.
        stopWorker();
    }
}
