/*
 * Collects a real name and an ID card number and checks them on the device. It then sends them to
 * OnlineDataHelper.getRealNameCheck in a Worker while a progress sheet is shown. On success the
 * current user is marked as verified with that name, saved through UserCacheController, and the
 * activity finishes with result code 100. On failure the message from the response or from the
 * request exception is shown. worker holds the pending check, which is cancelled by dismissing the
 * progress sheet or by destroying the activity.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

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
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView.OnDismissListener;

public class RealNameActivity extends BaseActivity {

	//用户真实姓名
	private EditText etRnName;
	//身份证号码
	private EditText etRnId;
	//提交
	private Button btnRnSubmit;
	//提示框
	private UiSheetView uiSheetView;

	private Worker worker;
	@Override
	public View onViewCreat() {
		View view = View.inflate(this, R.layout.activity_real_name, null);
		setTitle("实名认证");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		etRnName = (EditText) findViewById(R.id.et_rn_name);
		etRnId = (EditText) findViewById(R.id.et_rn_id);
		btnRnSubmit = (Button) findViewById(R.id.btn_rn_submit);
		btnRnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String realName = etRnName.getText().toString();
				final String idCard = etRnId.getText().toString();
				// Checks run in order: empty name, empty ID, then ID format. Only the first
				// failure is shown as a tip, and no request is sent.
				if(TextUtils.isEmpty(realName)){
					uiSheetView = new UiSheetView(RealNameActivity.this, 1);
					uiSheetView.setMessage("请输入姓名");
					uiSheetView.setPositiveButton("确定", null);
					uiSheetView.show();
				}else if(TextUtils.isEmpty(idCard)){
					uiSheetView = new UiSheetView(RealNameActivity.this, 1);
					uiSheetView.setMessage("请输入身份证号码");
					uiSheetView.setPositiveButton("确定", null);
					uiSheetView.show();
				}else if(!StringUtils.isIDCardNum(idCard)){
					uiSheetView = new UiSheetView(RealNameActivity.this, 1);
					uiSheetView.setMessage("请输入正确的身份证号码");
					uiSheetView.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							uiSheetView.dismiss();
						}
					});
					uiSheetView.show();
				}else{
					//隐藏键盘
					UiUtils.hideInputMethod(RealNameActivity.this);
					//实名认证
					uiSheetView = new UiProgressSheetView(RealNameActivity.this, 1);
					uiSheetView.setMessage("正在实名认证...");
					uiSheetView.show();
					// Dismissing the progress sheet cancels the pending check and clears the
					// field.
					uiSheetView.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							worker.cancel();
							worker = null;
						}
					});
					doRealName(realName, idCard);
				}
			}
		});
	}

	private void doRealName(final String realName,final String idCard){
		// A check still pending from an earlier submit is cancelled, so only the newest request's
		// result reaches onPostRun.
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
				if(uiSheetView != null){
					uiSheetView.dismiss();
				}
				if(model.isAvailable()){
					// The cached user is updated in place and saved, with real-name status 1 and
					// the submitted name.
					User user = LoginHelper.getInstance().getCurrentUser();
					UserCacheController controller = UserCacheController.getPreferences();
					user.setmRealName(realName);
					user.setmStatusRealName(1);
					controller.setUser(user);
					//设置返回值
					RealNameActivity.this.setResult(100);
					finish();
				}else{
					uiSheetView = new UiSheetView(RealNameActivity.this, 1);
					uiSheetView.setMessage(model.getMessage());
					uiSheetView.setPositiveButton("确定", null);
					uiSheetView.show();
				}
			}
		};
		WorkerManager.submit(worker);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(worker != null){
			worker.cancel();
			worker = null;
		}
		if(uiSheetView != null){
			uiSheetView = null;
		}
	}
}
