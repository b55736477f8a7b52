/*
 * Loads the online list of non-fixed projects when the screen is created and again on every
 * resume, while a MonthUpFragment fills the container. Each load first cancels the one before, and
 * onDestroy cancels the last. The registered listener receives null first and then each project
 * whose classId is 6, or only null when the response is not available.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.fragment.MonthUpFragment;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;

public class MonthupDetailActivity extends BaseActivity {

	private Worker worker;

	/**
	 * Set through setOnLoadMonthUpSucess and called from onPostRun each time a load finishes.
	 */
	private OnLoadMonthUpSucess monthUpSucess;

	public interface OnLoadMonthUpSucess {
		void onSucess(ProjectModel model);
	}

	/**
	 * 活期
	 */
	public interface OnLoadCurrentSucess {
		void onSucess(ProjectModel model);
	}

	@Override
	public View onViewCreat() {
		View view = View.inflate(this, R.layout.activity_monthup_detail, null);
		setTitle("月跃升");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startLoadData();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.contains, new MonthUpFragment()).commit();
	}

	private void stopLoadData() {
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}

	public void startLoadData() {
		stopLoadData();
		// With no network no worker is submitted, so the listener is not called for this load.
		if (NetworkHelper.isNetworkAvailable(this)) {
			worker = new Worker() {
				ProjectModelList modelList = null;

				@Override
				protected void run() {
					try {
						modelList = OnlineDataHelper.getNoFixedList();
					} catch (HttpRequestException e) {
						modelList = new ProjectModelList();
						modelList.setErrorCode(e.getErrorCode());
					}
				}

				@Override
				protected void onPostRun() {
					super.onPostRun();
					if (modelList.isAvailable()) {
						// For a list holding two projects of classId 6, the listener is called
						// three times: null, then each match in list order.
						monthUpSucess.onSucess(null);
						for (ProjectModel model : modelList.projectModelList) {
							if (model.classId == 6) {
								monthUpSucess.onSucess(model);
							}
						}
					} else {
						monthUpSucess.onSucess(null);
					}
				}
			};
			WorkerManager.submit(worker);
		}
	}

	public void setOnLoadMonthUpSucess(OnLoadMonthUpSucess sucess) {
		this.monthUpSucess = sucess;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startLoadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLoadData();
	}
}
