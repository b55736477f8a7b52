/*
 * Lets the logged-in user unbind their bank card after entering an ID card number and the payment
 * password. init shows the current card through StringUtils and wires two buttons: one opens
 * FindPayPasswordActivity, the other validates the input and calls doUnbundling. doUnbundling
 * submits a Worker whose run performs the unbind request and whose onPostRun either clears the
 * bank fields on the cached user and moves the host ReplaceBankCardActivity to page 1, or shows
 * the error. The worker field holds at most one pending request: a new submission cancels the
 * previous one, and onDestroy cancels any that is left. Every error message, from validation or
 * from the request, goes through showTip.
 */
package cn.dravinia.maoapplication.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.FindPayPasswordActivity;
import cn.dravinia.maoapplication.activity.ReplaceBankCardActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 解绑银行卡
 */

public class RemoveCardFragment extends Fragment{
    private TextView tvRbcOldCard;
    private EditText etRbcId;
    private EditText etRbcPayPwd;
    private TextView tvRbcForget;
    private Button btnRbcRemove;

    /**
     * The sheet most recently opened by showTip, kept so the next tip can dismiss it before a new
     * one is built.
     */
    private UiSheetView uiSheetView;
    /**
     * The pending unbind request, or null; doUnbundling and onDestroy cancel it before dropping
     * the reference.
     */
    private Worker worker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remove_bank_card, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tvRbcOldCard = (TextView) view.findViewById(R.id.tv_rbc_old_card);
        etRbcId = (EditText) view.findViewById(R.id.et_rbc_id);
        etRbcPayPwd = (EditText) view.findViewById(R.id.et_rbc_pay_pwd);
        tvRbcForget = (TextView) view.findViewById(R.id.tv_rbc_forget);
        btnRbcRemove = (Button) view.findViewById(R.id.btn_rbc_remove);

        // The user is read without a null check, so this screen requires a logged-in user when its
        // view is created.
        User user = LoginHelper.getInstance().getCurrentUser();
        tvRbcOldCard.setText(StringUtils.bankCardForLast4Char(user.getmBankNum()));

        tvRbcForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FindPayPasswordActivity.class));
            }
        });

        btnRbcRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String idCardNum = etRbcId.getText().toString();
                String payPwd = etRbcPayPwd.getText().toString();

                // The checks run in order (empty ID, ID format, empty password), and the first one
                // that fails shows its tip and returns. With both fields empty, only the ID prompt
                // appears.
                if (TextUtils.isEmpty(idCardNum)) {
                    showTip("请输入身份证号");
                    return;
                }

                if (!StringUtils.isIDCardNum(idCardNum)) {
                    showTip("请输入正确的身份证号");
                    return;
                }

                if (TextUtils.isEmpty(payPwd)) {
                    showTip("请输入支付密码");
                    return;
                }
                doUnbundling(idCardNum, payPwd);
            }
        });

    }

    private void doUnbundling(final String idCardNum, final String payPwd) {
        // A request still pending from an earlier tap is cancelled and dropped before a new one is
        // built, so this fragment tracks only one request.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        worker = new Worker() {
            // run assigns this on the success path and on the HttpRequestException path, so
            // onPostRun reads either the server result or an error model.
            BaseModel model = null;

            @Override
            protected void run() {
                try {
                    model = OnlineDataHelper.getUnBundlingBankCard(idCardNum, payPwd);
                } catch (HttpRequestException e) {
                    // The exception is wrapped in a BaseModel carrying its code and message, so
                    // failures reach the same isAvailable/getMessage branch in onPostRun as
                    // server-side rejections.
                    model = new BaseModel();
                    model.setErrorCode(e.getErrorCode());
                    model.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (model.isAvailable()) {
                    //1.更新本地缓存user
                    LoginHelper.getInstance().updateUserInfo();
                    // The bank number, name and bind time are blanked on the current user after
                    // the refresh call and then saved through UserCacheController, so the cached
                    // user no longer carries the removed card.
                    User user = LoginHelper.getInstance().getCurrentUser();
                    UserCacheController controller = UserCacheController.getPreferences();
                    user.setmBankNum("");
                    user.setmBankName("");
                    user.setmBindBankTime("");
                    controller.setUser(user);
                    //2.切换到ViewPager的下一页
                    ((ReplaceBankCardActivity) getActivity()).setCurrentItem(1);
                    //3.帮用户清除弹出窗口
                    if (uiSheetView != null) {
                        uiSheetView = null;
                    }
                } else {
                    // On failure the message comes from the server response or from the caught
                    // HttpRequestException.
                    showTip(model.getMessage());
                }
            }
        };
        // WorkerManager runs the worker: run performs the request, and onPostRun handles the
        // result.
        WorkerManager.submit(worker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An unbind request still running is cancelled, so its result reaches no detached page.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * Any sheet already shown is dismissed first, so tips replace each other instead of stacking.
     * The single button dismisses whichever sheet the field holds when it is clicked.
     */
    private void showTip(String msg) {
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView(getActivity(), 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }
}
