/*
 * Screen for binding a bank card to the signed-in user. On creation it loads the supported-bank
 * list in one Worker and retries on failure; the watch-bank icon lists those names. As the card
 * number is typed it is regrouped into blocks of four. At display lengths 19 and 23 a second
 * Worker looks up the card's bank, which reveals the bank-name row and, when the bank needs them,
 * the branch and address rows. The bind button either repeats that lookup or posts the form on a
 * plain thread; on success it updates the cached user and closes the activity.
 */
package cn.dravinia.maoapplication.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BankInfoModel;
import cn.dravinia.maoapplication.model.BankModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;

import com.talnetro.mynavigationbar.view.UiListSheetView;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardFragment extends Fragment implements View.OnClickListener {
    /**
     * Supported banks from the last successful load; empty until one arrives, which the watch-bank
     * click treats as a network problem.
     */
    private List<BankModel.BankItemModel> data = new ArrayList<>();
    private ImageView ivBbcWatchBank;
    /**
     * Bank-list load; replaced each time startLoadData() runs, including on retries.
     */
    private Worker worker;
    /**
     * Card-info lookup; each new lookup cancels the previous one, so only the latest card number's
     * result is applied.
     */
    private Worker infoWorker;
    private Worker bindWorker;
    // Failed loads of the bank list retried so far.
    private int loadRetries;
    private TextView tvBbcCardHoster;//持卡人
    private EditText etBbcCardNum;//卡号
    private TextView tvBbcBankName;//所属银行
    private EditText etBbcBankOfDeposit;//开户支行
    private EditText etBbcBankOfAddr;//开户所在地

    private TableLayout tlBankNameView;
    private TableLayout tlOtherView;

    private Button btnBbcBind;

    /**
     * The one sheet on screen: showTip() and the bind progress sheet each dismiss it before
     * replacing it.
     */
    private UiSheetView uiSheetView;

    private User user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_bank_card, container, false);
        init(view);
        startLoadData();
        return view;
    }

    //初始化
    private void init(View view) {
        tvBbcCardHoster = (TextView) view.findViewById(R.id.tv_bbc_card_hoster);
        tvBbcBankName = (TextView) view.findViewById(R.id.tv_bbc_bank_name);
        etBbcCardNum = (EditText) view.findViewById(R.id.et_bbc_card_num);
        etBbcBankOfDeposit = (EditText) view.findViewById(R.id.et_bbc_bank_of_deposit);
        ivBbcWatchBank = (ImageView) view.findViewById(R.id.iv_bbc_watch_bank);

        tlBankNameView = (TableLayout) view.findViewById(R.id.tl_bank_name_view);
        tlOtherView = (TableLayout) view.findViewById(R.id.tl_other_view);
        etBbcBankOfAddr = (EditText) view.findViewById(R.id.et_bbc_bank_of_addr);
        btnBbcBind = (Button) view.findViewById(R.id.btn_bbc_bind);

        // Null when nobody is signed in, and the holder name then stays blank.
        user = LoginHelper.getInstance().getCurrentUser();
        if (user != null) {
            tvBbcCardHoster.setText(LoginHelper.getInstance().getDisplayName());
        }
        //银行卡号输入文本监听
        etBbcCardNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String cardNum = etBbcCardNum.getText().toString();
                // Spaces are inserted whenever the text length is a multiple of 5: typing 12345
                // gives 1234 5, and 1234 56789 becomes 1234 5678 9. setText re-enters this
                // watcher, but the new length (6 or 11 here) is no longer a multiple of 5, so the
                // regrouping happens only once.
                if (cardNum != null && cardNum.length() > 0 && cardNum.length() % 5 == 0) {
                    etBbcCardNum.setText(formBankCard(cardNum.trim()));
                    etBbcCardNum.setSelection(formBankCard(cardNum.trim()).length());
                }
                if (!cardNum.isEmpty()) {
                    // Once grouped, a 16-digit card is 19 characters and a 19-digit card is 23.
                    // Lengths outside 19 to 23 hide both rows, while 20 to 22 leave them as they
                    // were.
                    if (cardNum.length() < 19 || cardNum.length() > 23) {
                        tlBankNameView.setVisibility(View.GONE);
                        tlOtherView.setVisibility(View.GONE);
                    } else {
                        if (cardNum.length() == 19 || cardNum.length() == 23) {
                            // Spaces are stripped so the lookup sees digits only.
                            getBankCardInfo(cardNum.replace(" ", ""), false);
                        }
                    }
                }
            }
        });
        ivBbcWatchBank.setOnClickListener(this);
        btnBbcBind.setOnClickListener(this);
    }

    //格式化银行卡号
    private String formBankCard(String input) {
        // Adds a space after each run of four digits that another digit follows: 12345678 gives
        // 1234 5678 and 123456789 gives 1234 5678 9. An existing space breaks the run, so text
        // that is already grouped is not spaced twice.
        return input.replaceAll("([\\d]{4})(?=\\d)", "$1 ");
    }

    /**
     * 获取银行卡信息
     */
    private void getBankCardInfo(final String cardNum, final boolean isBind) {
        // Cancels any running lookup; the supported-bank load has its own worker and goes on.
        if (infoWorker != null) {
            infoWorker.cancel();
        }
        infoWorker = new Worker() {
            BankInfoModel model;

            @Override
            protected void run() {
                try {
                    // A failed request becomes a model holding the exception's message and code,
                    // so onPostRun() can show that message.
                    model = OnlineDataHelper.getBankCardInfo(cardNum);//传入参数为银行卡号
                } catch (HttpRequestException e) {
                    model = new BankInfoModel();
                    model.setMessage(e.getMessage());
                    model.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // Shows the bank name; isRequired "1" also reveals the branch and address rows,
                // which the bind button then requires.
                if (model.isAvailable()) {
                    BankInfoModel bankInfo = model;
                    tlBankNameView.setVisibility(View.VISIBLE);
                    tvBbcBankName.setText(bankInfo.bankName);
                    if (bankInfo.isRequired.equals("1")) {
                        tlOtherView.setVisibility(View.VISIBLE);
                    } else {
                        tlOtherView.setVisibility(View.GONE);
                    }
                } else {
                    if (isBind) {
                        showTip(model.getMessage());
                    } else {//自动查询时仅在卡号长度为19时提示
                        // cardNum has no spaces here, so 19 means a 19-digit card (display length
                        // 23); a failed lookup at 16 digits stays silent.
                        if (cardNum.length() == 19) {
                            showTip(model.getMessage());
                        }
                    }

                }

            }
        };
        WorkerManager.submit(infoWorker);
    }

    //按钮点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_bbc_watch_bank:
                //查询支持的银行
                if (data.size() > 0) {
                    List<String> bankNameList = new ArrayList<>();
                    for (BankModel.BankItemModel model : data) {
                        bankNameList.add(model.bankName);
                    }
                    final UiListSheetView bankView = new UiListSheetView(getActivity(), 1);
                    bankView.setTitle("已支持银行");
                    bankView.setDataList(bankNameList);//list集合里面为银行名称
                    bankView.setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bankView.dismiss();
                        }
                    });
                    bankView.show();

                } else {
                    showTip("请检查网络");
                }
                break;
            case R.id.btn_bbc_bind:
                //确认绑定
                final String bankName = tvBbcBankName.getText().toString();
                final String cardNum = etBbcCardNum.getText().toString().trim();
                final String bankOfDeposit = etBbcBankOfDeposit.getText().toString();
                final String bankOfAddr = etBbcBankOfAddr.getText().toString();

                // Checks run in order and stop at the first empty field; branch and address are
                // required only when the lookup revealed their rows.
                if (TextUtils.isEmpty(cardNum)) {
                    showTip("请输入银行卡号");
                    break;
                }
                if (tlOtherView.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(bankOfDeposit)) {
                        showTip("请输入开户支行");
                        break;
                    }
                    if (TextUtils.isEmpty(bankOfAddr)) {
                        showTip("请输入所在地");
                        break;
                    }
                }
                // Without a bank name there is nothing to send, so this click only reruns the
                // lookup with isBind true, which shows any error. Binding happens on a later
                // click, once the row is visible.
                if (tlBankNameView.getVisibility() != View.VISIBLE) {
                    getBankCardInfo(cardNum.replace(" ", ""), true);
                } else {
                    if (uiSheetView != null) {
                        uiSheetView.dismiss();
                    }
                    // The progress sheet stays up until the request thread replaces it through
                    // showTip() or dismisses it.
                    uiSheetView = new UiProgressSheetView(getActivity(), 1);
                    uiSheetView.setMessage("正在绑定银行卡...");
                    uiSheetView.show();
                    doBindBankCard(bankName, cardNum, bankOfDeposit, bankOfAddr);
                }
                break;
            default:
                break;

        }
    }

    //显示提示框
    private void showTip(String msg) {
        // A result that comes back after the fragment has left its activity shows nothing.
        if (getActivity() == null) {
            return;
        }
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        // Each tip replaces the current sheet, including the bind progress sheet.
        uiSheetView = new UiSheetView(getActivity(), 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }

    /**
     * 确认绑定银行卡数据请求
     */
    private void doBindBankCard(final String bankName, final String cardNum, final String bankOfDeposit, final String bankOfAddr) {
        // The activity is taken here: the thread's results reach the screen through it even once
        // the fragment has left it.
        final Activity activity = getActivity();
        // Shared response for unreadable replies and network errors, run on the UI thread through
        // the activity.
        final Runnable failed = new Runnable() {
            @Override
            public void run() {
                showTip("网络请求错误");
            }
        };
        // 子线程访问网络
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = WebConfig.getbindBankCardApi();
                    // This local user is the one updated on success; it hides the field of the
                    // same name.
                    User user = LoginHelper.getInstance().getCurrentUser();
                    // The card number is posted without spaces, while bank name, branch and
                    // address go as typed; mobile and token come from the signed-in user.
                    OkHttpClient client = new OkHttpClient();
                    //绑定银行卡方法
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

                    Response response = client.newCall(request).execute();
                    // Runs on a plain thread, outside the Worker pool, so onDestroy does not
                    // cancel it. The callbacks below can therefore run after the fragment has gone.
                    String result = response.body().string();
                    System.out.println(url);
                    // An empty body posts nothing back to the UI thread, so the progress sheet
                    // stays up.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // optInt gives 0 when code is missing, and the check below treats 0 as
                            // success.
                            final int code = jsonObject.optInt("code");
                            final String msg = jsonObject.optString("message");
                            Log.e("获取返回的信息", code + "--------" + msg);
                            if (code == 0) {//绑定成功
                                // The cached user gets the plain card number, the bank name and
                                // today's date as yyyy-MM-dd. It is saved through
                                // UserCacheController and LoginHelper refreshes before the
                                // activity closes.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (uiSheetView != null) {
                                            uiSheetView.dismiss();
                                        }
                                        showTip("银行卡绑定成功");
                                        UserCacheController controller = UserCacheController.getPreferences();
                                        user.setmBankNum(cardNum.replace(" ", ""));
                                        user.setmBankName(bankName);
                                        user.setmBindBankTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                                        controller.setUser(user);
                                        LoginHelper.getInstance().updateUserInfo();
                                        activity.finish();
                                    }
                                });

                            } else {    //绑定失败
                                // The server's message is shown as it came back.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTip(msg);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            activity.runOnUiThread(failed);
                        }
                    }


                } catch (IOException e) {
                    activity.runOnUiThread(failed);
                }
            }

        }).start();
    }

    /**
     * Does nothing when no load is running; otherwise it cancels the load and drops the reference,
     * so a stale result does not land.
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    private void startLoadData() {
        // Cancelling first keeps one bank-list load at a time, even when a retry calls this from
        // onPostRun().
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
                        // Only a non-empty list replaces data, so a successful but empty reply
                        // keeps the earlier list.
                        BindCardFragment.this.data = model.dataList;
                    }
                } else {
                    // Retries at most three times while the network reports available, so a server
                    // that keeps failing is not asked again and again.
                    if (loadRetries++ < 3 && NetworkHelper.isNetworkAvailable(getActivity())) {
                        // loadRetries goes up before the network check, so a failure while offline
                        // also uses up a try. Counts 0, 1 and 2 pass, which allows at most four
                        // loads in all.
                        startLoadData();
                    }
                }
            }
        };
        WorkerManager.submit(worker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both Worker jobs, so their onPostRun() no longer touches this fragment's views.
        stopLoadData();
        if (infoWorker != null) {
            infoWorker.cancel();
        }
        if (uiSheetView != null) {
            uiSheetView = null;
        }
        if (bindWorker != null) {
            bindWorker.cancel();
            bindWorker = null;
        }
    }

}
