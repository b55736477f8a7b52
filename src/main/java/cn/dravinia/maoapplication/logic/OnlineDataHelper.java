/*
 * Wraps the app's server endpoints as blocking static calls: each request method takes its URL
 * from WebConfig, builds an OkHttp form body, hands a new model to DataJsonAcquirer.post and
 * returns that same instance. Calls made for an account read the token from LoginHelper's current
 * user; most skip the request when nobody is logged in and return the untouched model, while the
 * message calls read the token directly. getSmsCode backs several wrappers that differ only in
 * type code and filled fields. checkUpdate instead does a plain GET, parses JSON by hand and
 * returns a model only for a newer build.
 */
package cn.dravinia.maoapplication.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.model.BankInfoModel;
import cn.dravinia.maoapplication.model.BankModel;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.DepositModel;
import cn.dravinia.maoapplication.model.HomeBannerModelList;
import cn.dravinia.maoapplication.model.InvestGiftModelList;
import cn.dravinia.maoapplication.model.InvestRedPacketModelList;
import cn.dravinia.maoapplication.model.InvestedMonthupModelList;
import cn.dravinia.maoapplication.model.InvestedProjectModel;
import cn.dravinia.maoapplication.model.MessageModelList;
import cn.dravinia.maoapplication.model.MessageTotal;
import cn.dravinia.maoapplication.model.MountModelList;
import cn.dravinia.maoapplication.model.ProjectDetailModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.model.RedPacketModelList;
import cn.dravinia.maoapplication.model.SmsCodeModel;
import cn.dravinia.maoapplication.model.TasteMoneyModelList;
import cn.dravinia.maoapplication.model.UpdateModel;
import cn.dravinia.maoapplication.model.User;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDataHelper {
	/**
	 * Written by getVersion on each call and overwritten every time; checkUpdate declares locals
	 * with the same names, so it neither reads nor writes these two fields.
	 */
	private static PackageInfo info = null;
	private static PackageManager manager;

	/**
	 * Looks up this package's info through MaoApp's application context and returns its
	 * versionName, refreshing both static fields on every call instead of reusing earlier values.
	 */
	private static String getVersion() {
		manager = MaoApp.getContext().getPackageManager();
		try {
			info = manager.getPackageInfo(MaoApp.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info.versionName;
	}

	/**
	 * Fetches home banner data; the body carries only from=android, so the result does not depend
	 * on who is logged in.
	 */
	public static HomeBannerModelList getFocusModelList() throws HttpRequestException {
		String url = WebConfig.getSyncApi();
		HomeBannerModelList model = new HomeBannerModelList();
		FormBody body = new FormBody.Builder().add("from", "android").build();
		// DataJsonAcquirer receives the fresh model and the method returns that same object, so
		// whatever post stores on it is what callers see; every server call below follows this
		// pattern.
		new DataJsonAcquirer<HomeBannerModelList>().post(url, body, model);
		return model;
	}

	/**
	 * Takes the token as an argument instead of reading LoginHelper, so it can run before a
	 * current user is set; it is also the only form post here that omits from=android.
	 */
	public static User getUserInfo(String token) throws HttpRequestException {
		String url = WebConfig.getUserInfoApi();

		User user = new User();
		FormBody body = new FormBody.Builder().add("token", token).build();
		new DataJsonAcquirer<User>().post(url, body, user);
		return user;
	}

	/**
	 * Logs in with user key and password; the returned User is a new object and this method does
	 * not store it in LoginHelper.
	 */
	public static User getUserAccount(String userKey, String pwd) throws HttpRequestException {
		String url = WebConfig.getUserLoginApi();

		User user = new User();
		FormBody body = new FormBody.Builder()
				.add("userkey", userKey)
				.add("password", pwd)
				.add("from", "android")
				.build();
		new DataJsonAcquirer<User>().post(url, body, user);
		return user;
	}

	/**
	 * Registration code: type 1, empty money and token, with the device IMEI passed through.
	 */
	public static SmsCodeModel getRegSmsCode(String phone, String imei) throws HttpRequestException {
		return getSmsCode(phone, 1,"",imei,"");
	}

	/**
	 * Shared SMS-code request behind the wrappers; all six fields are always posted, so wrappers
	 * pass empty strings for the ones they do not use. The int type becomes text by concatenation,
	 * e.g. 6 is sent as "6".
	 */
	public static SmsCodeModel getSmsCode(String phone, int type,String money,String imei,String token) throws HttpRequestException {
		String url = WebConfig.getSMSCodeApi();
		SmsCodeModel code = new SmsCodeModel();
		FormBody body = new FormBody.Builder().add("mobile", phone)
				.add("type",type+"")
				.add("money",money)
				.add("imei",imei)
				.add("token",token)
				.add("from", "android")
				.build();
		new DataJsonAcquirer<SmsCodeModel>().post(url, body, code);
		return code;
	}

	/**
	 * Registers a new account without a token; the SMS code goes out as smsCode and unionUserId is
	 * forwarded unchanged.
	 */
	public static BaseModel getUserRegister(String phone, String psw, String code, String imei, String unionUserId) throws HttpRequestException {
		String url = WebConfig.getRegisterApi();
		BaseModel msg = new BaseModel();
		FormBody body = new FormBody.Builder()
				.add("mobile", phone)
				.add("password", psw)
				.add("smsCode", code)
				.add("imei", imei)
				.add("unionUserId", unionUserId)
				.add("from","android")
				.build();
		new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		return msg;
	}

	/**
	 * Without a current user no request is made and the freshly created BaseModel is returned as
	 * is.
	 */
	public static BaseModel getChangePayPassword(String oldPwd, String newPwd, boolean isFirst) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("token", user.mToken);
			builder.add("passwordPay", oldPwd);
			String url;
			// For a first setup only oldPwd is posted, as passwordPay, to the setup endpoint and
			// newPwd is ignored; for a change oldPwd is the current password and newPwd goes out
			// as newPasswordPay. Example: isFirst=true with ("123456", "x") posts
			// passwordPay=123456 and nothing for "x".
			if (isFirst) {//第一次设置支付密码
				url=  WebConfig.getSetupPasswordPayApi();
			} else {
				builder.add("newPasswordPay", newPwd);
				url= WebConfig.getModifyPasswordPayApi();
			}
			// from is appended after the branch so both endpoints receive it.
			builder.add("from", "android");
			FormBody body = builder.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Changes the login password; the URL is resolved even with no user, but the post happens only
	 * when a current user exists.
	 */
	public static BaseModel getChangePassword(String oldPwd, String newPwd) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		String url=  WebConfig.getModifyPasswordApi();
		if (user != null) {
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("password", oldPwd)
					.add("newPassword", newPwd)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Submits real name and ID card number for verification under the current user's token.
	 */
	public static BaseModel getRealNameCheck(String name, String cardNum) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		String url=  WebConfig.getApplyCheckIdApi();
		if (user != null) {
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("realName", name)
					.add("idcardNum", cardNum)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * The card number comes from the current user's mBankNum, not from the arguments; the caller
	 * supplies only the ID card number and pay password.
	 */
	public static BaseModel getUnBundlingBankCard(String idCardNumber, String password) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		String url = WebConfig.getUnbundlingBankCardApi();
		// Writes the endpoint to standard output before the request.
		System.out.println("----------------------"+url);
		if (user != null) {
			FormBody body = new FormBody.Builder()
					.add("cardNum", user.mBankNum)
					.add("idCardNum", idCardNumber)
					.add("payPwd", password)
					.add("token", user.mToken)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Looks up details for the given card number; unlike the unbinding call, the number here comes
	 * from the caller.
	 */
	public static BankInfoModel getBankCardInfo(String bankNum) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BankInfoModel bankInfoModel = new BankInfoModel();
		String url = WebConfig.getBankCardInfoApi();
		System.out.println("----------------------"+url);
		if (user != null) {
			FormBody body = new FormBody.Builder().add("cardNum", bankNum).
					add("token", user.mToken)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BankInfoModel>().post(url, body, bankInfoModel);
		}
		return bankInfoModel;
	}

	/**
	 * Paged investment list: start and limit are posted as decimal text, e.g. start=20, limit=10
	 * sends "20" and "10".
	 */
	public static ProjectModelList getProjectModelList(int start, int limit) throws HttpRequestException {
		String url = WebConfig.getInvestApi();

		ProjectModelList modelList = new ProjectModelList();
		FormBody body = new FormBody.Builder()
				.add("start", start + "")
				.add("limit", limit + "")
				.add("from", "android")
				.build();
		new DataJsonAcquirer<ProjectModelList>().post(url, body, modelList);
		return modelList;
	}

	/**
	 * Same paging body as getProjectModelList, sent to the fixed-list endpoint and filling the
	 * same model type.
	 */
	public static ProjectModelList getFixedList(int start, int limit) throws HttpRequestException {
		String url = WebConfig.getFixedListApi();

		ProjectModelList modelList = new ProjectModelList();
		FormBody body = new FormBody.Builder()
				.add("start", start + "")
				.add("limit", limit + "")
				.add("from", "android")
				.build();
		new DataJsonAcquirer<ProjectModelList>().post(url, body, modelList);
		return modelList;
	}

	/**
	 * No paging fields are posted, so one call covers the whole list.
	 */
	public static ProjectModelList getNoFixedList() throws HttpRequestException {
		String url = WebConfig.getNoFixedListApi();

		ProjectModelList modelList = new ProjectModelList();
		FormBody body = new FormBody.Builder()
				.add("from", "android")
				.build();
		new DataJsonAcquirer<ProjectModelList>().post(url, body, modelList);
		return modelList;
	}




	/**
	 * Password-reset code: type 3 with only the phone number filled in.
	 */
	public static SmsCodeModel getPasswordSmsCode(String phone) throws HttpRequestException {

		return getSmsCode(phone, 3,"","","");
	}

	/**
	 * Resets the login password without a token; phone and SMS code identify the account. The
	 * argument order (phone, code, psw) differs from the order of the form fields.
	 */
	public static BaseModel getFindPassword(String phone, String code, String psw) throws HttpRequestException {
		String url = WebConfig.getBackPasswordApi();
		BaseModel model = new BaseModel();
		FormBody body = new FormBody.Builder()
				.add("mobile", phone)
				.add("newPassword", psw)
				.add("smsCode", code)
				.add("from", "android")
				.build();
		new DataJsonAcquirer<BaseModel>().post(url, body, model);
		return model;
	}


	/**
	 * The long id is posted as borrowId text.
	 */
	public static ProjectDetailModel getProjectDetail(long id) throws HttpRequestException {
		String url = WebConfig.getInvestDetailApi();

		ProjectDetailModel detailModel = new ProjectDetailModel();
		FormBody body = new FormBody.Builder()
				.add("borrowId", id + "")
				.add("from", "android")
				.build();
		new DataJsonAcquirer<ProjectDetailModel>().post(url, body, detailModel);
		return detailModel;
	}

	/**
	 * Sends the status string unchanged as nstatus with paging; getMyTiyanMoney posts the same
	 * fields to the same endpoint into the same model type.
	 */
	public static TasteMoneyModelList getMyTasteMoney(String status, int start, int limit) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		TasteMoneyModelList list = new TasteMoneyModelList();
		if (user != null) {
			String url = WebConfig.getMyTiyanMoneyApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("nstatus", status)
					.add("start", start + "")
					.add("limit", limit + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<TasteMoneyModelList>().post(url, body, list);
		}
		return list;
	}

	/**
	 * Invests with an experience card: amount is sent as experienceCardNum, and the pay password
	 * travels in the form.
	 */
	public static BaseModel doExperienceInvested(long id, String password, long amount) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getExperienceInvestApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("payPassword", password)
					.add("borrowId", id + "")
					.add("experienceCardNum", amount + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Lists red packets for investing, keyed only by the current user's token.
	 */
	public static InvestRedPacketModelList getInvestRedPacket() throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();

		InvestRedPacketModelList list = new InvestRedPacketModelList();
		if (user != null) {
			String url = WebConfig.getInvestRedPacketApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<InvestRedPacketModelList>().post(url, body, list);
		}
		return list;
	}

	/**
	 * Arguments map to form keys as tzMoney to amount, jyRedPacketCount to cardAmount and hbMoney
	 * to userCardNum; they arrive as text, so no number formatting happens here.
	 */
	public static BaseModel doInvested(long id, String password, String tzMoney, String jyRedPacketCount, String hbMoney) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getTZImmediatelyInvestApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("borrowId", id + "")
					.add("payPassword", password)
					.add("amount", tzMoney)
					.add("cardAmount", jyRedPacketCount)
					.add("userCardNum", hbMoney)
					.add("from", "android")
					.build();
			// Prints the endpoint before posting.
			System.out.println(url);
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * The current-user check only decides whether the request is made; no token is included, so
	 * the reply depends on borrowId and amount alone.
	 */
	public static InvestGiftModelList getInvestGift(String projectId, String money) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		InvestGiftModelList list = new InvestGiftModelList();
		if (user != null) {
			String url = WebConfig.getInvestGiftApi();

			FormBody body = new FormBody.Builder()
					.add("amount", money)
					.add("borrowId", projectId)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<InvestGiftModelList>().post(url, body, list);
		}
		return list;
	}

	/**
	 * Posts one investId with the user's token to the gift-receipt endpoint.
	 */
	public static BaseModel getIsReceiveGift(String investId) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getIsReceiveGiftApi();

			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("investId", investId)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Starts a deposit of the given amount text and returns the DepositModel handed to the
	 * acquirer.
	 */
	public static DepositModel getDeposit(String amount) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		DepositModel msg = new DepositModel();
		if (user != null) {
			String url = WebConfig.getDepositApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("amount", amount)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<DepositModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Withdrawal request: amount plus pay password under the user's token.
	 */
	public static BaseModel getMyCash(String money, String password) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getMyCashApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("amount", money)
					.add("payPassword", password)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Fetches the account log as one page: start is fixed at 0 and limit at 10000, so entries past
	 * the first 10000 are never requested.
	 */
	public static MountModelList getInvestedHistroy() throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		MountModelList list = new MountModelList();
		if (user != null) {
			String url = WebConfig.getAccountLogApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("start", "0")
					.add("limit", "10000")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<MountModelList>().post(url, body, list);
		}
		return list;
	}

	/**
	 * Posts a single borrowId to the info endpoint into a ProjectModelList; getProjectDetail posts
	 * the same borrowId to the detail endpoint into a ProjectDetailModel.
	 */
	public static ProjectModelList getProjectDetailInfo(long id) throws HttpRequestException {
		String url = WebConfig.getInvestInfoApi();
		FormBody body = new FormBody.Builder()
				.add("borrowId", id + "")
				.add("from", "android")
				.build();
		ProjectModelList model = new ProjectModelList();
		new DataJsonAcquirer<ProjectModelList>().post(url, body, model);
		return model;
	}

	/**
	 * Posts pay password and investId to the ransom endpoint under the user's token.
	 */
	public static BaseModel getSaveRansom(String password, String investId) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getSaveRansomApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("payPassword", password)
					.add("investId", investId)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Both investment-record calls fill InvestedProjectModel; this one sends the status as
	 * nstatus, getPeriodInvestedProject sends it as statusPeriod to its own endpoint.
	 */
	public static InvestedProjectModel getInvestedProject(int status) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		InvestedProjectModel model = new InvestedProjectModel();
		if (user != null) {
			String url = WebConfig.getInvestedApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("nstatus", status + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<InvestedProjectModel>().post(url, body, model);
		}
		return model;
	}

	public static InvestedProjectModel getPeriodInvestedProject(int status) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		InvestedProjectModel model = new InvestedProjectModel();
		if (user != null) {
			String url = WebConfig.getPeriodInvestedApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("statusPeriod", status + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<InvestedProjectModel>().post(url, body, model);
		}
		return model;
	}

	/**
	 * status is already a String, so appending "" leaves it unchanged; start and limit become
	 * decimal text.
	 */
	public static RedPacketModelList getMyCard(String status, int start, int limit) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		RedPacketModelList list = new RedPacketModelList();
		if (user != null) {
			String url = WebConfig.getMyCardApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("nstatus", status + "")
					.add("start", start + "")
					.add("limit", limit + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<RedPacketModelList>().post(url, body, list);
		}
		return list;
	}

	public static TasteMoneyModelList getMyTiyanMoney(String status, int start, int limit) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		TasteMoneyModelList list = new TasteMoneyModelList();
		if (user != null) {
			String url = WebConfig.getMyTiyanMoneyApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("nstatus", status + "")
					.add("start", start + "")
					.add("limit", limit + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<TasteMoneyModelList>().post(url, body, list);
		}
		return list;
	}

	/**
	 * Precondition: a user must be logged in, because the token is read from the current user
	 * before anything else. The model is created only after the body is built.
	 */
	public static MessageModelList getMyMessage(int messageType, int start, int limit) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		MessageModelList list;
		String url = WebConfig.getAllMessageApi();
		FormBody body = new FormBody.Builder()
				.add("token", user.mToken)
				.add("messageType", messageType + "")
				.add("start", start + "")
				.add("limit", limit + "")
				.add("from", "android")
				.build();
		list = new MessageModelList();
		new DataJsonAcquirer<MessageModelList>().post(url, body, list);
		return list;
	}

	/**
	 * Posts one messageId and messageType as decimal text and returns the MessageTotal passed to
	 * the acquirer; needs a logged-in user like getMyMessage.
	 */
	public static MessageTotal getModifyMessage(int messageId, int messageType) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		MessageTotal messageTotal;
		String url = WebConfig.getModifyMessageApi();
		FormBody body = new FormBody.Builder()
				.add("token", user.mToken)
				.add("messageId", messageId + "")
				.add("messageType", messageType + "")
				.add("from", "android")
				.build();
		messageTotal = new MessageTotal();
		new DataJsonAcquirer<MessageTotal>().post(url, body, messageTotal);
		return messageTotal;
	}

	/**
	 * Applies to all messages of the given type in one request; needs a logged-in user for the
	 * token.
	 */
	public static BaseModel getModifyAllMessage(int messageType) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		String url = WebConfig.getModifyAllMessageApi();
		FormBody body = new FormBody.Builder()
				.add("token", user.mToken)
				.add("messageType", messageType + "")
				.add("from", "android")
				.build();

		BaseModel msg = new BaseModel();
		new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		return msg;
	}

	/**
	 * Fetches unread counts into MessageTotal; needs a logged-in user for the token.
	 */
	public static MessageTotal getNoReadMessage() throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		String url = WebConfig.getNoReadMessageApi();
		FormBody body = new FormBody.Builder()
				.add("token", user.mToken)
				.add("from", "android")
				.build();

		MessageTotal total = new MessageTotal();
		new DataJsonAcquirer<MessageTotal>().post(url, body, total);
		return total;
	}

	/**
	 * Bank list request with no user data in the body.
	 */
	public static BankModel getBankProject() throws HttpRequestException {
		BankModel model = new BankModel();
		String url = WebConfig.getBankApi();
		FormBody body = new FormBody.Builder()
				.add("from", "android")
				.build();
		new DataJsonAcquirer<BankModel>().post(url, body, model);
		return model;
	}

	/**
	 * Pay-password code: type 6, with the sign argument posted in the token field.
	 */
	public static SmsCodeModel getPayPasswordSmsCode(String phone, String sign) throws HttpRequestException {
		return getSmsCode(phone, 6,"","",sign);
	}

	/**
	 * isFirst picks the endpoint: setup sends password alone as passwordPay, change sends password
	 * as the current one and rePassword as newPasswordPay. For the same arguments the bodies match
	 * those built by getChangePayPassword.
	 */
	public static BaseModel doChangeDealPassword(String password, String rePassword, boolean isFirst) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			if (isFirst) {//初次设置交易密码
				String url = WebConfig.getSetupPasswordPayApi();
				FormBody body = new FormBody.Builder()
						.add("token", user.mToken)
						.add("passwordPay", password)
						.add("from", "android")
						.build();
				new DataJsonAcquirer<BaseModel>().post(url, body, msg);
			} else {//修改密码
				String url = WebConfig.getModifyPasswordPayApi();
				FormBody body = new FormBody.Builder()
						.add("token", user.mToken)
						.add("passwordPay", password)
						.add("newPasswordPay", rePassword)
						.add("from", "android")
						.build();
				new DataJsonAcquirer<BaseModel>().post(url, body, msg);
			}
		}
		return msg;
	}

	/**
	 * Recovers the pay password with an SMS code. The mobile number comes from the logged-in user,
	 * not from the caller.
	 */
	public static BaseModel doChangeDealPassword(String smsCode, String password) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (user != null) {
			String url = WebConfig.getBackPasswordPayApi();
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("smsCode", smsCode)
					.add("newPasswordPay", password)
					.add("mobile", user.mMobileNum)
					.add("from", "android")
					.build();

			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 *  月益计划
	 * @return InvestedMonthupModelList
	 * @throws HttpRequestException
	 */
	public static InvestedMonthupModelList getInvestedMonthupModelList(String status) throws HttpRequestException {
		// status is a String, so appending "" leaves it as is; with no user the empty list model
		// is returned.
		User u = LoginHelper.getInstance().getCurrentUser();
		InvestedMonthupModelList modelList = new InvestedMonthupModelList();
		if (u != null) {
			String url = WebConfig.getMonthUpInvestApi();
			FormBody body = new FormBody.Builder()
					.add("token", u.mToken)
					.add("nstatus", status + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<InvestedMonthupModelList>().post(url, body, modelList);
		}
		return modelList;
	}

	/**
	 *  设置月益计划投资状态
	 * @return BaseModel
	 * @throws HttpRequestException
	 */
	public static BaseModel doSetMonthUpInvestStatus(int status, String pwd, int investId) throws HttpRequestException {
		User u = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		if (u != null) {
			String url = WebConfig.getSetMonthUpInvestStatusApi();
			FormBody body = new FormBody.Builder()
					.add("token", u.mToken)
					.add("payPassword", pwd)
					.add("investId", investId + "")
					.add("nstatus", status + "")
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}

	/**
	 * Checks for a newer build outside WebConfig: a GET to the URL in the update.url system
	 * property, falling back to a built-in default. The installed versionCode comes from the given
	 * context; a filled UpdateModel is returned only when the server version is higher, otherwise
	 * null.
	 */
	public static UpdateModel checkUpdate(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;

		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		UpdateModel updateModel = new UpdateModel();
		// A new client per check; execute() blocks the calling thread until the response arrives.
		OkHttpClient mClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(System.getProperty("update.url", "https://api.fir.im/apps/latest/YOUR_APP_ID?api_token=YOUR_API_TOKEN"))
				.build();
		String result = "";
		try {
			Response response = mClient.newCall(request).execute();
			// The body is read into a string once; an empty body skips parsing and leaves the
			// model's fields unset.
			result = response.body().string();

			if (!TextUtils.isEmpty(result)) {//更新信息映射
				try {
					// Every field is read with opt*, so a missing key yields a default such as an
					// empty string or 0 instead of throwing; installUrl and install_url are read
					// and stored separately.
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject != null) {
						String name = jsonObject.optString("name");
						int version = jsonObject.optInt("version");
						long updated_at = jsonObject.optLong("updated_at");
						String versionShort = jsonObject.optString("versionShort");
						int build = jsonObject.optInt("build");
						String changelog = jsonObject.optString("changelog");
						String installUrl = jsonObject.optString("installUrl");
						String install_url = jsonObject.optString("install_url");
						String direct_install_url = jsonObject.optString("direct_install_url");
						String update_url = jsonObject.optString("update_url");
						// binary is optional: only its fsize is kept, and without it the model's
						// binary is never set.
						JSONObject object = jsonObject.optJSONObject("binary");
						if (object != null) {
							String fsize = object.optString("fsize");
							UpdateModel.BinaryBean binaryBean = new UpdateModel.BinaryBean();
							binaryBean.setFsize(fsize);
							updateModel.setBinary(binaryBean);
						}

						updateModel.setName(name);
						updateModel.setVersion(version);
						updateModel.setUpdated_at(updated_at);
						updateModel.setVersionShort(versionShort);
						updateModel.setBuild(build);
						updateModel.setChangelog(changelog);
						updateModel.setInstallUrl(installUrl);
						updateModel.setInstall_url(install_url);
						updateModel.setDirect_install_url(direct_install_url);
						updateModel.setUpdate_url(update_url);
					}
				} catch (JSONException e) {

				}
			}
		} catch (IOException e) {
			// Network errors are printed and the method still goes on to the version comparison.
			e.printStackTrace();
		}
		// The model is kept only when the server version exceeds the installed versionCode:
		// installed 12 with server 13 returns the model, server 12 or lower gives null.
		if (updateModel != null && info.versionCode < updateModel.getVersion()) {
		}else {
			updateModel = null;
		}
		return updateModel;
	}

	/**
	 * The parameters map to server keys as follows: contact to contacts, content to content, and
	 * phoneModel to model.
	 */
	public static BaseModel getFeedBack(String contact, String content, String phoneModel) throws HttpRequestException {
		User user = LoginHelper.getInstance().getCurrentUser();
		BaseModel msg = new BaseModel();
		String url = WebConfig.getFeedBackApi();
		// Feedback is posted only with a logged-in user; otherwise the empty model comes back
		// without a request.
		if (user != null) {
			FormBody body = new FormBody.Builder()
					.add("token", user.mToken)
					.add("contacts", contact)
					.add("content", content)
					.add("model", phoneModel)
					.add("from", "android")
					.build();
			new DataJsonAcquirer<BaseModel>().post(url, body, msg);
		}
		return msg;
	}
}
