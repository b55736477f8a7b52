/*
 * Confirms an investment of one 体验金 card in one project. init reads the project and the card list
 * from the intent extras, binds the views and fills them; initData shows the rate, the term and
 * the summed balance. Picking a card in selectTaste sets experienceCardId and shows that card's
 * amount and expected income. The invest button then either asks for the pay password and calls
 * doSubmmit, or opens SetPayPasswordActivity with isInvest when the user has none. doSubmmit runs
 * the request on a Worker and, on success, refreshes the user info and finishes with result 100.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.TasteMoneyModelList;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiListSheetView;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 体验金投资页面
 */
public class TasteInvestActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTasteInvestProjectTitle;
    private TextView tvTasteInvestMode;
    private TextView tvTasteInvestIncome;
    private TextView tvTasteInvestDate;
    private LinearLayout llTasteInvestSelect;
    private TextView tvTasteInvestTitle;
    private TextView tvTasteInvestBalance;
    private TextView tvTasteInvestTotal;
    private TextView tvTasteInvestExpectIncome;
    private Button btnTasteInvest;
    private ProjectModel project;
    /**
     * The card list is taken from tasteModelList.dataList. Its order matches the labels built in
     * selectTaste, so one list position indexes both.
     */
    private List<TasteMoneyModelList.TasteMoneyModel> tasteModel;
    private TasteMoneyModelList tasteModelList;
    //体验金的id
    private long experienceCardId = 0;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_taste_invest, null);
        setTitle("确认投资");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        // The tasteMoney extra must be present, since its dataList is read on the next lines.
        project = (ProjectModel) intent.getSerializableExtra("project");
        tasteModelList = (TasteMoneyModelList) intent.getSerializableExtra("tasteMoney");
        tasteModel = tasteModelList.dataList;

        tvTasteInvestProjectTitle = (TextView) findViewById(R.id.tv_taste_invest_project_title);
        tvTasteInvestMode = (TextView) findViewById(R.id.tv_taste_invest_mode);
        tvTasteInvestIncome = (TextView) findViewById(R.id.tv_taste_invest_income);
        tvTasteInvestDate = (TextView) findViewById(R.id.tv_taste_invest_date);
        llTasteInvestSelect = (LinearLayout) findViewById(R.id.ll_taste_invest_select);
        tvTasteInvestTitle = (TextView) findViewById(R.id.tv_taste_invest_title);
        tvTasteInvestBalance = (TextView) findViewById(R.id.tv_taste_invest_balance);
        tvTasteInvestTotal = (TextView) findViewById(R.id.tv_taste_invest_total);
        tvTasteInvestExpectIncome = (TextView) findViewById(R.id.tv_taste_invest_expect_income);
        btnTasteInvest = (Button) findViewById(R.id.btn_taste_invest);

        llTasteInvestSelect.setOnClickListener(this);
        btnTasteInvest.setOnClickListener(this);

        initData();

    }

    private void initData() {
        if (project != null) {
            tvTasteInvestProjectTitle.setText(project.caption);
            tvTasteInvestMode.setText(project.payName);

            float apr = project.apr;
            SpannableString incomeSpannable;
            //是否拆分利息展示
            if (!project.isSplitShow) {
                // Without a split, the whole rate is one figure enlarged to scale 1.8.
                incomeSpannable = new SpannableString(StringUtils.
                        getAfterPoinrTwo(apr));

                StringUtils.
                        getCustomText(incomeSpannable
                                , StringUtils.getAfterPoinrTwo(apr), 1.8f);
            } else {
                // With a split, the base rate apr - splitRate is enlarged and the extra splitRate
                // follows at normal size after a plus sign; e.g. apr 12 and splitRate 2 show 10
                // and 2.
                incomeSpannable = new SpannableString(StringUtils.
                        getAfterPoinrTwo(apr - project.splitRate)
                        + "+" + StringUtils.
                        getAfterPoinrTwo(project.splitRate));

                StringUtils.
                        getCustomText(incomeSpannable
                                , String.valueOf(StringUtils.getAfterPoinrTwo(apr - project.splitRate)), 1.8f);

                StringUtils.
                        getCustomText(incomeSpannable, "\\+", 1.0f);

                StringUtils.
                        getCustomText(incomeSpannable
                                , String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1.0f);
            }

            tvTasteInvestIncome.setText(incomeSpannable);

            SpannableString dateSpannable = new SpannableString(project.termInfo);
            // Only the numeric part of termInfo is enlarged, to scale 1.6; the rest of the text
            // stays at normal size.
            String filter = StringUtils.getNumFromString(project.termInfo);
            StringUtils.getCustomText(dateSpannable, filter, 1.6f);
            tvTasteInvestDate.setText(dateSpannable);
        }

        if (tasteModelList != null) {
            // The balance sums every card's amount, not just the one picked later; an empty list
            // shows 0.
            float tasteBalance = 0;
            for (TasteMoneyModelList.TasteMoneyModel tasteMoneyModel :
                    tasteModel) {
                tasteBalance += tasteMoneyModel.amount;
            }
            tvTasteInvestBalance.setText(StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(tasteBalance)) + "元");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_taste_invest_select:

                // A missing or empty card list shows a tip instead of the picker.
                if (tasteModelList == null || tasteModel.size() <= 0) {
                    showTip("您没有可用体验金");

                } else {
                    selectTaste();
                }

                break;
            case R.id.btn_taste_invest:
                //判断体验金余额是否为空或者当前的体验金是否被选中

                if (tasteModelList != null && tasteModel.size() > 0 && experienceCardId != 0) {
                    // Both flags must hold; SetPayPasswordActivity sets these same two on success.
                    // Otherwise the user is sent to set a password with isInvest, and this screen
                    // stays open.
                    User currentUser = LoginHelper.getInstance().getCurrentUser();
                    if (currentUser.mStatusPassword == 1 && currentUser.hasPayPassword) {
                        final UiSheetView inputPwd = new UiSheetView(this, 0);
                        inputPwd.setTitle("请输入支付密码");
                        View view = View.inflate(this, R.layout.layout_input_pay_pwd, null);
                        final AutoCompleteTextView payPwd = (AutoCompleteTextView) view.findViewById(R.id.input_pay_pwd);
                        inputPwd.setView(view);
                        inputPwd.setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inputPwd.dismiss();
                            }
                        });
                        inputPwd.setPositiveButton("确认投资", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String pwd = payPwd.getText().toString();
                                // Blank or all-space input is refused with a toast; the text that
                                // is sent is not trimmed.
                                if (pwd != null && pwd.trim().length() > 0) {

                                    inputPwd.dismiss();

                                    uiSheetView = new UiProgressSheetView(TasteInvestActivity.this, 1);
                                    uiSheetView.setMessage("正在投资...");
                                    uiSheetView.show();
                                    // Dismissing the progress sheet cancels and clears the request
                                    // started just below.
                                    uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            worker.cancel();
                                            worker = null;
                                        }
                                    });

                                    doSubmmit(pwd);
                                } else {
                                    Toast.makeText(TasteInvestActivity.this, "请输入支付密码", Toast.LENGTH_SHORT).show();

                                }
                            }
                        });

                        inputPwd.show();
                    }else {
                        Intent intent = new Intent(TasteInvestActivity.this,SetPayPasswordActivity.class);
                        intent.putExtra("isInvest",true);
                        startActivity(intent);
                    }
                } else if (experienceCardId == 0) {
                    showTip("请选择投资体验金");

                } else {
                    showTip("您没有可用体验金");

                }
                break;
        }
    }

    private UiSheetView uiSheetView;
    private UiListSheetView uiListSheetView;

    /**
     * Tips and the progress sheet share uiSheetView, so a new tip first dismisses whatever is
     * showing.
     */
    private void showTip(String msg) {
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(this, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }

    private void selectTaste() {
        final List<String> list = new ArrayList<>();
        // Dates are formatted in GMT+8 as yyyy-MM-dd, so the shown expiry day does not depend on
        // the device time zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        for (TasteMoneyModelList.TasteMoneyModel tasteMoneyModel :
                tasteModel) {
            list.add("体验金:" + tasteMoneyModel.amount + "元  有效期至" + formatter.format(tasteMoneyModel.endTime));
        }

        // The list sheet is created once and reused. Its title, button, listener and data are set
        // again on every call.
        if (uiListSheetView == null) {
            uiListSheetView = new UiListSheetView(this, 1);
        }
        uiListSheetView.setTitle("选择体验金");
        uiListSheetView.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiListSheetView.dismiss();
            }
        });

        uiListSheetView.setOnItemClickListener(new UiListSheetView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Picking a card sets experienceCardId, which the invest button requires, and
                // shows the card's label and amount.
                experienceCardId = tasteModel.get(position).cardId;
                tvTasteInvestTitle.setText(list.get(position));
                tvTasteInvestTotal.setText(StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(tasteModel.get(position).amount)) + "元");
                // Expected income is amount × apr / 36500 × days; e.g. 1000 at apr 10 for 30 days
                // gives about 8.22 before formatting.
                tvTasteInvestExpectIncome.setText(StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo((tasteModel.get(position).amount * (project.apr * 1.0f / 36500) * project.days))) + "元");
                uiListSheetView.dismiss();
            }
        });

        uiListSheetView.setDataList(list);
        uiListSheetView.show();
    }

    private Worker worker;

    /**
     * Cancels and drops the tracked Worker, and does nothing when there is none.
     */
    private void stopWork() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    private void doSubmmit(final String payPassword) {
        // Any earlier request is cancelled, so only the new one reports back.
        stopWork();

        worker = new Worker() {
            BaseModel object;

            {
                // Pre-filled so the catch below can set the error code and message on it. When the
                // call throws, onPostRun sees this object.
                object = new BaseModel();
            }

            @Override
            protected void run() {

                try {
                    // Sends the project's borrowId, the entered pay password and the picked card
                    // id.
                    object = OnlineDataHelper.doExperienceInvested(project.borrowId
                            , payPassword
                            , experienceCardId);
                } catch (HttpRequestException e) {
                    object.setErrorCode(e.getErrorCode());
                    object.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                System.out.println(object.getErrorCode()+"---"+object.getMessage());

                if (uiSheetView != null) {
                    uiSheetView.dismiss();
                }
                if (object.isAvailable()) {
                    // Refreshes the user info before leaving, then returns result 100 with the
                    // server message under the key msg.
                    LoginHelper.getInstance().updateUserInfo();

                    Intent data = new Intent();
                    data.putExtra("msg", object.getMessage());
                    setResult(100, data);
                    finish();
                } else {
                    // An empty, non-null message is replaced by a generic retry prompt; any other
                    // message is shown as it is.
                    if (object.getMessage() != null && object.getMessage().length() < 1) {
                        showTip("投资失败，请重试");
                    } else {
                        showTip(object.getMessage());
                    }
                }
            }
        };

        WorkerManager.submit(worker);

    }

}
