/*
 * Lets the user set a pay password. The submit button passes both fields to doCheckOnline, which
 * rejects empty or mismatched input with a tip sheet. Otherwise it shows a progress sheet and
 * starts a Worker that sends the change request. On success the cached current user is marked as
 * having a pay password and the activity finishes with result 100; on failure the server or error
 * message is shown. Tips and the progress sheet share the uiSheetView field, and worker holds the
 * single request in flight.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.User;

import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

public class SetPayPasswordActivity extends BaseActivity {

    private EditText dealPassword;
    private EditText subdealPassword;
    private Button btnSubmit;
    private TextView tvTip;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_set_pay_password, null);
        setTitle("设置支付密码");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvTip = (TextView) findViewById(R.id.tvTip);
        dealPassword = (EditText) findViewById(R.id.dealPassword);
        subdealPassword = (EditText) findViewById(R.id.subdealPassword);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        // With the isInvest extra, which TasteInvestActivity sends when no pay password is set,
        // only the button and tip wording change to the invest flow; the submit logic is the same
        // either way.
        boolean isInvest = getIntent().getBooleanExtra("isInvest", false);
        if (isInvest){
            btnSubmit.setText("下一步");
            tvTip.setText("温馨提示：为保证您的资金安全，请先设置支付密码");
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deal1 = dealPassword.getText().toString();
                String deal2 = subdealPassword.getText().toString();
                doCheckOnline(deal1, deal2);
            }
        });
    }

    private UiSheetView uiSheetView;

    /**
     * Any sheet already shown is dismissed first, the progress sheet included, because tips and
     * progress share this one field.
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

    private void doCheckOnline(String deal1, String deal2) {
        if (TextUtils.isEmpty(deal1) || TextUtils.isEmpty(deal2)) {

            showTip("请输入支付密码或确认密码");

            return;
        }

        // The two fields are compared exactly, so spaces count; e.g. "1234" and "1234 " give the
        // mismatch tip.
        if (!deal1.equals(deal2)) {

            showTip("两次密码不一致");

            return;
        }

        uiSheetView = new UiProgressSheetView(this, 1);
        uiSheetView.setMessage("正在设置支付密码...");
        uiSheetView.show();
        // Dismissing the progress sheet cancels and clears the running request.
        uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
            @Override
            public void onDismiss() {
                worker.cancel();
                worker = null;
            }
        });

        doHttpRequest(deal1, deal2);
    }

    private Worker worker;

    private void doHttpRequest(final String deal1, final String deal2) {
        // An earlier request is cancelled first, so worker tracks at most one request.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }

        worker = new Worker() {

            BaseModel object;

            @Override
            protected void run() {
                try {
                    // Both fields go to the server. The catch turns an HTTP failure into a
                    // BaseModel with its error code and message, so onPostRun handles success and
                    // failure alike through isAvailable.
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

                if (uiSheetView != null) {
                    uiSheetView.dismiss();
                }
                if (object.isAvailable()) {
                    User user = LoginHelper.getInstance().getCurrentUser();
                    UserCacheController controller = UserCacheController.getPreferences();
                    // TasteInvestActivity checks these two fields before it asks for a pay
                    // password, so they are set together and written back to the user cache.
                    user.setHasPayPassword(true);
                    user.setmStatusPassword(1);
                    controller.setUser(user);
                    setResult(100);
                    finish();

                } else {
                    showTip(object.getMessage());

                }
            }
        };

        WorkerManager.submit(worker);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending when the activity is destroyed.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }
}
