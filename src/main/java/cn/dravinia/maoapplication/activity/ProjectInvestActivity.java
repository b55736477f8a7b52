/*
 * Runs the screen where the logged-in user confirms an investment in the project passed under the
 * "project" intent extra. init binds the views and initData fills them and adds two text watchers,
 * so each edit to the amount or red-packet field updates investMoney or redPacketMoney and
 * recomputes the total and expected income through setExpectIncome. showSelectRedPacket lets the
 * user type a cash red-packet amount or pick an investment red packet from the list that
 * startLoadPacket fetches in the background into investRedPacketList. The invest button runs a
 * Worker that refreshes the user from the server, checks the amount, what can still be invested
 * and the balance, then asks for the pay password. doSubmmit then posts the investment, and
 * doGetInvestGift looks up gifts before returning result 100 and closing. The uiSheetView and
 * uiListSheetView fields each hold one open sheet, and any older sheet is dismissed before a new
 * one is stored.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.UserCacheController;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.InvestGiftModelList;
import cn.dravinia.maoapplication.model.InvestRedPacketModelList;
import cn.dravinia.maoapplication.model.InvestRedPacketModelList.InvestRedPacketModel;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiListSheetView;
import com.talnetro.mynavigationbar.view.UiProgressSheetView;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/***
 * 投资页面
 */

public class ProjectInvestActivity extends BaseActivity implements OnClickListener {

	private TextView tvInvestProjectTitle;// 标题
	private TextView tvInvestMode;// 方式
	private TextView tvInvestIncome;// 预期年利率
	private TextView tvInvestDate;// 时间
	private LinearLayout llInvestMoenyTip;// 提示
	private TextView tvInvestBegin;// 起投
	private EditText etInvestMoney;// 投资金额
	private LinearLayout llInvestSelectType;// 显示可选的选择类型
	private TextView tvInvestTypeTitle;// 显示类型标题
	private LinearLayout llInvestInvestRed;// 投资红包
	private TextView tvInvestInvestRedTitle;// 投资红包显示的标题
	private EditText etInvestRedMoney;// 红包
	private TextView tvInvestTotal;// 合计金额
	private TextView tvInvestExpectIncome;// 预期收益
	private TextView tvInvestCanInvest;//可投金额
	private TextView tvInvestBalance;// 帐户余额
	private Button btnInvest;// 投资按钮

	//月涨标部分
	private LinearLayout llProjectMonthup;// 月涨标浮动区间
	private TextView tvProjectMonthupMax;// 月涨标最大年利率
	private TextView tvProjectMonthupMin;// 月涨标最小年利率
	
	/**
	 * The one open list sheet, either the red-packet type chooser or the investment red-packet
	 * list; each opener dismisses the previous one first.
	 */
	private UiListSheetView uiListSheetView;
	/**
	 * Shared message or progress sheet, replaced by showTip, the expiry and balance prompts and
	 * the "investing" progress sheet.
	 */
	private UiSheetView uiSheetView;
	/**
	 * Parsed from etInvestMoney, and 0 when the field is empty or cannot be parsed; it excludes
	 * red-packet money, which setExpectIncome and the submit path add on top.
	 */
	private float investMoney = 0.00f;// 投资总金额
	/**
	 * Holds either the typed cash red-packet amount or the amount of the chosen investment red
	 * packet, whichever input is visible.
	 */
	private float redPacketMoney = 0.00f;// 红包金额
	private ProjectModel project;// 项目
	private User user;

	/**
	 * Parallel to investRedPackets: title i describes packet i. Both lists are filled together in
	 * showSelectRedPacket and read by the same position in selectInvestRedPacket.
	 */
	private List<String> investRedPacketTitle;// 投资红包提示文字
	private List<InvestRedPacketModelList.InvestRedPacketModel> investRedPackets;// 投资红包
	/**
	 * Last fetch from startLoadPacket that succeeded and had data; it stays null until one
	 * arrives, and a failed fetch leaves the older list in place.
	 */
	private InvestRedPacketModelList investRedPacketList;
	private Worker packetWork;
	/**
	 * cardNum of the chosen investment red packet, sent to the server only when llInvestInvestRed
	 * is visible.
	 */
	private String redPacketId;// 红包Id

	/**
	 * Inflates the page layout, returns it as the root view and sets the page title.
	 */
	@Override
	public View onViewCreat() {
		View root = View.inflate(this, R.layout.activity_project_invest, null);
		setTitle("确认投资");
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Reads the current user and the project extra and creates the two empty packet lists before
	 * initData, so later clear and add calls never meet null lists.
	 */
	private void init() {
		user = LoginHelper.getInstance().getCurrentUser();
		project = (ProjectModel) getIntent().getSerializableExtra("project");
		investRedPackets = new ArrayList<InvestRedPacketModel>();
		investRedPacketTitle = new ArrayList<String>();
		tvInvestProjectTitle = (TextView) findViewById(R.id.tv_invest_project_title);// 标题
		tvInvestMode = (TextView) findViewById(R.id.tv_invest_mode);// 方式
		tvInvestIncome = (TextView) findViewById(R.id.tv_invest_income);// 预期年利率
		tvInvestDate = (TextView) findViewById(R.id.tv_invest_date);// 时间
		llInvestMoenyTip = (LinearLayout) findViewById(R.id.ll_invest_moeny_tip);// 提示
		tvInvestBegin = (TextView) findViewById(R.id.tv_invest_begin);// 起投金额
		etInvestMoney = (EditText) findViewById(R.id.et_invest_money);// 投资金额
		llInvestSelectType = (LinearLayout) findViewById(R.id.ll_invest_select_type);// 显示可选的选择类型
		tvInvestTypeTitle = (TextView) findViewById(R.id.tv_invest_type_title);// 显示类型标题
		llInvestInvestRed = (LinearLayout) findViewById(R.id.ll_invest_invest_red);// 投资红包
		tvInvestInvestRedTitle = (TextView) findViewById(R.id.tv_invest_invest_red_title);// 投资红包显示的标题
		etInvestRedMoney = (EditText) findViewById(R.id.et_invest_red_money);// 红包
		tvInvestTotal = (TextView) findViewById(R.id.tv_invest_total);// 合计金额
		tvInvestExpectIncome = (TextView) findViewById(R.id.tv_invest_expect_income);// 预期收益
		tvInvestCanInvest = (TextView) findViewById(R.id.tv_invest_can_invest);// 可投金额
		tvInvestBalance = (TextView) findViewById(R.id.tv_invest_balance);// 帐户余额
		btnInvest = (Button) findViewById(R.id.btn_invest);// 投资按钮

		//月涨标部分
		llProjectMonthup = (LinearLayout) findViewById(R.id.ll_project_monthup);//// 月涨标浮动区间
		tvProjectMonthupMax = (TextView)  findViewById(R.id.tv_project_monthup_max);// 月涨标最大年利率
		tvProjectMonthupMin=(TextView)  findViewById(R.id.tv_project_monthup_min);// 月涨标最小年利率
		initData();

	}

	/**
	 * Without a project the page closes at once and no listeners are added.
	 */
	private void initData() {
		if (project != null) {
			tvInvestProjectTitle.setText(project.caption);// 标题
			tvInvestMode.setText(project.payName);// 方式
			float apr = project.apr;// 预期年利率
			// For any class other than 6, the rate shows either as one number scaled 1.8, or with
			// isSplitShow as base+extra. For example, apr 10 with splitRate 2 shows the base 10 −
			// 2 = 8 scaled 1.8, then "+", then 2 at normal size.
			if (project.classId != 6) {//月涨标利率特殊处理
				llProjectMonthup.setVisibility(View.GONE);//
				tvInvestCanInvest.setVisibility(View.VISIBLE);
				SpannableString sp;
				if(false==project.isSplitShow){
					sp = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
					StringUtils.getCustomText(sp, StringUtils.getAfterPoinrTwo(apr), 1.8f);// 年利率
				} else {
					sp = new SpannableString(StringUtils.getAfterPoinrTwo(apr-project.splitRate)+"+"+StringUtils.getAfterPoinrTwo(project.splitRate));
					StringUtils.getCustomText(sp, String.valueOf(StringUtils.getAfterPoinrTwo(apr-project.splitRate)), 1.8f);// 年利率
					StringUtils.getCustomText(sp, "\\+", 1);// +
					StringUtils.getCustomText(sp, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)), 1);// 加息
				}
				tvInvestIncome.setText(sp);
			}else {
				// Class 6 shows a rate range and hides the investable amount; INVISIBLE keeps its
				// space in the layout.
				llProjectMonthup.setVisibility(View.VISIBLE);//
				tvInvestCanInvest.setVisibility(View.INVISIBLE);
				tvProjectMonthupMin.setText(apr+"");
				// Upper rate is addApr × addMonth + (apr − addApr). For example, apr 8, addApr 0.5
				// and addMonth 12 give 6 + 7.5 = 13.5.
				tvProjectMonthupMax.setText((project.addApr*project.addMonth+(apr-project.addApr))+"");
			}
			// Class 4 shows fixed text. Other classes show termInfo with its numeric part, taken
			// by getNumFromString, scaled 1.6.
			if (project.classId == 4) {//活期
				SpannableString sp = new SpannableString("活期");
				String time = "活期";
				StringUtils.getCustomText(sp, time, 1.4f);
				tvInvestDate.setText(sp);
			} else {
				SpannableString sp = new SpannableString(project.termInfo);
				String time = StringUtils.getNumFromString(project.termInfo);
				StringUtils.getCustomText(sp, time, 1.6f);
				tvInvestDate.setText(sp);// 时间
			}
			// Classes 3 and 4, and projects whose isVoucher is 0, get no red-packet chooser, so
			// redPacketMoney stays 0 for them.
			if (project.classId == 3||project.classId==4||project.isVoucher==0) {// 隐藏红包选择
				llInvestSelectType.setVisibility(View.GONE);
			}
			etInvestRedMoney.setHint("可用红包总额" + StringUtils.getAfterPoinrTwo((float) user.mVoucher) + "元");
			tvInvestBegin.setText("(" + project.investMin + "元起投)");// 起投金额
			tvInvestCanInvest.setText("可投金额："
					+ StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo((float) project.amountVisible)) + "元");// 可投金额
			tvInvestBalance.setText("账户余额："
					+ StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo((float) user.mBalanceNum)) + "元");// 账户余额

			// 红包金额改变事件
			etInvestRedMoney.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Reads the field itself rather than s; both hold the same text at this point.
					String redMoney = etInvestRedMoney.getText().toString();
					if (redMoney == null || redMoney.length() < 1) {
						redPacketMoney = 0.00f;
					} else {
						// Whatever the field holds is parsed as a float. Empty text, or a part of a
						// number such as ".", means no red packet money.
						try {
							redPacketMoney = Float.parseFloat(redMoney);
						} catch (NumberFormatException e) {
							redPacketMoney = 0.00f;
						}
					}
					// Runs on every keystroke, so the total and income follow the red-packet
					// amount live.
					setExpectIncome();// 设置预期收益
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// 综投金额改变事件
			etInvestMoney.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String moeny = etInvestMoney.getText().toString();
					if (moeny == null || moeny.length() < 1) {
						// The amount tip is shown only while the field is empty.
						llInvestMoenyTip.setVisibility(View.VISIBLE);
						investMoney = 0.00f;
					} else {
						llInvestMoenyTip.setVisibility(View.GONE);
						// Empty input is stored as exactly 0, which the == 0 checks in onClick
						// rely on; so is a part of a number such as ".".
						try {
							investMoney = Float.parseFloat(moeny);
						} catch (NumberFormatException e) {
							investMoney = 0.00f;
						}
					}
					// 默认选择红包时改变金额后就需要更新状态
					etInvestRedMoney.setText("");
					etInvestRedMoney.setVisibility(View.GONE);
					llInvestInvestRed.setVisibility(View.GONE);
					tvInvestTypeTitle.setText("请选择红包");

					setExpectIncome();// 设置预期收益
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

			});
			// 点击事件
			llInvestSelectType.setOnClickListener(this);
			llInvestInvestRed.setOnClickListener(this);
			btnInvest.setOnClickListener(this);
		} else {
			finish();
		}
	}

	/**
	 * 设置预期收益
	 */
	private void setExpectIncome() {
		// With either red-packet input visible, the total line shows the sum followed by its two
		// parts. Otherwise it shows investMoney alone.
		if (etInvestRedMoney.getVisibility() == View.VISIBLE||llInvestInvestRed.getVisibility() == View.VISIBLE) {// 显示情况下将投资总额显示
			String total = StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(investMoney + redPacketMoney)) + "元" + " = "
					+ StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(investMoney)) + "元" + " + "
					+ StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(redPacketMoney)) + "元";// 合计金额
			tvInvestTotal.setText(total);
		} else {
			tvInvestTotal.setText(StringUtils.getNumberComma(StringUtils.getAfterPoinrTwo(investMoney)) + "元");// 合计金额
		}

		float income = 0.00f;

		// 年化收益=年华收益率×投资金额
		// 项目收益=年华收益×投资期限
		if (project.classId != 4) {// 非活期项目按期限计算
			// Day-based terms with a duration other than 1 price 30 days of interest, round them
			// through getAfterPoinrTwo, then multiply by duration. For example, apr 12 on 10000
			// gives 12 / 36500 × 10000 ≈ 3.29 a day, about 98.6 for 30 days, and about 296 for
			// duration 3.
			if (project.termName.equals("天")) {// 对于以天计算的产品
				if (project.duration != 1) {// 月标时

					income = (project.apr * 1.00f / (100 * 365) * (investMoney + redPacketMoney)) * 30;
					income = Float.parseFloat(StringUtils.getAfterPoinrTwo(income)) * project.duration;
				} else {// 天标
					// Duration 1 multiplies one day's interest by days, so 10 days at apr 12 on
					// 10000 gives about 32.9.
					income = (project.apr * 1.00f / (100 * 365) * (investMoney + redPacketMoney)) * project.days;
				}
			} else {// 对于以月计算
				// termInfo minus its last two characters must be an integer month count, or
				// parseInt throws. For example, "6个月" leaves "6", and apr 12 on 10000 gives 12 /
				// 100 × 10000 / 12 × 6 = 600.
				String num = project.termInfo.substring(0, project.termInfo.length() - 2);
				int month = Integer.parseInt(num);
				income = project.apr * 1.00f / 100 * (investMoney + redPacketMoney) / 12 * month;
			}
			tvInvestExpectIncome.setText(StringUtils.getAfterPoinrTwo(income) + "元");// 预期收益

		} else {// 活期项目按天计算
			// Current-deposit projects show one day's income, for example apr 12 on 10000 gives
			// about 3.29 a day.
			income = (project.apr * (investMoney + redPacketMoney))/(100*365);
			tvInvestExpectIncome.setText(StringUtils.getAfterPoinrTwo(income) + "元"+"/天");// 预期收益
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_invest_select_type:// 选择红包类型
			// A red packet needs an amount first, because investment packets are filtered against
			// investMoney.
			if (investMoney == 0.00f) {
				showTip("请输入投资金额");// 请输入投资金额后再选择红包
			} else {
				// investRedPacketList is only replaced when this load finishes, so a choice made
				// before then uses an earlier load's list, or null.
				startLoadPacket();// 提前加载投资红包
				showSelectRedPacket();
			}

			break;
		case R.id.ll_invest_invest_red:// 选择投资红包
			selectInvestRedPacket();
			break;
		case R.id.btn_invest:// 点击投资
			if (investMoney == 0) {
				showTip("请输入投资金额");
			} else {
				// run fetches fresh user data on a worker thread and turns a failed request into a
				// User carrying the error code. onPostRun then checks, in order: an expired
				// session, the minimum amount, the investable amount, the balance, and finally the
				// pay password.
				Worker doChech = new Worker() {
					// Shadows the activity's user field: every check below uses the freshly
					// fetched data, and the activity field is not updated.
					User user = null;

					@Override
					protected void run() {
						try {
							user = OnlineDataHelper.getUserInfo(UserCacheController.getPreferences().getUserToken());
						} catch (HttpRequestException e) {
							user = new User();
							user.setErrorCode(e.getErrorCode());
							user.setMessage(e.getMessage());
						}
					}

					@Override
					protected void onPostRun() {
						super.onPostRun();
						if (user.getErrorCode() == CodeEnum.CODE_3.getCode()) {// 过期
							if (uiSheetView != null) {
								uiSheetView.dismiss();
							}
							uiSheetView = new UiSheetView(ProjectInvestActivity.this, 1);
							uiSheetView.setMessage("用户账户已经过期，请重新登录");
							uiSheetView.setPositiveButton("去登录", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The current user is cleared before the login screen opens,
									// so the app treats the session as ended.
									LoginHelper.getInstance().setCurrentUser(null);
									startActivity(new Intent(ProjectInvestActivity.this, LoginActivity.class));
									uiSheetView.dismiss();
								}
							});
							uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									uiSheetView.dismiss();
								}
							});
							uiSheetView.show();
						} else {
							// investMin is compared with investMoney alone, so red-packet money
							// does not count toward the minimum.
							if (investMoney < project.investMin) {
								showTip("起投金额需要超过" + project.investMin);// 起投金额
							} else if (investMoney + redPacketMoney > project.amountVisible&&project.classId!=6) {// 将投资金额+红包金额总计和可投金额比较
								// 月涨标部分不需要这个校验
								showTip("投资金额超过可投金额" + StringUtils.getAfterPoinrTwo((float) project.amountVisible));// 可投金额
							} else if (investMoney > user.mBalanceNum) {
								if (uiSheetView != null) {
									uiSheetView.dismiss();
								}
								uiSheetView = new UiSheetView(ProjectInvestActivity.this, 1);
								uiSheetView.setMessage("您的账户余额不足，请充值");
								uiSheetView.setPositiveButton("充值", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										uiSheetView.dismiss();
										startActivity(new Intent(ProjectInvestActivity.this, RechargeActivity.class));
									}
								});
								uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										uiSheetView.dismiss();
									}
								});
								uiSheetView.show();
							} else {
								// The password sheet opens only when mStatusPassword is 1 and
								// hasPayPassword is true. Any other case goes to
								// SetPayPasswordActivity with isInvest set.
								if (user.mStatusPassword == 1 && user.hasPayPassword) {// 已经设置支付密码
									// 投资则进入密码输入界面
									final UiSheetView inputPwd = new UiSheetView(ProjectInvestActivity.this, 0);
									inputPwd.setTitle("请输入支付密码");
									View pwdView = View.inflate(ProjectInvestActivity.this,
											R.layout.layout_input_pay_pwd, null);
									final AutoCompleteTextView payPwd = (AutoCompleteTextView) pwdView
											.findViewById(R.id.input_pay_pwd);
									inputPwd.setView(pwdView);
									inputPwd.setNegativeButton("取消", new OnClickListener() {
										@Override
										public void onClick(View v) {
											inputPwd.dismiss();
										}
									});
									inputPwd.setPositiveButton("确认投资", new OnClickListener() {
										@Override
										public void onClick(View v) {
											String pass = payPwd.getText().toString();
											if (pass != null && pass.trim().length() > 0) {// 可以正常的提交
												inputPwd.dismiss();
												// The progress sheet takes over uiSheetView, and
												// dismissing it cancels the submit worker through
												// stopWork.
												uiSheetView = new UiProgressSheetView(ProjectInvestActivity.this,
														1);
												uiSheetView.setMessage("正在投资...");
												uiSheetView.show();
												uiSheetView.setOnDismissListener(new UiSheetView.OnDismissListener() {
													@Override
													public void onDismiss() {
														stopWork();
													}
												});
												// Which red packet is sent depends on which input is
												// visible. An investment packet sends its amount and
												// redPacketId. A typed cash amount must not exceed
												// mVoucher and is sent with an empty id. With
												// neither visible, the card amount is 0.
												if (llInvestInvestRed.getVisibility() == View.VISIBLE) {

													doSubmmit(pass, String.valueOf(investMoney),
															String.valueOf(redPacketMoney), redPacketId);// 投资了红包
													System.out.println(
															"----------mount:" + investMoney + "-----------card:" + redPacketMoney);
												}else if (etInvestRedMoney.getVisibility() == View.VISIBLE) {
										
													if (redPacketMoney>user.mVoucher) {
														showTip("超过可用红包");
													}else {
														doSubmmit(pass, String.valueOf(investMoney),
																String.valueOf(redPacketMoney), "");// 输入了红包
														System.out.println(
																"----------mount:" + investMoney + "-----------card:" + redPacketMoney);
						
													}
												} else {
													doSubmmit(pass, String.valueOf(investMoney), String.valueOf(0), "");
													System.out.println(
															"----------mount:" + investMoney + "-----------card:" + 0);
												}
											} else {
												Toast.makeText(ProjectInvestActivity.this, "请输入支付密码", Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
									inputPwd.show();
									// Opens the soft keyboard so the password can be typed
									// straight away.
									UiUtils.showInputMethod(ProjectInvestActivity.this);
								} else {
									// 没有设置支付密码
									Intent intent = new Intent(ProjectInvestActivity.this, SetPayPasswordActivity.class);
									intent.putExtra("isInvest", true);
									startActivity(intent);
								}
							}
						}
					}
				};
				WorkerManager.submit(doChech);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 选择投资红包
	 */
	private void selectInvestRedPacket() {
		// Opens only when showSelectRedPacket has found at least one eligible packet; otherwise
		// the click does nothing.
		if (investRedPacketTitle != null && investRedPacketTitle.size() > 0) {
			if (uiListSheetView != null) {
				uiListSheetView.dismiss();
			}
			uiListSheetView = new UiListSheetView(this, 1);
			uiListSheetView.setTitle("请选择投资红包");
			uiListSheetView.setDataList(investRedPacketTitle);
			uiListSheetView.setNegativeButton("取消", new OnClickListener() {
				@Override
				public void onClick(View v) {
					uiListSheetView.dismiss();
				}
			});
			uiListSheetView.setOnItemClickListener(new UiListSheetView.OnItemClickListener() {

				@Override
				public void onItemClick(int position) {
					// position indexes both parallel lists, so the amount, id and title stay
					// matched.
					redPacketMoney = investRedPackets.get(position).amount;
					redPacketId = investRedPackets.get(position).cardNum;
					tvInvestInvestRedTitle.setText(investRedPacketTitle.get(position));
					setExpectIncome();
					uiListSheetView.dismiss();
				}
			});
			uiListSheetView.show();
		}
	}

	/**
	 * 弹出提示
	 * 
	 * @param msg
	 */
	private void showTip(String msg) {
		// Dismisses any open sheet first, so only one message shows at a time.
		if (uiSheetView != null) {
			uiSheetView.dismiss();
		}
		uiSheetView = new UiSheetView(ProjectInvestActivity.this, 1);
		uiSheetView.setMessage(msg);
		uiSheetView.setNegativeButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				uiSheetView.dismiss();
			}
		});
		uiSheetView.show();
	}

	/**
	 * 选择红包类型(现金红包或投资红包)
	 */
	private void showSelectRedPacket() {
		// The item order fixes the positions the click handler tests: 0 is a cash red packet, 1 is
		// an investment red packet.
		final List<String> list = new ArrayList<String>();
		list.add("现金红包");
		list.add("投资红包");
		if (uiListSheetView != null) {
			uiListSheetView.dismiss();
		}
		uiListSheetView = new UiListSheetView(ProjectInvestActivity.this, 1);
		uiListSheetView.setTitle("请选择");
		uiListSheetView.setPositiveButton("暂不使用", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inputs are hidden before the text is cleared, so the watcher's
				// setExpectIncome shows the plain total with redPacketMoney back at 0.
				etInvestRedMoney.setVisibility(View.GONE);
				llInvestInvestRed.setVisibility(View.GONE);
				tvInvestTypeTitle.setText("请选择红包");
				etInvestRedMoney.setText("");
				uiListSheetView.dismiss();
			}
		});
		uiListSheetView.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				uiListSheetView.dismiss();
			}
		});
		uiListSheetView.setOnItemClickListener(new UiListSheetView.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				if (position == 0) {
					// The cash option opens only when the user has voucher money; otherwise a tip
					// is shown instead.
					if (user.mVoucher>0) {//需要检查用户
						// 显示输入红包输入框，清空之前选的投资红包金额
						etInvestRedMoney.setText("");
						etInvestRedMoney.setVisibility(View.VISIBLE);
						llInvestInvestRed.setVisibility(View.GONE);
						tvInvestTypeTitle.setText(list.get(position));
						setExpectIncome();
					}else {
						uiListSheetView.dismiss();
						showTip("您没有可用红包");
					}
					
				} else if (position == 1) {
					// Keeps only packets worth at most 1% of investMoney. For example, an amount
					// of 5000 allows packets up to 50. End dates are formatted as yyyy-MM-dd in
					// GMT+8.
					if (investRedPacketList != null && investRedPacketList.dataList.size() >= 1) {
						investRedPackets.clear();
						investRedPacketTitle.clear();
						DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						for (InvestRedPacketModel investRedPacketModel : investRedPacketList.dataList) {
							if (investRedPacketModel.amount <= investMoney / 100) {// 红包金额不超过投资金额的百分之一
								investRedPackets.add(investRedPacketModel);
								investRedPacketTitle.add("红包金额:" + investRedPacketModel.amount + " 截至日期:"
										+ formatter.format((investRedPacketModel.endTime)));
							}
						}
						if (investRedPacketTitle.size() > 0) {
							// Clearing the cash field fires its watcher and zeroes redPacketMoney.
							// The first eligible packet's amount is written afterwards, so this
							// order must stay.
							etInvestRedMoney.setText("");
							etInvestRedMoney.setVisibility(View.GONE);
							llInvestInvestRed.setVisibility(View.VISIBLE);
							// 显示投资红包列表
							redPacketMoney = investRedPackets.get(0).amount;
							redPacketId = investRedPackets.get(0).cardNum;
							tvInvestTypeTitle.setText(list.get(position));
							tvInvestInvestRedTitle.setText(investRedPacketTitle.get(0));
							setExpectIncome();
						} else {

							uiListSheetView.dismiss();

							showTip("没有满足当前金额的可用投资红包");
						}
					} else {

						uiListSheetView.dismiss();

						showTip("您没有可用的投资红包");
					}
				}
				// The chooser closes after any item, whatever the branch did.
				uiListSheetView.dismiss();
			}
		});
		uiListSheetView.setDataList(list);
		uiListSheetView.show();
	}

	/**
	 * The one in-flight submit or gift lookup; stopWork cancels it, and dismissing the progress
	 * sheet calls stopWork.
	 */
	private Worker worker;

	private void stopWork() {
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}

	/**
	 * 提交投资
	 */
	private void doSubmmit(final String pass, final String mount, final String card, final String cardNum) {
		// Cancels any earlier submit, so two submissions never run at once from this page.
		stopWork();
		worker = new Worker() {
			// Starts as an empty model so the error branch has an object to fill.
			BaseModel object = new BaseModel();

			@Override
			protected void run() {
				try {
					// 重新计算
					String newCard = card;
					// An empty card amount becomes "0". The amount sent is mount + card: for
					// example, "1000.0" with "10.0" sends "1010.0" as the amount and "10.0" as the
					// card. If parsing fails, mount is sent unchanged.
					if (TextUtils.isEmpty(card)) {
						newCard = "0";
					}
					String newMount = mount;
					try {
						float total = Float.valueOf(mount) + Float.valueOf(newCard);
						newMount = String.valueOf(total);
					} catch (Exception e) {
						e.printStackTrace();
					}
					object = OnlineDataHelper.doInvested(project.borrowId, pass, newMount, newCard, cardNum);
				} catch (HttpRequestException e) {
					object.setErrorCode(e.getErrorCode());
					object.setMessage(e.getMessage());
				}
			}

			@Override
			protected void onPostRun() {
				super.onPostRun();
				System.out.println("" + object.getErrorCode() + "---" + object.getMessage());
				// On success, the stored user info is refreshed and the gift lookup follows. On
				// failure, the server message is shown, or a generic retry tip when it is empty.
				if (object.isAvailable()) {// 投资成功
					LoginHelper.getInstance().updateUserInfo();
					System.out.println(object.getInvestId() != null ? "" + object.getInvestId() : "-------------");

					doGetInvestGift(object);// 获取投资加息
				} else {
					if (object.getMessage() == null || object.getMessage().length() < 1) {// 系统错误
						showTip("投资失败，请重试");
					} else {
						showTip(object.getMessage());
					}
				}
			}
		};
		WorkerManager.submit(worker);
	}

	/**
	 * 投资成功后获取投资的加息
	 */
	public void doGetInvestGift(final BaseModel object) {
		// Runs from the submit worker's onPostRun, so stopWork here only clears the finished
		// submit worker before the gift worker takes its place.
		stopWork();
		worker = new Worker() {
			InvestGiftModelList investGiftModelList = new InvestGiftModelList();

			@Override
			protected void run() {
				try {
					// The amount sent is investMoney + redPacketMoney, the same total the submit
					// used.
					investGiftModelList = OnlineDataHelper.getInvestGift("" + project.borrowId,
							"" + (investMoney + redPacketMoney));
				} catch (HttpRequestException e) {
					investGiftModelList.setErrorCode(e.getErrorCode());
					investGiftModelList.setMessage(e.getMessage());
				}
			}

			@Override
			protected void onPostRun() {
				super.onPostRun();
				// The investment is made, so the page closes whatever the lookup gives. It returns
				// result code 100 with the amount, the invest result and any gift list.
				if (uiSheetView != null) {
					uiSheetView.dismiss();
				}
				Intent data = new Intent();
				if (investGiftModelList.isAvailable() && investGiftModelList.hasData()) {
					// The gift list extra is added only when the lookup succeeded with data.
					// Callers must treat it as optional.
					data.putExtra("investGiftModelList", investGiftModelList);
				}
				// investMoney is put as a float sum that includes red-packet money, and object is
				// the successful invest result.
				data.putExtra("investMoney", investMoney + redPacketMoney);
				data.putExtra("object", object);
				setResult(100, data);
				finish();
				finish();
			}
		};
		WorkerManager.submit(worker);
	}

	/**
	 * 提前开启投资红包加载
	 */
	private void startLoadPacket() {
		// Cancels any earlier load, so only the latest fetch can store its result.
		stopLoadPacket();
		packetWork = new Worker() {
			InvestRedPacketModelList dataList = new InvestRedPacketModelList();

			@Override
			protected void run() {
				try {
					dataList = OnlineDataHelper.getInvestRedPacket();
				} catch (HttpRequestException e) {
					dataList.setErrorCode(e.getErrorCode());
					dataList.setMessage(e.getMessage());
				}
			}

			@Override
			protected void onPostRun() {
				super.onPostRun();
				// Only a successful response with data replaces investRedPacketList; other
				// outcomes are just printed.
				if (dataList.isAvailable()) {
					System.out.println("----------------------"+dataList.toString());
					if (dataList.hasData()) {// 获取到投资红包
						investRedPacketList = dataList;
						System.out.println("获取到数据");
					} else {// 没有获取到投资红包
						System.out.println("获取不到数据");
					}
				} else {
					System.out.println("其他错误");
				}

			}
		};
		WorkerManager.submit(packetWork);
	}

	private void stopLoadPacket() {
		if (packetWork != null) {
			packetWork.cancel();
			packetWork = null;
		}
	}

	/**
	 * Dismisses any open sheets and clears both fields when the page is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uiListSheetView != null) {
			uiListSheetView.dismiss();
			uiListSheetView = null;
		}
		if (uiSheetView != null) {
			uiSheetView.dismiss();
			uiSheetView = null;
		}

	}
}
