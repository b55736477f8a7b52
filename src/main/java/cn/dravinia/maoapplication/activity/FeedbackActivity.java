/*
 * Collects a feedback text and a contact detail, then sends them with the device model and OS
 * release. A TextWatcher on the content field shows the hint view only while the text is empty.
 * The send button checks content first, then contact, and builds a Worker that calls
 * OnlineDataHelper.getFeedBack. Its onPostRun toasts the returned message and closes the screen on
 * success. The single worker field holds the current request: a new send cancels the old one, and
 * onDestroy cancels whatever remains.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;

/**
 * * 意见反馈界面*
 */
public class FeedbackActivity extends BaseActivity {

    private EditText etFbContent;
    private TextView tvFbHint;
    private EditText etFbContact;
    private Button btnFbSend;
    /**
     * At most one request is held here; it is replaced on each valid send and cleared in
     * onDestroy.
     */
    private Worker worker; // 网络工作线程

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_feedback, null);
        setTitle("意见反馈");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        etFbContent = (EditText) findViewById(R.id.et_fb_content);
        tvFbHint = (TextView) findViewById(R.id.tv_fb_hint);
        etFbContact = (EditText) findViewById(R.id.et_fb_contact);
        btnFbSend = (Button) findViewById(R.id.btn_fb_send);

        //反馈意见输入监听
        etFbContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field instead of s; an empty string shows the hint and any character
                // hides it.
                String text = etFbContent.getText().toString();
                if (text == null || text.isEmpty() || text.length() < 1) {
                    tvFbHint.setVisibility(View.VISIBLE);
                } else {
                    tvFbHint.setVisibility(View.GONE);
                }
            }
        });

        //发送按钮监听
        btnFbSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String content = etFbContent.getText().toString();
                final String contact = etFbContact.getText().toString();
                // 手机型号
                final String phoneInfo = android.os.Build.MODEL + "(" + android.os.Build.VERSION.RELEASE + ")";

                // Content is checked before contact, so when both are empty only the content
                // message appears.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this, "请输入意见或建议", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(contact)) {
                    Toast.makeText(FeedbackActivity.this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
                } else {
                    // 结束之前的worker
                    if (worker != null) {
                        worker.cancel();
                        worker = null;
                    }
                    // 提交反馈
                    worker = new Worker() {
                        BaseModel model = null; // 反馈

                        @Override
                        protected void run() {
                            try {
                                //反馈意见
                                model = OnlineDataHelper.getFeedBack(contact, content, phoneInfo);
                            } catch (HttpRequestException e) {
                                // The failure is wrapped in a BaseModel so onPostRun reads the
                                // same fields whether or not the request threw.
                                e.printStackTrace();
                                model = new BaseModel();
                                model.setErrorCode(e.getErrorCode());
                                model.setMessage(e.getMessage());
                            }
                        }

                        @Override
                        protected void onPostRun() {
                            super.onPostRun();
                            // 修改UI
                            if (model.isAvailable()) {// 成功
                                Toast.makeText(FeedbackActivity.this, model.getMessage(), Toast.LENGTH_SHORT).show();
                                // 退回
                                finish();
                            } else {// 失败
                                Toast.makeText(FeedbackActivity.this, model.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // 提交
                    WorkerManager.submit(worker);
                }
                // Printed on every tap, even when a check fails, because it sits after the
                // if-chain.
                System.out.println(phoneInfo);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清空工作线程
        if (worker != null) {
            // Cancels any request still pending when the screen is destroyed.
            worker.cancel();
            worker = null;
        }
    }
}
