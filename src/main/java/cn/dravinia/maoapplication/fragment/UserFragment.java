/*
 * Builds the account tab of MainActivity. It shows balances, total profit, the masked mobile
 * number and an unread-message dot, and it links to other screens. updateData copies these values
 * from LoginHelper's current user into the views. It runs from init, onResume, pull-to-refresh and
 * after a successful recharge or withdraw result, and each call posts a delayed message that stops
 * the refresh spinner. onClick maps the clicked view to an activity to start. Recharge and
 * withdraw are gated first by a real-name check and then by a bank-card check, and each failed
 * check shows a UiSheetView prompt instead. onActivityResult shows a success sheet when a started
 * screen returns result code 100.
 */
package cn.dravinia.maoapplication.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.AccountSafeActivity;
import cn.dravinia.maoapplication.activity.BindBankCardTipActivity;
import cn.dravinia.maoapplication.activity.BrowserActivity;
import cn.dravinia.maoapplication.activity.CapitalFlowActivity;
import cn.dravinia.maoapplication.activity.CaptureActivity;
import cn.dravinia.maoapplication.activity.InvestRecordActivity;
import cn.dravinia.maoapplication.activity.MainActivity;
import cn.dravinia.maoapplication.activity.MessageActivity;
import cn.dravinia.maoapplication.activity.MoreActivity;
import cn.dravinia.maoapplication.activity.MyCouponActivity;
import cn.dravinia.maoapplication.activity.RealNameActivity;
import cn.dravinia.maoapplication.activity.RechargeActivity;
import cn.dravinia.maoapplication.activity.TotalMoneyActivity;
import cn.dravinia.maoapplication.activity.WithdrawActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.SPConfig;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.SPUtil;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.utils.StatusBarUtil;
import com.talnetro.mynavigationbar.view.UiSheetView;

public class UserFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The message code that updateData posts and mHandler handles to stop the refresh spinner.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    /**
     * Set by casting the host activity in onCreateView, so this fragment must live in
     * MainActivity. It serves as the Context for intents and sheets.
     */
    private MainActivity mainActivity;

    /**
     * View
     */
    private SwipeRefreshLayout srlUserRefresh;//下拉刷新
    //UserFragment中顶部的View
    private RelativeLayout rlUserHeaderContainer;
    private TextView tvUserUsableMoney;//可用余额
    private TextView tvUserTotalMoney;//总金额
    private TextView tvUserIncome;//累计收益
    private TextView tvUserName;//用户名
    private TextView tvUserCustomService;//客服电话
    private ImageView ivUserHead;//头像
    private ImageView ivUserMenu;//扫一扫按钮
    //UserFragment中中间一部分View
    private LinearLayout llUserRecharge;//充值
    private LinearLayout llUserWithdraw;//提现
    //UserFragment中中间二部分View
    private LinearLayout llUserInvestedProject;//投资的项目
    private LinearLayout llUserCashFlow;//资金流水
    private LinearLayout llUserRequestFriend;//请好友
    private LinearLayout llUserCoupon;//卡券
    private LinearLayout llUserAccount;//账户安全
    private LinearLayout llUserInfo;//用户信息点击进入账户中心
    //UserFragment中下面一部分View
    private RelativeLayout rlUserMessage;//消息
    private ImageView ivUserHaveMsg;
    private LinearLayout llUserMore;//设置按钮  have more

    /**
     * 工具
     */
    private UiSheetView uiSheetView;
    /**
     * Replaced on every updateData call, so the real-name and bank-card checks in onClick use the
     * user as of the last refresh.
     */
    private User user;//存放已加载的本地缓存的user对象

    /**
     * Handles only REFRESH_COMPLETE, which turns the swipe-refresh spinner off. It ignores other
     * codes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    srlUserRefresh.setRefreshing(false);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        // Assigned before init because init uses it to read the status bar height.
        mainActivity = (MainActivity) getActivity();
        init(view);
        return view;

    }

    /**
     * 初始化
     */
    public void init(View view) {
        srlUserRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_user_refresh);

        rlUserHeaderContainer = (RelativeLayout) view.findViewById(R.id.rl_user_header_container);
        llUserInfo = (LinearLayout) view.findViewById(R.id.ll_user_info);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        ivUserHead = (ImageView) view.findViewById(R.id.iv_user_head);
        ivUserMenu = (ImageView) view.findViewById(R.id.iv_user_menu);
        tvUserTotalMoney = (TextView) view.findViewById(R.id.tv_user_total_money);
        tvUserIncome = (TextView) view.findViewById(R.id.tv_user_income);
        tvUserUsableMoney = (TextView) view.findViewById(R.id.tv_user_usable_money);

        llUserRecharge = (LinearLayout) view.findViewById(R.id.ll_user_recharge);
        llUserWithdraw = (LinearLayout) view.findViewById(R.id.ll_user_withdraw);

        llUserInvestedProject = (LinearLayout) view.findViewById(R.id.ll_user_invested_project);
        llUserCashFlow = (LinearLayout) view.findViewById(R.id.ll_user_cash_flow);
        llUserRequestFriend = (LinearLayout) view.findViewById(R.id.ll_user_request_friend);
        llUserCoupon = (LinearLayout) view.findViewById(R.id.ll_user_coupon);
        llUserAccount = (LinearLayout) view.findViewById(R.id.ll_user_account);

        rlUserMessage = (RelativeLayout) view.findViewById(R.id.rl_user_message);
        ivUserHaveMsg = (ImageView) view.findViewById(R.id.iv_user_have_msg);
        llUserMore = (LinearLayout) view.findViewById(R.id.ll_user__more);

        tvUserCustomService = (TextView) view.findViewById(R.id.tv_user_custom_service);

        // From KitKat on, the header gets top padding equal to the status bar height, so its
        // content starts below that height. Older versions get no padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rlUserHeaderContainer.setPadding(0, StatusBarUtil.getStatusBarHeight(mainActivity), 0,
                    0);
        }
        rlUserHeaderContainer.setOnClickListener(this);
        llUserInfo.setOnClickListener(this);
        ivUserMenu.setOnClickListener(this);
        llUserRecharge.setOnClickListener(this);
        llUserWithdraw.setOnClickListener(this);
        llUserInvestedProject.setOnClickListener(this);
        llUserCashFlow.setOnClickListener(this);
        llUserRequestFriend.setOnClickListener(this);
        llUserCoupon.setOnClickListener(this);
        llUserAccount.setOnClickListener(this);
        rlUserMessage.setOnClickListener(this);
        llUserMore.setOnClickListener(this);
        tvUserCustomService.setOnClickListener(this);

        //下拉刷新
        srlUserRefresh.setOnRefreshListener(this);//监听器
        // Sets the colors that the pull-to-refresh spinner cycles through.
        srlUserRefresh.setColorScheme(R.color.colorPrimary, android.R.color
                .holo_orange_light, android.R.color.holo_red_light);

        //初始化页面呈现的数据
        updateData();
    }

    /**
     * 更新UserFragment中的数据
     */
    public void updateData() {
        user = LoginHelper.getInstance().getCurrentUser();
        // With no current user, no view is touched, but the spinner-stop message below is still
        // posted.
        if (user != null) {
            String text = null;
            /**
             * 信息小红点
             */
            if (MainActivity.getNoRead() == 0) {
                ivUserHaveMsg.setVisibility(View.GONE);
            } else {
                ivUserHaveMsg.setVisibility(View.VISIBLE);
            }
            /**
             * 总资产数据
             */
            double strTotalMoney = user.mAmountNum;//总资产
            // All three amounts go through StringUtils.getAfterPoinrTwo. Only usable balance and
            // profit get the "元" suffix; the total is shown bare.
            text = StringUtils.getAfterPoinrTwo(strTotalMoney);
            tvUserTotalMoney.setText(text);

            /**
             * 可用余额数据
             */
            double strUsableMoney = user.mBalanceNum;//可用余额
            text = StringUtils.getAfterPoinrTwo(strUsableMoney);
            tvUserUsableMoney.setText(text + "元");

            /**
             * 累计收益数据
             */
            double strIncome = user.mReceivedProfits;//累计收益
            text = StringUtils.getAfterPoinrTwo(strIncome);
            tvUserIncome.setText(text + "元");

            /**
             * 用户名
             */
            //1.防止空指针，如果user.mMobileNum为null则使用空字符串作为参数传进去
            String mMobileNum = (user.mMobileNum == null ? "" : user.mMobileNum);
            // The mobile number passes through StringUtils.phoneNumChar, and its result is shown
            // as the user name.
            String userName = StringUtils.phoneNumChar(mMobileNum);
            tvUserName.setText(userName);
        }
        // Posted on every call, with or without a user, so the spinner stops about 1000 ms later.
        // When updateData runs from init or onResume with no refresh in progress,
        // setRefreshing(false) changes nothing visible.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1000);
    }

    /**
     * 二维码扫描
     */
    private void openCapture() {
        // The scanner is started directly with the same back_name extra that onClick adds to other
        // intents.
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("back_name", "示例金融");
        startActivity(intent);
    }

    /**
     * UserFragment点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The checks below are separate ifs, not an else chain, but each compares against a
        // different view, so at most one sets intent. Branches that start an activity or show a
        // sheet themselves leave intent null, so the final block does not start a second screen.
        Intent intent = null;
        //最顶部余额展示
        if (v.equals(rlUserHeaderContainer)) {
            intent = new Intent(mainActivity, TotalMoneyActivity.class);
        }
        //最顶部账户安全
        if (v.equals(llUserInfo)) {
            intent = new Intent(mainActivity, AccountSafeActivity.class);
        }
        //二维码扫描
        if (v.equals(ivUserMenu)) {
            openCapture();
            intent = null;
        }
        //提现充值
        if (v.equals(llUserRecharge) || v.equals(llUserWithdraw)) {
            // The real-name prompt appears only when mStatusRealName is not 1 and mRealName is
            // empty. For example, status 0 with a real name filled in skips the prompt and falls
            // through to the bank-card check.
            if (user.mStatusRealName != 1) {
                if (TextUtils.isEmpty(user.mRealName)) {
                    //1.未实名认证，先实名认证
                    uiSheetView = new UiSheetView(mainActivity, 1);
                    uiSheetView.setMessage("您尚未实名认证，请先实名认证");
                    uiSheetView.setNegativeButton("取消", null);
                    uiSheetView.setPositiveButton("去认证", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mainActivity, RealNameActivity.class);
                            // Started for result with request code 3, which onActivityResult does
                            // not match in either of its message branches.
                            startActivityForResult(intent, 3);
                            uiSheetView.dismiss();
                        }
                    });
                    uiSheetView.setCancelable(true);
                    uiSheetView.show();
                    return;
                }
            }
            // A user who passes the real-name gate but has an empty bank number gets the bind-card
            // prompt, and neither recharge nor withdraw opens.
            if (TextUtils.isEmpty(user.mBankNum)) {
                //2.还未绑定银行卡
                uiSheetView = new UiSheetView(mainActivity, 1);
                uiSheetView.setMessage("您还未绑定银行卡");
                uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uiSheetView.dismiss();
                    }
                });
                uiSheetView.setPositiveButton("绑定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, BindBankCardTipActivity.class);
                        // Uses request code 2, the same code the withdraw start uses below.
                        startActivityForResult(intent, 2);
                        uiSheetView.dismiss();
                    }
                });
                uiSheetView.setCancelable(true);
                uiSheetView.show();
                return;
            } else {
                //3.已实名认证，已绑定银行卡--进入充值提现页面
                if (v.equals(llUserRecharge)) {
                    // Recharge (code 1) and withdraw (code 2) are started here for result and
                    // without the back_name extra. intent is then set to null so the final block
                    // does not start either one again.
                    Intent intent1 = new Intent(mainActivity, RechargeActivity.class);
                    startActivityForResult(intent1, 1);
                }
                if (v.equals(llUserWithdraw)) {
                    intent = new Intent(mainActivity, WithdrawActivity.class);
                    startActivityForResult(intent, 2);
                }
                intent = null;
            }
        }

        //投资项目
        if (v.equals(llUserInvestedProject)) {
            intent = new Intent(getActivity(), InvestRecordActivity.class);
        }
        //资金流水
        if (v.equals(llUserCashFlow)) {
            intent = new Intent(getActivity(), CapitalFlowActivity.class);
        }
        //邀请好友
        if (v.equals(llUserRequestFriend)) {
            intent = new Intent(getActivity(), BrowserActivity.class);
            // The invite page URL is read from shared preferences and falls back to
            // SPConfig.USER_SHARE_PAGE_DEFAULT when nothing is stored.
            intent.putExtra("url", SPUtil.getString(SPConfig.SHARE_CONFIG, SPConfig
                    .USER_SHARE_PAGE_URL, SPConfig.USER_SHARE_PAGE_DEFAULT));
        }
        //我的卡券
        if (v.equals(llUserCoupon)) {
            intent = new Intent(getActivity(), MyCouponActivity.class);
        }
        //账户安全
        if (v.equals(llUserAccount)) {
            intent = new Intent(getActivity(), AccountSafeActivity.class);
        }
        //消息
        if (v.equals(rlUserMessage)) {
            intent = new Intent(getActivity(), MessageActivity.class);
        }
        //更多
        if (v.equals(llUserMore)) {
            intent = new Intent(getActivity(), MoreActivity.class);
        }
        //客服电话
        if (v.equals(tvUserCustomService)) {
            intent = null;
            // A local final sheet shadows the field, so the call button dismisses this dialog and
            // not whatever the field holds.
            final UiSheetView uiSheetView = new UiSheetView(getActivity(), 1);
            uiSheetView.setTitle(R.string.dialog_contact_us);
            uiSheetView.setMessage(R.string.about_service_num);
            uiSheetView.setNegativeButton("取消", null);
            uiSheetView.setPositiveButton("呼叫", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel" + ":" +
                                "4000000000"));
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
        // Only the simple navigation branches reach this point with a non-null intent, and each of
        // them gets the back_name extra.
        if (intent != null) {
            intent.putExtra("back_name", "示例金融");
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user info is refreshed before updateData, so returning to this tab reflects changes
        // made on other screens.
        LoginHelper.getInstance().updateUserInfo();
        updateData();
    }

    @Override
    public void onRefresh() {
        LoginHelper.getInstance().updateUserInfo();
        updateData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 is handled. Any open sheet is dismissed and a new one is built;
        // codes 1 and 2 refresh the data and set the recharge or withdraw success message.
        if (resultCode == 100) {
            if (uiSheetView != null) {
                uiSheetView.dismiss();
            }
            uiSheetView = new UiSheetView(mainActivity, 1);
            if (requestCode == 1) {//充值
                updateData();
                uiSheetView.setMessage("充值成功");
            }
            if (requestCode == 2) {//提现
                updateData();
                uiSheetView.setMessage("提现成功");
            }
            // The sheet is shown for any request code that came back with 100, even when neither
            // message branch matched.
            uiSheetView.setPositiveButton("确定", null);
            uiSheetView.show();
        }
    }
}
