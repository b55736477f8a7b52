/*
 * Shows the current user's bank card as a one-row list. The row is built from the bank fields
 * stored on the logged-in User, with no request. The list is filled when the view is created and
 * refilled on each resume.
 */
package cn.dravinia.maoapplication.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.adapter.MyBankAdapter;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.model.BankCard;
import cn.dravinia.maoapplication.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 银行卡信息
 */
public class MyBankCardActivity extends BaseActivity {

	private ListView mListView;
	private MyBankAdapter mAdapter;

	@Override
	public View onViewCreat() {
		View view = View.inflate(this, R.layout.activity_my_bank_card, null);
		setTitle("我的银行卡");
		mListView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new MyBankAdapter(this);
		mListView.setAdapter(mAdapter);
		startLoadData();
		return view;
	}
	@Override
	protected void onResume() {
		super.onResume();

		// With no user, or no bank card number on the current user, the screen closes instead of
		// showing an empty card.
		User user = LoginHelper.getInstance().getCurrentUser();
		if (user == null || TextUtils.isEmpty(user.mBankNum)) {
			finish();
		} else {
			startLoadData();
		}
	}
	
	/**
	 * Builds a fresh list on each call and replaces the adapter's data; with no user the list is
	 * empty and the adapter ends up cleared.
	 */
	private void startLoadData(){
		List<BankCard> list = new ArrayList<BankCard>();
		User user = LoginHelper.getInstance().getCurrentUser();
		if(user != null){
			BankCard bankCard = new BankCard();
			bankCard.bankName = user.mBankName;
			bankCard.cardNum = user.mBankNum;
			// The bind time keeps only its first ten characters, so a 19-character value becomes
			// its 10-character prefix. A non-empty value shorter than ten characters would make
			// substring throw.
			if(user.mBindBankTime != null && user.mBindBankTime.length() > 0){
				bankCard.bindTime = user.mBindBankTime.substring(0, 10);
			}
			bankCard.cardType = "储蓄卡";
			list.add(bankCard);
		}
		if (mAdapter != null) {
			mAdapter.clearData();
			mAdapter.setDataList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
