/*
 * Builds the server endpoint URLs that the app calls. Every address starts from IMAGE_URL_PRE. The
 * client API getters add an action name to ONLINE_URL_PRE, which is IMAGE_URL_PRE plus "/client/".
 * Most getters return a bare endpoint with no query string. saveReceiveGiftApi and
 * getBindBankSMSCodeApi also add their arguments as query parameters.
 */
package cn.dravinia.maoapplication.common.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebConfig {
    /**
     * The server address, from the JVM system property "server.url" where one is set.
     */
    public static String IMAGE_URL_PRE = System.getProperty("server.url", "https://www.exampleapp.example");
    private static String ONLINE_URL_PRE = IMAGE_URL_PRE + "/client/";
    public static String SERVICE_PROTOCOL_URL = IMAGE_URL_PRE + "/mobile/front_detailArticleCode.action?articleCode=article_fuwu";

    public static void setImageUrlPre(boolean release) {
    }

    public static String getUserInfoApi() {
        return ONLINE_URL_PRE + "user_getUserInfo.action";
    }

    public static String getUserLoginApi() {
        return ONLINE_URL_PRE + "user_login.action";
    }

    public static String getRegisterApi() {
        return ONLINE_URL_PRE + "user_regist.action";
    }

    public static String getModifyPasswordApi() {
        return ONLINE_URL_PRE + "user_modifyPassword.action";
    }

    public static String getBackPasswordApi() {
        return ONLINE_URL_PRE + "user_getbackPassword.action";
    }

    //标列表
    public static String getInvestApi() {
        // The general list endpoint; getNoFixedListApi and getFixedListApi below return the
        // separate endpoints for the two list types.
        return ONLINE_URL_PRE + "invest_list.action";
    }

    //活期标列表
    public static String getNoFixedListApi() {
        return ONLINE_URL_PRE + "invest_listNoFixed.action";
    }

    //定期标列表
    public static String getFixedListApi() {
        return ONLINE_URL_PRE + "invest_listFixed.action";
    }

    //获取单个标信息
    public static String getInvestInfoApi() {
        return ONLINE_URL_PRE + "user_getInvestById.action";
    }

    //投标详情
    public static String getInvestDetailApi() {
        return ONLINE_URL_PRE + "invest_getBorrowAllDetail.action";
    }

    //体验标
    public static String getExperienceInvestApi() {
        return ONLINE_URL_PRE + "invest_saveExperienceInvest.action";
    }

    //立即投资
    public static String getTZImmediatelyInvestApi() {
        return ONLINE_URL_PRE + "invest_saveInvest.action";
    }

    //红包卡券
    public static String getInvestRedPacketApi() {
        return ONLINE_URL_PRE + "invest_listAvaliableCards.action";
    }

    //获取理财礼
    public static String getInvestGiftApi() {
        return ONLINE_URL_PRE + "system_getGiftList.action";
    }

    //判断当前用户是否领取过理财礼
    public static String getIsReceiveGiftApi() {
        return ONLINE_URL_PRE + "user_getIsReceiveGift.action";
    }

    //保存投资成功领取的礼品
    public static String saveReceiveGiftApi(String investId, String token, String giftId, String consignee, String consigneeAddress, String telephone) throws UnsupportedEncodingException {
        // Each argument is URL-encoded as UTF-8, so a space becomes "+" ("A B" turns into "A+B")
        // and "&" becomes "%26", which keeps a value from being split into two parameters. A null
        // argument makes URLEncoder.encode throw a NullPointerException.
        return ONLINE_URL_PRE + "user_saveReceiveGift.action?" + "investId=" + URLEncoder.encode(investId, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8") + "&giftId=" + URLEncoder.encode(giftId, "UTF-8") + "&consignee=" + URLEncoder.encode(consignee, "UTF-8") + "&consigneeAddress=" + URLEncoder.encode(consigneeAddress, "UTF-8") + "&telephone=" + URLEncoder.encode(telephone, "UTF-8") + "&from=android";
    }

    //我的投资列表分页（定期活期-复投标 ）
    public static String getInvestedApi() {
        return ONLINE_URL_PRE + "user_listMyInvest.action";
    }

    //我的投资列表分页（分期标）
    public static String getPeriodInvestedApi() {
        return ONLINE_URL_PRE + "user_listMyPeriodInvest.action";
    }

    //债权转让标的赎回
    public static String getSaveRansomApi() {
        return ONLINE_URL_PRE + "user_saveRansom.action";
    }

    //资金列表分页
    public static String getAccountLogApi() {
        return ONLINE_URL_PRE + "user_listMyAccountLog.action";
    }

    //进行个人三方存管的实名认证
    public static String getApplyCheckIdApi() {
        return ONLINE_URL_PRE + "user_applyCheckID.action";
    }

    //我的卡券
    public static String getMyCardApi() {
        return ONLINE_URL_PRE + "user_listMyCards.action";
    }

    //我的体验金
    public static String getMyTiyanMoneyApi() {
        return ONLINE_URL_PRE + "user_listMyExperience.action";
    }

    //提现
    public static String getMyCashApi() {
        return ONLINE_URL_PRE + "user_withdraw.action";
    }

    //绑定银行卡
    public static String getbindBankCardApi() {
        return ONLINE_URL_PRE + "user_bindBankCard.action";
    }

    //解绑银行卡
    public static String getUnbundlingBankCardApi() {
        return ONLINE_URL_PRE + "user_unbundlingBankCard.action";
    }

    //获取用户银行卡
    public static String getBankCardInfoApi() {
        return ONLINE_URL_PRE + "user_getBankCardInfo.action";
    }

    //获取注册短信验证码
    public static String getSMSCodeApi() {
        return ONLINE_URL_PRE + "system_sendSMSNew.action";
    }

    //获取绑定银行短信验证码
    public static String getBindBankSMSCodeApi(String phone, String token) {
        // phone and token go into the query just as they are passed in; type=4 and from=android
        // are fixed.
        return ONLINE_URL_PRE + "system_sendSMS.action?mobile=" + phone + "&type=4&token=" + token + "&from=android";
    }

    //充值
    public static String getDepositApi() {
        return ONLINE_URL_PRE + "user_deposit.action";
    }

    //同步
    public static String getSyncApi() {
        return ONLINE_URL_PRE + "system_sync.action";
    }

    //设置手势密码或支付密码
    public static String getSetupPasswordPayApi() {
        return ONLINE_URL_PRE + "user_setupPasswordPay.action";
    }

    //修改手势密码或支付密码
    public static String getModifyPasswordPayApi() {
        return ONLINE_URL_PRE + "user_modifyPasswordPay.action";
    }

    //找回手势密码或支付密码
    public static String getBackPasswordPayApi() {
        return ONLINE_URL_PRE + "user_getbackPasswordPay.action";
    }

    //获取bank
    public static String getBankApi() {
        // Like the other getters, this builds a new string on each call, but always from the same
        // ONLINE_URL_PRE, so the result is the same throughout one run.
        return ONLINE_URL_PRE + "system_getBankList.action";
    }

    //获取消息
    public static String getAllMessageApi() {
        return ONLINE_URL_PRE + "user_listMyMessage.action";
    }

    //修改某条消息已读未读
    public static String getModifyMessageApi() {
        return ONLINE_URL_PRE + "user_setMessageStatus.action";
    }

    //修改所有消息已读未读
    public static String getModifyAllMessageApi() {
        return ONLINE_URL_PRE + "user_setAllMessageStatus.action";
    }

    //获取未读消息
    public static String getNoReadMessageApi() {
        return ONLINE_URL_PRE + "user_getIstReadMessage.action";
    }

    //月月升理财list
    public static String getMonthUpInvestApi() {
        return ONLINE_URL_PRE + "user_listMyMonthUpInvest.action";
    }

    //设置月月升理财状态
    public static String getSetMonthUpInvestStatusApi() {
        return ONLINE_URL_PRE + "user_setMonthUpInvestStatus.action";
    }

    //意见反馈
    public static String getFeedBackApi() {
        // The last client endpoint; it also carries no query string.
        return ONLINE_URL_PRE + "user_feedBack.action";
    }

}
