/*
 * Explains card binding and starts NoviceGuideActivity for a result. Only result 100 for
 * REQUEST_GUIDE closes this screen, so backing out of the guide lands here again.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;

/**
 * 绑定银行卡提示：按钮进入新手引导（实名认证、绑定银行卡、设置支付密码），完成后返回 100
 */
public class BindBankCardTipActivity extends BaseActivity {

    /**
     * Lets onActivityResult ignore results from any other request.
     */
    private static final int REQUEST_GUIDE = 1;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_bind_bank_card_tip, null);
        setTitle("绑定银行卡");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_bind_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BindBankCardTipActivity.this, NoviceGuideActivity.class), REQUEST_GUIDE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guide returns 100 once the card is bound; the caller gets the same result.
        if (requestCode == REQUEST_GUIDE && resultCode == 100) {
            setResult(100);
            finish();
        }
    }
}
