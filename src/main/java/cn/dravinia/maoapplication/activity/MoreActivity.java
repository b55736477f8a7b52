/*
 * Shows the More menu and routes taps on its four rows: an update check, feedback, sharing and the
 * about screen. The update check shows a progress sheet and runs OnlineDataHelper.checkUpdate in a
 * Worker. When the check finishes, it either offers the new version with its changelog and a
 * button that opens the install link, or shows a tip that the app is current. uiSheetView holds
 * the current tip sheet, which showTip replaces. worker holds the latest update check so that
 * onDestroy can cancel it.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.UpdateModel;
import cn.dravinia.maoapplication.views.ShareView;

import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

/**
 * 更多界面
 */
public class MoreActivity extends BaseActivity implements OnClickListener {

	//更新
	private LinearLayout llMoreUpdate;
	
	//意见反馈
	private LinearLayout llMoreFeedback;
	
	//分享
	private LinearLayout llMoreShare;
	
	//关于
	private LinearLayout llMoreAbout;
	
	private UiSheetView uiSheetView;
	
	/**
	 * Only the most recently submitted update check is kept here; a second tap replaces the
	 * reference.
	 */
	private Worker worker;
	
	@Override
	public View onViewCreat() {
		View view = View.inflate(this, R.layout.activity_more, null);
		setTitle("更多");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		llMoreUpdate = (LinearLayout) findViewById(R.id.ll_more_update);
		llMoreFeedback = (LinearLayout) findViewById(R.id.ll_more_feedback);
		llMoreShare = (LinearLayout) findViewById(R.id.ll_more_share);
		llMoreAbout = (LinearLayout) findViewById(R.id.ll_more_about);
		
		llMoreUpdate.setOnClickListener(this);
		llMoreFeedback.setOnClickListener(this);
		llMoreShare.setOnClickListener(this);
		llMoreAbout.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_more_update:
			//检查更新
			final UiProgressSheetView uiProgressSheetView = new UiProgressSheetView(this, 1);
			uiProgressSheetView.setMessage("检测更新...");
			uiProgressSheetView.show();
			worker = new Worker() {
				UpdateModel updateModel = null;
				@Override
				protected void run() {
					updateModel = OnlineDataHelper.checkUpdate(MoreActivity.this);
				}
				@Override
				protected void onPostRun() {
					super.onPostRun();
					// Both sheets are closed before the result is shown, so neither the progress
					// sheet nor an earlier tip stays under the new one.
					if(uiProgressSheetView != null){
						uiProgressSheetView.dismiss();
					}
					if(uiSheetView != null){
						uiSheetView.dismiss();
					}
					// A null model is taken to mean that no newer version is available.
					if(updateModel != null){
						System.out.println(updateModel.toString());
						final UiSheetView sheetView = new UiSheetView(MoreActivity.this, 1);
						sheetView.setTitle("新版本");
						sheetView.setMessage("版本号："+updateModel.getVersionShort()+"\n更新日志：\n"+updateModel.getChangelog());
						sheetView.setNegativeButton("取消", new OnClickListener() {
							@Override
							public void onClick(View v) {
								sheetView.dismiss();
							}
						});
						sheetView.setPositiveButton("立即升级", new OnClickListener() {
							@Override
							public void onClick(View v) {
								sheetView.dismiss();
								//跳转到浏览器
								Intent intent = new Intent();
								// The VIEW action with the install URL lets the system pick an
								// app, such as a browser, to open the link.
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(updateModel.getInstallUrl());
								intent.setData(content_url);
						        startActivity(intent);
							}
						});
						sheetView.show();
					}else{
						showTip("当前已经是最新版本");
					}
				}
			};
			WorkerManager.submit(worker);
			break;
		case R.id.ll_more_feedback:
			//意见反馈
			Intent intent = new Intent(this,FeedbackActivity.class);
			// Feedback and About both get the same text as this screen's title under the back_name
			// extra.
			intent.putExtra("back_name", "更多");
			startActivity(intent);
			break;
		case R.id.ll_more_share:
			//分享
			ShareView shareView = new ShareView(this);
			shareView.show();
			break;
		case R.id.ll_more_about:
			//关于
			Intent intent2 = new Intent(this,AboutActivity.class);
			intent2.putExtra("back_name", "更多");
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the previous tip before creating a new one, so the field refers to the sheet on
	 * screen and its confirm button closes that same sheet.
	 */
	private void showTip(String msg){
		if(uiSheetView != null){
			uiSheetView.dismiss();
		}
		uiSheetView = new UiSheetView(this,1);
		uiSheetView.setMessage(msg);
		uiSheetView.setNegativeButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				uiSheetView.dismiss();
			}
		});
		uiSheetView.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses an open sheet so it does not outlive the activity window, and cancels an update
		// check still running so that it shows no sheet afterwards.
		if(uiSheetView != null){
			uiSheetView.dismiss();
		}
		if(worker != null){
			worker.cancel();
		}
	}
}
