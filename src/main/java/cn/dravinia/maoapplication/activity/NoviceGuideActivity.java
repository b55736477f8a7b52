/*
 * Runs a new-user setup guide of up to three pager pages: real-name verification, bank card
 * binding and, unless the current user already has a pay password with mStatusPassword 1, setting
 * a pay password. Each submit button checks its inputs and then sends a request, through
 * OnlineDataHelper in a Worker or, for card binding, as an OkHttp POST on a plain thread. A
 * successful step advances the pager with setCurrentItem, and the page-change listener repaints
 * the step indicator and, on the card page, loads the bank list. Real-name, bank-list and
 * pay-password requests share the worker field, so starting one cancels the one before, while
 * card-number lookups use infoWorker. The last successful step refreshes user info, sets result
 * code 100 and finishes.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BankInfoModel;
import cn.dravinia.maoapplication.model.BankModel;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.NoScrollViewPager;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiListSheetView;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新手引导,实名认证，绑定银行卡，设置支付密码，三步
 */

public class NoviceGuideActivity extends BaseActivity{
    /**
     * Banks shown in the "supported banks" sheet. It stays empty until a load returns a non-empty
     * list, and while it is empty the sheet button shows a network tip instead.
     */
    private List<BankModel.BankItemModel> data = new ArrayList<>();
    private LinearLayout llGuideRealname; //实名认证
    private ImageView ivGuideRealname;
    private TextView tvGuideRealname;
    private ImageView ivGuideLine1;
    private LinearLayout llGuideBindbank; //绑定银行卡
    private ImageView ivGuideBindbank;
    private TextView tvGuideBindbank;
    private ImageView ivGuideLine2;
    private LinearLayout llGuidePaypwd; //设置支付密码
    private ImageView ivGuidePaypwd;
    private TextView tvGuidePaypwd;
    private NoScrollViewPager viewpager;
    /**
     * The single sheet on screen, either progress or message. Each new sheet is created only after
     * the previous one is dismissed or replaced, so this always points at the latest one.
     */
    private UiSheetView uiSheetView;
    /**
     * Holds whichever of the real-name, bank-list or pay-password requests started last. Each of
     * those starts by cancelling what is here, and the progress sheets' dismiss listeners cancel
     * it and set it to null.
     */
    private Worker worker;
    /**
     * Card-number lookups run here, apart from worker, so a lookup and a bank-list load can run at
     * the same time.
     */
    private Worker infoWorker;
    // Failed loads of the bank list retried so far.
    private int loadRetries;
    private TextView tvBbcCardHoster;
    private TextView tvBbcBankName;
    private TableLayout tlBankNameView;
    private TableLayout tlOtherView;
    private EditText etRnName;
    /**
     * Logged-in user read once in init. Its pay-password flags decide whether the third page is
     * built and what the bind button says.
     */
    private User user;
    @Override
    public View onViewCreat() {
        // Inflates the guide layout and returns it, setting the screen title on the way.
        View contentView = View.inflate(this, R.layout.activity_novice_guide, null);
        setTitle("新手引导");
        return contentView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init finds views by id, so it must run after super.onCreate.
        init();
    }

    private void init() {
        user = LoginHelper.getInstance().getCurrentUser();
        llGuideRealname = (LinearLayout) findViewById(R.id.ll_guide_realname);
        ivGuideRealname = (ImageView) findViewById(R.id.iv_guide_realname);
        tvGuideRealname = (TextView) findViewById(R.id.tv_guide_realname);
        ivGuideLine1 = (ImageView) findViewById(R.id.iv_guide_line1);
        llGuideBindbank = (LinearLayout) findViewById(R.id.ll_guide_bindbank);
        ivGuideBindbank = (ImageView) findViewById(R.id.iv_guide_bindbank);
        tvGuideBindbank = (TextView) findViewById(R.id.tv_guide_bindbank);
        ivGuideLine2 = (ImageView) findViewById(R.id.iv_guide_line2);
        llGuidePaypwd = (LinearLayout) findViewById(R.id.ll_guide_paypwd);
        ivGuidePaypwd = (ImageView) findViewById(R.id.iv_guide_paypwd);
        tvGuidePaypwd = (TextView) findViewById(R.id.tv_guide_paypwd);
        viewpager = (NoScrollViewPager) findViewById(R.id.viewpager);

        //viewpager里的三个布局
        View realNameView = View.inflate(this, R.layout.layout_real_name, null);
        // Each page's views are looked up and its listeners attached before the page joins the
        // pager list. Real-name and card binding are always pages 0 and 1.
        initRNView(realNameView);
        View bindBankView = View.inflate(this, R.layout.layout_bind_bank_card, null);
        initBBView(bindBankView);


        final List<View> viewList = new ArrayList<>();
        viewList.add(realNameView);
        viewList.add(bindBankView);
        // The pay-password page is added when the user has no pay password or mStatusPassword is
        // not 1. Example: hasPayPassword true and status 1 gives two pages, and the third step and
        // its connecting line are hidden.
        if (!user.isHasPayPassword()||user.mStatusPassword!=1){
            View payPwdView =View.inflate(this, R.layout.layout_set_pay_password, null);
            initPPView(payPwdView);
            viewList.add(payPwdView);
        }else{
            ivGuideLine2.setVisibility(View.GONE);
            llGuidePaypwd.setVisibility(View.GONE);
        }

        //viewPager适配器
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same View instance is added each time a page is created and removed when it
                // is destroyed, so typed input survives paging.
                View view = viewList.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        //viewpager滑动的时候，设置上面的选项
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Every case sets all three steps, not only the new one. Steps up to and including
                // the current page get their true icon and colorPrimary, and later steps get the
                // false icon and dark text, so moving back leaves no stale highlight.
                switch (position){
                    case 0://实名认证
                        ivGuideRealname.setImageResource(R.mipmap.icon_guide_realname_true);
                        tvGuideRealname.setTextColor(getResources().getColor(R.color.colorPrimary));
                        ivGuideLine1.setImageResource(R.mipmap.icon_guide_line_false);
                        ivGuideBindbank.setImageResource(R.mipmap.icon_guide_bindbank_false);
                        tvGuideBindbank.setTextColor(getResources().getColor(R.color.color_text_dark3));
                        ivGuideLine2.setImageResource(R.mipmap.icon_guide_line_false);
                        ivGuidePaypwd.setImageResource(R.mipmap.icon_guide_paypwd_false);
                        tvGuidePaypwd.setTextColor(getResources().getColor(R.color.color_text_dark3));
                        break;
                    case 1://绑定银行卡
                        // Each visit to page 1 starts a new bank-list load and copies the name
                        // typed on page 0 into the card-holder field, formatted by
                        // StringUtils.getUserName.
                        startLoadBankData();
                        if (tvBbcCardHoster!=null&&etRnName!=null)
                            tvBbcCardHoster.setText(StringUtils.getUserName(etRnName.getText().toString()));
                        ivGuideRealname.setImageResource(R.mipmap.icon_guide_realname_true);
                        tvGuideRealname.setTextColor(getResources().getColor(R.color.colorPrimary));
                        ivGuideLine1.setImageResource(R.mipmap.icon_guide_line_true);
                        ivGuideBindbank.setImageResource(R.mipmap.icon_guide_bindbank_true);
                        tvGuideBindbank.setTextColor(getResources().getColor(R.color.colorPrimary));
                        ivGuideLine2.setImageResource(R.mipmap.icon_guide_line_false);
                        ivGuidePaypwd.setImageResource(R.mipmap.icon_guide_paypwd_false);
                        tvGuidePaypwd.setTextColor(getResources().getColor(R.color.color_text_dark3));
                        break;
                    // Reachable only when init added the pay-password page.
                    case 2://设置支付密码
                        ivGuideRealname.setImageResource(R.mipmap.icon_guide_realname_true);
                        tvGuideRealname.setTextColor(getResources().getColor(R.color.colorPrimary));
                        ivGuideLine1.setImageResource(R.mipmap.icon_guide_line_true);
                        ivGuideBindbank.setImageResource(R.mipmap.icon_guide_bindbank_true);
                        tvGuideBindbank.setTextColor(getResources().getColor(R.color.colorPrimary));
                        ivGuideLine2.setImageResource(R.mipmap.icon_guide_line_true);
                        ivGuidePaypwd.setImageResource(R.mipmap.icon_guide_paypwd_true);
                        tvGuidePaypwd.setTextColor(getResources().getColor(R.color.colorPrimary));
                        break;
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void initRNView(View view) {
        // Kept in a field because selecting page 1 reads the name typed here.
        etRnName = (EditText) view.findViewById(R.id.et_rn_name);
        final EditText etRnId = (EditText) view.findViewById(R.id.et_rn_id);
        Button btnRnSubmit = (Button) view.findViewById(R.id.btn_rn_submit);
        btnRnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String realName = etRnName.getText().toString().trim();
                String idCard = etRnId.getText().toString().trim();
                // Input is trimmed, so spaces alone count as empty. The checks run in order: name
                // present, ID present, then ID format by StringUtils.isIDCardNum. Only a pair that
                // passes all three shows the progress sheet and starts the request.
                if (TextUtils.isEmpty(realName)) {
                    showTip("请输入姓名");
                } else if (TextUtils.isEmpty(idCard)) {
                    showTip("请输入身份证号码");
                } else if (StringUtils.isIDCardNum(idCard)) {
                    UiUtils.hideInputMethod(NoviceGuideActivity.this);
                    uiSheetView = new UiProgressSheetView(NoviceGuideActivity.this, 0);
                    uiSheetView.setMessage("正在实名认证...");
                    uiSheetView.show();
                    // Closing the progress sheet cancels and clears worker, dropping the pending
                    // real-name request.
                    uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            worker.cancel();
                            worker = null;
                        }
                    });
                    doRealName(realName, idCard);
                } else {
                    showTip("请输入正确的身份证号码");
                }
            }
        });
    }

    private void initBBView(View view) {
        tvBbcCardHoster = (TextView) view.findViewById(R.id.tv_bbc_card_hoster);
        tvBbcBankName = (TextView) view.findViewById(R.id.tv_bbc_bank_name);
        final EditText etBbcCardNum = (EditText) view.findViewById(R.id.et_bbc_card_num);

        final EditText etBbcBankOfDeposit = (EditText) view.findViewById(R.id.et_bbc_bank_of_deposit);
        ImageView ivBbcWatchBank = (ImageView) view.findViewById(R.id.iv_bbc_watch_bank);
        // A visible tlBankNameView means a lookup for the current number succeeded, and the bind
        // button uses it as its gate. tlOtherView holds the branch and address rows that the
        // lookup can require.
        tlBankNameView = (TableLayout) view.findViewById(R.id.tl_bank_name_view);
        tlOtherView = (TableLayout) view.findViewById(R.id.tl_other_view);
        final EditText etBbcBankOfAddr = (EditText) view.findViewById(R.id.et_bbc_bank_of_addr);
        Button btnBbcBind = (Button) view.findViewById(R.id.btn_bbc_bind);

        // This mirrors the condition in init(). With no pay-password page, binding the card is
        // the last step, so the button reads as finishing the guide.
        if (user.isHasPayPassword()&&user.mStatusPassword==1)
            btnBbcBind.setText("完成设置");
        //监听银行卡号发生变化
        etBbcCardNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every fifth character a space is due, so at lengths 5, 10, 15 and 20 the text is
                // regrouped in fours and the cursor moved to its end. Example: typing "12345"
                // becomes "1234 5". setText calls this watcher again from inside, and the outer
                // call then carries on with the older text held in string.
                String string = etBbcCardNum.getText().toString();
                if (string != null && string.length() > 0 && string.length() % 5 == 0) {
                    etBbcCardNum.setText(formBankCard(string.trim()));
                    etBbcCardNum.setSelection(formBankCard(string.trim()).length());
                }
                // Lengths 19 and 23 are 16 and 19 digits in groups of four, such as "1234 5678
                // 9012 3456". Only those two start a lookup, with the spaces stripped. Example:
                // the 17th digit gives length 20, which is regrouped to 21, and neither length
                // starts a lookup. A length outside 19 to 23 hides the bank rows, so a shortened
                // number needs a fresh lookup.
                if (!string.isEmpty()) {
                    if (string.length() >= 19 && string.length() <= 23) {
                        if (string.length() == 19 || string.length() == 23) {
                            getBankCardInfo(string.replace(" ", ""),false);
                        }
                    } else {
                        tlBankNameView.setVisibility(View.GONE);
                        tlOtherView.setVisibility(View.GONE);
                    }
                }
            }
        });

        ivBbcWatchBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is built from data each time the sheet opens. An empty list means no
                // load has succeeded yet.
                if (data.size() > 0) {
                    final List<String> bankNameList = new ArrayList<>();
                    for (BankModel.BankItemModel model : data) {
                        bankNameList.add(model.bankName);
                    }
                    final UiListSheetView bankView = new UiListSheetView(NoviceGuideActivity.this, 1);
                    bankView.setTitle("已支持银行");
                    bankView.setDataList(bankNameList);
                    bankView.setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bankView.dismiss();
                        }
                    });
                    bankView.show();
                } else {
                    showTip("请检查网络");
                }
            }
        });
        //第二步，绑定银行卡开始
        btnBbcBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bank name is the text that the last successful lookup put into the label.
                String bankName = tvBbcBankName.getText().toString();
                String cardNum = etBbcCardNum.getText().toString().trim();
                String bankOfDeposit = etBbcBankOfDeposit.getText().toString();
                String bankOfAddr = etBbcBankOfAddr.getText().toString();
                if (TextUtils.isEmpty(cardNum)) {
                    showTip("请输入银行卡号");
                } else {
                    // Branch and address are required only when the lookup made the extra rows
                    // visible.
                    if (tlOtherView.getVisibility() == View.VISIBLE) {
                        if (TextUtils.isEmpty(bankOfDeposit)) {
                            showTip("请输入开户支行");
                            return;
                        } else if (TextUtils.isEmpty(bankOfAddr)) {
                            showTip("请输入所在地");
                            return;
                        }
                    }
                    //如果无法进入，先判断银行卡号是否正确
                    if (tlBankNameView.getVisibility() != View.VISIBLE) {
                        getBankCardInfo(cardNum.replace(" ", ""),true);
                    } else {//绑定银行卡
                        // Dismisses any open sheet before the progress sheet takes its place.
                        if (uiSheetView != null)
                            uiSheetView.dismiss();
                        uiSheetView = new UiProgressSheetView(NoviceGuideActivity.this, 1);
                        uiSheetView.setMessage("正在绑定银行卡...");
                        uiSheetView.show();
                        doBindBankCard(bankName, cardNum, bankOfDeposit, bankOfAddr);
                    }
                }
            }
        });
    }
    /**
     *验证银行卡信息
     */
    private void getBankCardInfo(final String cardNum, final boolean isBind) {
        // A card lookup has its own worker, so it cancels only an earlier lookup and leaves the
        // bank list load running.
        if (infoWorker != null) {
            infoWorker.cancel();
        }
        // A request failure is turned into a model that carries the message and error code, so
        // onPostRun handles success and failure the same way through isAvailable.
        infoWorker = new Worker() {
            BankInfoModel model;

            @Override
            protected void run() {
                try {
                    model = OnlineDataHelper.getBankCardInfo(cardNum);
                } catch (HttpRequestException e) {
                    model = new BankInfoModel();
                    model.setMessage(e.getMessage());
                    model.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (model.isAvailable()) {
                    final BankInfoModel bankInfo = model;
                    tlBankNameView.setVisibility(View.VISIBLE);
                    tvBbcBankName.setText(bankInfo.bankName);
                    // An isRequired value of "1" shows the branch and address rows, and any other
                    // value hides them.
                    if (bankInfo.isRequired.equals("1")) {
                        tlOtherView.setVisibility(View.VISIBLE);
                    } else {
                        tlOtherView.setVisibility(View.GONE);
                    }
                } else {
                    // A failed lookup is shown when it came from the bind button or from a full
                    // 19-digit number. A 16-digit lookup from the watcher fails silently, because
                    // more digits may still be typed.
                    if (isBind){
                        showTip(model.getMessage());
                    }else if(cardNum.length()==19){
                        showTip(model.getMessage());
                    }
                }
            }
        };
        WorkerManager.submit(infoWorker);
    }
    /**
     * 设置支付密码
     */
    private void initPPView(View view) {
        final EditText dealPassword = (EditText) view.findViewById(R.id.dealPassword);
        final EditText subdealPassword = (EditText) view.findViewById(R.id.subdealPassword);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passwords are not trimmed, so leading and trailing spaces count as part of
                // them.
                String deal1 = dealPassword.getText().toString();
                String deal2 = subdealPassword.getText().toString();
                doCheckOnline(deal1, deal2);
            }
        });
    }

    private void doCheckOnline(String deal1, String deal2) {
        // Both fields must be filled and equal before the progress sheet opens and a request goes
        // out.
        if (TextUtils.isEmpty(deal1) || TextUtils.isEmpty(deal2)) {
            showTip("请输入支付密码或确认密码");
        } else if (!deal1.equals(deal2)) {
            showTip("两次密码不一致");
        } else {
            uiSheetView = new UiProgressSheetView(this, 1);
            uiSheetView.setMessage("正在设置支付密码...");
            uiSheetView.show();
            // Dismissing this progress sheet cancels and clears worker, dropping the pending
            // request.
            uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    worker.cancel();
                    worker = null;
                }
            });
            doHttpRequest(deal1, deal2);
        }
    }

    private void doHttpRequest(final String deal1, final String deal2) {
        // Starting this request cancels whatever worker holds, including a bank-list load that is
        // still running.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        worker = new Worker() {
            BaseModel object;

            @Override
            protected void run() {
                try {
                    object = OnlineDataHelper.doChangeDealPassword(deal1, deal2, true);
                } catch (HttpRequestException e) {
                    object = new BaseModel();
                    object.setErrorCode(e.getErrorCode());
                    object.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (uiSheetView != null)
                    uiSheetView.dismiss();
                // Success ends the guide: it refreshes user info, reports result code 100 and
                // finishes. On failure the server or exception message is shown.
                if (object.isAvailable()) {
                    //更新用户信息
                    LoginHelper.getInstance().updateUserInfo();
                    //完成所有操作
                    setResult(100);
                    finish();
                } else {
                    showTip(object.getMessage());
                }
            }
        };
        WorkerManager.submit(worker);
    }

    /**
     * 绑定银行卡
     */
    private void doBindBankCard(final String bankName, final String cardNum, final String bankOfDeposit, final String bankOfAddr) {
        // Shared by the JSON-parse and IO failure paths, and always posted to the UI thread.
        final Runnable failed = new Runnable() {
            @Override
            public void run() {
                showTip("网络请求错误");
            }
        };
        // This is a plain thread, not a Worker, so neither onDestroy nor any cancel stops it.
        // Every UI change from it goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = WebConfig.getbindBankCardApi();
                    // The user is read again here, so the finish-or-advance check after success
                    // uses the current flags, not the user field read in init.
                    final User user = LoginHelper.getInstance().getCurrentUser();
                    OkHttpClient client = new OkHttpClient();
                    // The card number is sent without spaces and the address field is sent as
                    // cityCode. Mobile and token come from the current user.
                    FormBody body = new FormBody.Builder()
                            .add("bankName", bankName)
                            .add("cardNum", cardNum.replace(" ", ""))
                            .add("bankBranch", bankOfDeposit)
                            .add("cityCode", bankOfAddr)
                            .add("mobile", user.mMobileNum)
                            .add("token", user.mToken)
                            .add("from", "android")
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                    // The call blocks this thread. A network failure throws IOException, which
                    // leads to the generic error tip.
                    Response response = client.newCall(request).execute();
                    String result = response.body().string();
                    System.out.println(url);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A code of 0 means success. Any other code shows the server message,
                            // and a body that is no JSON, like an IO error, shows a network error.
                            final int code = jsonObject.optInt("code");
                            final String msg = jsonObject.optString("message");
                            Log.e("获取返回的信息", code+"--------"+msg);
                            if (code == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success it refreshes user info and closes the
                                        // progress sheet, then either finishes with code 100 or
                                        // moves to the pay-password page.
                                        LoginHelper.getInstance().updateUserInfo();
                                        if (uiSheetView!=null)
                                            uiSheetView.dismiss();
                                        if (user.isHasPayPassword()&&user.mStatusPassword==1) {
                                            setResult(100);
                                            finish();
                                        } else {
                                            // Page 2 exists only when the pay-password page was
                                            // added in init(). The check above uses the same
                                            // condition, so this branch runs only when that page
                                            // is present.
                                            viewpager.setCurrentItem(2);
                                        }

                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTip(msg);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(failed);
                        }
                    }
                } catch (IOException e) {
                    runOnUiThread(failed);
                }
            }
        }).start();
    }

    /**
     * 对银行卡格式化
     */
    private String formBankCard(String str) {
        // Inserts a space after each group of four digits that is followed by another digit, so no
        // space is left at the end. Example: "12345678" becomes "1234 5678", and "123456789"
        // becomes "1234 5678 9".
        String regex = "([\\d]{4})(?=\\d)";
        return str.replaceAll(regex, "$1 ");
    }

    /**
     * Cancels whatever request worker holds, not only a bank-list load.
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * 获取网络获取银行列表
     */
    private void startLoadBankData() {
        // Starting a bank-list load cancels any real-name or pay-password request still in worker.
        stopLoadData();
        worker = new Worker() {
            BankModel model;

            @Override
            protected void run() {
                try {
                    model = OnlineDataHelper.getBankProject();
                } catch (HttpRequestException e) {
                    model = new BankModel();
                    model.setMessage(e.getMessage());
                    model.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (model.isAvailable()) {
                    if (model.dataList != null && !model.dataList.isEmpty()) {
                        // Only a non-empty list replaces data, so an empty reply keeps the list
                        // loaded earlier.
                        data = model.dataList;
                    }
                } else {
                    // loadRetries is never reset. Values 0, 1 and 2 pass the check, so the
                    // activity makes at most three retries in total across all visits to page 1.
                    if (loadRetries++ < 3 && NetworkHelper.isNetworkAvailable(NoviceGuideActivity.this)) {
                        // A failed bank-list load retries itself at most three times while the
                        // network is reported available. Else it stops, so data stays empty and the
                        // bank-list button asks the user to check the network.
                        startLoadBankData();
                    }
                }
            }
        };
        WorkerManager.submit(worker);
    }

    /**
     * 第一步:实名验证
     */
    private void doRealName(final String realName, final String idCard) {
        // Cancels any request still in worker before this one takes its place.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        worker = new Worker() {
            BaseModel model = null;

            @Override
            protected void run() {
                try {
                    model = OnlineDataHelper.getRealNameCheck(realName, idCard);
                } catch (HttpRequestException e) {
                    model = new BaseModel();
                    model.setErrorCode(e.getErrorCode());
                    model.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // The progress sheet closes before either outcome is shown.
                if (uiSheetView != null)
                    uiSheetView.dismiss();
                // On success the verified name goes into the card-holder field, user info is
                // refreshed and the pager moves to page 1, whose listener then starts the
                // bank-list load.
                if (model.isAvailable()) {
                    if (tvBbcCardHoster!=null)
                        tvBbcCardHoster.setText(StringUtils.getUserName(realName));
                    //更新用户信息
                    LoginHelper.getInstance().updateUserInfo();
                    viewpager.setCurrentItem(1);
                } else {
                    showTip(model.getMessage());
                }
            }
        };
        WorkerManager.submit(worker);
    }


    @Override
    protected void onDestroy() {
        // Both workers are cancelled here. The card-binding thread keeps running, and showTip's
        // check covers its late replies.
        super.onDestroy();
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        if (infoWorker != null) {
            infoWorker.cancel();
        }
        if (uiSheetView != null)
            uiSheetView = null;
    }

    private void showTip(String msg) {
        // The binding thread may answer after the user has left the screen: it then shows nothing.
        if (isFinishing()) {
            return;
        }
        // Any open sheet, including a progress sheet, is dismissed first, so an error tip also
        // ends the progress display.
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(this, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button dismisses whatever sheet uiSheetView points at when it is pressed,
                // which is normally this tip.
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }
}
