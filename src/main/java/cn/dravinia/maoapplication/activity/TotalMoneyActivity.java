/*
 * Shows the logged-in user's total assets and how they split into available, frozen, pending
 * principal and pending income, as amounts, percentages and a donut chart, and routes the recharge
 * and withdraw buttons. onCreate calls init, which looks up the views, makes this activity the
 * listener for both buttons and, if a current user exists, fills the labels and renders the chart
 * once. The User fetched in init is kept in a field that onClick reads later. A click checks
 * real-name status, then a bound bank card, before opening the recharge or withdraw screen.
 * Without a user the labels stay unset and any button click closes the activity.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.DountChartView;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.util.LinkedList;

import org.xclcharts.chart.PieData;

public class TotalMoneyActivity extends BaseActivity implements View.OnClickListener {
    private DountChartView dcvTotalMoneyChart;
    //总资产
    private TextView tvTotalMoneyNum;
    //可用
    private TextView tvTotalMoneyCanUsePer;
    private TextView tvTotalMoneyCanUseNum;
    //冻结
    private TextView tvTotalMoneyFreezePer;
    private TextView tvTotalMoneyFreezeNum;
    //待收本金
    private TextView tvTotalMoneyCapitalPer;
    private TextView tvTotalMoneyCapitalNum;
    //待收收益
    private TextView tvTotalMoneyIncomePer;
    private TextView tvTotalMoneyIncomeNum;
    //充值
    private Button btnTotalMoneyRecharge;
    //提现
    private Button btnTotalMoneyWithdraw;
    //用户
    private User user;

    private UiSheetView uiSheetView;

    @Override
    public View onViewCreat() {
        // The inflated layout has to contain every id that init looks up, because init finds all
        // its views by id and casts them without null checks.
        View view = View.inflate(this, R.layout.activity_total_money, null);
        setTitle("总资产");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        //饼状图
        dcvTotalMoneyChart = (DountChartView) findViewById(R.id.dcv_total_money_chart);
        //总资产数量
        tvTotalMoneyNum = (TextView) findViewById(R.id.tv_total_money_num);
        //可用
        tvTotalMoneyCanUsePer = (TextView) findViewById(R.id.tv_total_money_can_use_per);
        tvTotalMoneyCanUseNum = (TextView) findViewById(R.id.tv_total_money_can_use_num);
        //冻结
        tvTotalMoneyFreezePer = (TextView) findViewById(R.id.tv_total_money_freeze_per);
        tvTotalMoneyFreezeNum = (TextView) findViewById(R.id.tv_total_money_freeze_num);
        //待收本金
        tvTotalMoneyCapitalPer = (TextView) findViewById(R.id.tv_total_money_capital_per);
        tvTotalMoneyCapitalNum = (TextView) findViewById(R.id.tv_total_money_capital_num);
        //待收收益
        tvTotalMoneyIncomePer = (TextView) findViewById(R.id.tv_total_money_income_per);
        tvTotalMoneyIncomeNum = (TextView) findViewById(R.id.tv_total_money_income_num);
        //功能按钮
        btnTotalMoneyRecharge = (Button) findViewById(R.id.btn_total_money_recharge);
        btnTotalMoneyWithdraw = (Button) findViewById(R.id.btn_total_money_withdraw);

        // Both buttons share this activity's onClick, which tells them apart by view id only after
        // the user checks have passed.
        btnTotalMoneyRecharge.setOnClickListener(this);
        btnTotalMoneyWithdraw.setOnClickListener(this);

        // Read once here into the field that onClick also uses; with no user nothing below runs,
        // so the labels stay empty and the chart is never rendered.
        user = LoginHelper.getInstance().getCurrentUser();
        //判没空
        if (user != null) {
            //保留2位小数
            String text = StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(user.mAmountNum));
            // The last three characters, the point and two decimals (for example '.56' in
            // '1,234.56'), get a 20dp span and everything before them gets 30dp, so the
            // whole-number part stands out; dip2px turns dp into the pixel size that
            // AbsoluteSizeSpan expects.
            SpannableString sp = new SpannableString(text);
            sp.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(this, 30)), 0, sp.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(UiUtils.dip2px(this, 20)), (sp.length() - 3), sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTotalMoneyNum.setText(sp);
            //可用. 冻结. 待收本金. 待收收益
            tvTotalMoneyCanUseNum.setText(getString(R.string.yuan, StringUtils.getAfterPoinrTwo(user.mBalanceNum)));
            tvTotalMoneyFreezeNum.setText(getString(R.string.yuan, StringUtils.getAfterPoinrTwo(user.mFrozenNum)));
            tvTotalMoneyCapitalNum.setText(getString(R.string.yuan, StringUtils.getAfterPoinrTwo(user.mReceivablePrincipal)));
            tvTotalMoneyIncomeNum.setText(getString(R.string.yuan, StringUtils.getAfterPoinrTwo(user.mReceivableProfits)));
            //饼状图
            float keyong;
            float dongjie;
            float benjin;
            float shouyi;
            LinkedList<PieData> lPieData = new LinkedList<PieData>();
            // The int cast truncates, so a total below 1, such as 0.8, takes the zero branch just
            // as an exact 0 does, and the divisions below never run with a zero divisor.
            if ((int) user.mAmountNum != 0) {
                // Each share is its part times 100 over the total: a balance of 300 out of 1200
                // gives 25, shown with two decimals and a '%'. The four shares are computed
                // independently, so they add up to 100 only when the four parts sum to the total.
                keyong = (float) (user.mBalanceNum * 100 / user.mAmountNum);
                dongjie = (float) (user.mFrozenNum * 100 / user.mAmountNum);
                benjin = (float) (user.mReceivablePrincipal * 100 / user.mAmountNum);
                shouyi = (float) (user.mReceivableProfits * 100 / user.mAmountNum);
                tvTotalMoneyCanUsePer.setText(StringUtils.getAfterPoinrTwo(keyong) + "%");
                tvTotalMoneyFreezePer.setText(StringUtils.getAfterPoinrTwo(dongjie) + "%");
                tvTotalMoneyCapitalPer.setText(StringUtils.getAfterPoinrTwo(benjin) + "%");
                tvTotalMoneyIncomePer.setText(StringUtils.getAfterPoinrTwo(shouyi) + "%");
                // The slices are added in the same order as the percentage labels, with a fixed
                // colour each; both text arguments are empty strings, so only the value and the
                // colour differ.
                lPieData.add(new PieData("", "", keyong, Color.rgb(126, 204, 243)));//蓝色
                lPieData.add(new PieData("", "", dongjie, Color.rgb(255, 242, 96)));//黄
                lPieData.add(new PieData("", "", benjin, Color.rgb(132, 0, 130)));//紫
                lPieData.add(new PieData("", "", shouyi, Color.rgb(249, 91, 62)));//红
            } else {
                // With no usable total the chart still gets one full slice of 100 in its own
                // colour, so it is not rendered empty, while every percentage label reads 0%.
                lPieData.add(new PieData("", "", 100, Color.rgb(250, 179, 125)));
                tvTotalMoneyCanUsePer.setText("0%");
                tvTotalMoneyFreezePer.setText("0%");
                tvTotalMoneyCapitalPer.setText("0%");
                tvTotalMoneyIncomePer.setText("0%");
            }
            dcvTotalMoneyChart.chartRender(lPieData);
        }

    }


    @Override
    public void onClick(View v) {
        // Without a logged-in user none of the checks below can run, so the click closes the
        // screen instead.
        if (user == null) {
            finish();
            return;
        }
        //判断是否实名?
        if (user.mStatusRealName != 1 && TextUtils.isEmpty(user.mRealName)) {
            uiSheetView = new UiSheetView(this, 1);
            uiSheetView.setMessage("您尚未实名认证，请先实名认证");
            uiSheetView.setNegativeButton("取消", null);
            // The field is overwritten for each prompt, so this listener dismisses whichever sheet
            // the field holds when tapped, which is the one just shown.
            uiSheetView.setPositiveButton("去认证", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TotalMoneyActivity.this, RealNameActivity.class);
                    startActivityForResult(intent, 3);
                    uiSheetView.dismiss();
                }
            });
            uiSheetView.setCancelable(true);
            uiSheetView.show();
        } else {
            //判断是否绑定银行卡 mBankNum
            if (TextUtils.isEmpty(user.mBankNum)) {
                uiSheetView = new UiSheetView(this, 1);
                uiSheetView.setMessage("您还未绑定银行卡");
                uiSheetView.setNegativeButton("取消", null);
                uiSheetView.setPositiveButton("绑定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TotalMoneyActivity.this, BindBankCardTipActivity.class);
                        startActivityForResult(intent, 2);
                        uiSheetView.dismiss();
                    }
                });
                uiSheetView.setCancelable(true);
                uiSheetView.show();
            } else {
                // Reached only when both checks pass: recharge starts with request code 1 and
                // withdraw with code 2.
                switch (v.getId()) {
                    case R.id.btn_total_money_recharge://充值
                        Intent intent = null;
                        intent = new Intent(this, RechargeActivity.class);
                        startActivityForResult(intent, 1);
                        break;
                    case R.id.btn_total_money_withdraw://提现
                        intent = new Intent(this, WithdrawActivity.class);
                        startActivityForResult(intent, 2);
                        break;
                }
            }
        }
    }
}
