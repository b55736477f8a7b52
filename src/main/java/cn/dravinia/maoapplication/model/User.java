/*
 * Holds a user's session token and account data read from a JSON object. doParseData takes the
 * token from the top level and every other field from a nested user object, turning
 * havePasswordPay into a boolean. isAvailable checks for code 0 and the message "success", and
 * toString prints each field in declaration order. The getters and setters mirror the fields one
 * for one and keep the m prefix in their names, e.g. getmToken.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * 用户信息实体类
 */
public class User extends BaseModel {

    /**
     * Comes from the top-level token key, outside the user object, so it is set even when user is
     * absent.
     */
    public String mToken;  //用户凭证
    public String mBankName;   //银行名称
    public String mIdCardNum;  //身份证号
    public String mIdCardType; //身份证类型
    public String mBankNum;    //银行卡号
    /**
     * Kept as the string found under bindBankTime; no date parsing happens here.
     */
    public String mBindBankTime; //绑定银行卡时间
    public String mMobileNum;  //手机号码
    public String mNickName;   //昵称
    public String mRealName;   //真实名字
    public String mUserShareUrl;   //分享链接
    /**
     * Read directly from the amount key; nothing here adds balance and receivable principal to
     * check it.
     */
    public double mAmountNum;  //账户总金额 = 可用余额 + 待收本金
    public double mBalanceNum; //可投金额（剩余金额/可用金额）
    public double mFrozenNum;  //冻结金额
    public double mReceivablePrincipal;    //待收本金
    public double mReceivableProfits;  //待收收益
    public double mReceivedProfits;    //已收收益（累计）

    public double mVoucher;    //红包余额
    public double mInvestmentVoucher;    //体验金余额

    /**
     * Filled from the key useVoucher.
     */
    public double mVoucherFrozen;      //体验金冻结
    /**
     * The status fields store the raw integers from statusAccount, statusEmail, statusPassword,
     * statusPhone and statusRealname. A missing key becomes 0, the value each field's comment
     * gives for the unset or disabled state.
     */
    public int mStatusAccount; //账户状态（1：启用 0：禁用）
    public int mStatusEmail;   //邮箱状态（1：已绑定 0：未绑定）
    /**
     * Stored as the raw integer from redeemDate; nothing here maps it to months.
     */
    public int mRedeemDate;    //赎回日期（1月份（不含12月和1月）；4月份（不含1、2、3、4月）；7月份（不含7、8、9月）；10月份（不含10、11、12月)）
    public int mStatusPassword;    //密码状态（0:未设置；1:已设置）
    public int mStatusPhone;   //手机状态（0：未绑定；1：已绑定）
    public int mStatusRealName;    //实名状态（0：未进行；1：已实名）
    public long mUserId;
    /**
     * True only when havePasswordPay is 1. This is separate from mStatusPassword, which keeps its
     * own raw integer.
     */
    public boolean hasPayPassword;


    public String getmBindBankTime() {
        return mBindBankTime;
    }

    public void setmBindBankTime(String mBindBankTime) {
        this.mBindBankTime = mBindBankTime;
    }

    /**
     * Accessor for hasPayPassword. It reflects the parsed havePasswordPay flag unless a setter has
     * changed it since.
     */
    public boolean isHasPayPassword() {
        return hasPayPassword;
    }

    public void setHasPayPassword(boolean hasPayPassword) {
        this.hasPayPassword = hasPayPassword;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmBankName() {
        return mBankName;
    }

    public void setmBankName(String mBankName) {
        this.mBankName = mBankName;
    }

    public String getmIdCardNum() {
        return mIdCardNum;
    }

    public void setmIdCardNum(String mIdCardNum) {
        this.mIdCardNum = mIdCardNum;
    }

    public String getmIdCardType() {
        return mIdCardType;
    }

    public void setmIdCardType(String mIdCardType) {
        this.mIdCardType = mIdCardType;
    }

    public String getmBankNum() {
        return mBankNum;
    }

    public void setmBankNum(String mBankNum) {
        this.mBankNum = mBankNum;
    }

    public String getmMobileNum() {
        return mMobileNum;
    }

    public void setmMobileNum(String mMobileNum) {
        this.mMobileNum = mMobileNum;
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getmRealName() {
        return mRealName;
    }

    public void setmRealName(String mRealName) {
        this.mRealName = mRealName;
    }


    public String getmUserShareUrl() {
        return mUserShareUrl;
    }

    public void setmUserShareUrl(String mUserShareUrl) {
        this.mUserShareUrl = mUserShareUrl;
    }

    public double getmAmountNum() {
        return mAmountNum;
    }

    public void setmAmountNum(double mAmountNum) {
        this.mAmountNum = mAmountNum;
    }

    public double getmBalanceNum() {
        return mBalanceNum;
    }

    public void setmBalanceNum(double mBalanceNum) {
        this.mBalanceNum = mBalanceNum;
    }

    public double getmFrozenNum() {
        return mFrozenNum;
    }

    public void setmFrozenNum(double mFrozenNum) {
        this.mFrozenNum = mFrozenNum;
    }

    public double getmReceivablePrincipal() {
        return mReceivablePrincipal;
    }

    public void setmReceivablePrincipal(double mReceivablePrincipal) {
        this.mReceivablePrincipal = mReceivablePrincipal;
    }

    public double getmReceivableProfits() {
        return mReceivableProfits;
    }

    public void setmReceivableProfits(double mReceivableProfits) {
        this.mReceivableProfits = mReceivableProfits;
    }

    public double getmReceivedProfits() {
        return mReceivedProfits;
    }

    public void setmReceivedProfits(double mReceivedProfits) {
        this.mReceivedProfits = mReceivedProfits;
    }

    public double getmVoucher() {
        return mVoucher;
    }

    public void setmVoucher(double mVoucher) {
        this.mVoucher = mVoucher;
    }

    public double getmInvestmentVoucher() {
        return mInvestmentVoucher;
    }

    public void setmInvestmentVoucher(double mInvestmentVoucher) {
        this.mInvestmentVoucher = mInvestmentVoucher;
    }

    public double getmVoucherFrozen() {
        return mVoucherFrozen;
    }

    public void setmVoucherFrozen(double mVoucherFrozen) {
        this.mVoucherFrozen = mVoucherFrozen;
    }

    public int getmStatusAccount() {
        return mStatusAccount;
    }

    public void setmStatusAccount(int mStatusAccount) {
        this.mStatusAccount = mStatusAccount;
    }

    public int getmStatusEmail() {
        return mStatusEmail;
    }

    public void setmStatusEmail(int mStatusEmail) {
        this.mStatusEmail = mStatusEmail;
    }

    public int getmRedeemDate() {
        return mRedeemDate;
    }

    public void setmRedeemDate(int mRedeemDate) {
        this.mRedeemDate = mRedeemDate;
    }

    public int getmStatusPassword() {
        return mStatusPassword;
    }

    public void setmStatusPassword(int mStatusPassword) {
        this.mStatusPassword = mStatusPassword;
    }

    public int getmStatusPhone() {
        return mStatusPhone;
    }

    public void setmStatusPhone(int mStatusPhone) {
        this.mStatusPhone = mStatusPhone;
    }

    public int getmStatusRealName() {
        return mStatusRealName;
    }

    public void setmStatusRealName(int mStatusRealName) {
        this.mStatusRealName = mStatusRealName;
    }

    public long getmUserId() {
        return mUserId;
    }

    public void setmUserId(long mUserId) {
        this.mUserId = mUserId;
    }

    @Override
    public void doParseData(JSONObject dataObject) {
        // A null object leaves every field, token included, as it was.
        if (dataObject != null) {
            mToken = dataObject.optString("token");
            // When user is missing or not an object, only mToken changes, and the account fields
            // keep their earlier values.
            JSONObject object = dataObject.optJSONObject("user");
            if (object != null) {
                // The double fields go through optDouble, so a missing key yields NaN, not 0. For
                // example, a user object without voucher leaves mVoucher at NaN.
                mAmountNum = object.optDouble("amount");
                mBalanceNum = object.optDouble("balance");
                mBankName = object.optString("bankName");
                mBankNum = object.optString("bankNum");
                mBindBankTime = object.optString("bindBankTime");
                mFrozenNum = object.optDouble("frozen");
                mMobileNum = object.optString("mobile");
                mNickName = object.optString("nickName");
                mIdCardNum = object.optString("idcardNum");
                // Only 1 means a payment password exists; 0, absence or any other value gives
                // false.
                hasPayPassword = object.optInt("havePasswordPay") == 1 ? true : false;
                mIdCardType = object.optString("idcardType");
                mRealName = object.optString("realName");
                mStatusAccount = object.optInt("statusAccount");
                mStatusEmail = object.optInt("statusEmail");
                mStatusPassword = object.optInt("statusPassword");
                mStatusPhone = object.optInt("statusPhone");
                // The key statusRealname has a lower-case n, unlike the field name.
                mStatusRealName = object.optInt("statusRealname");
                mRedeemDate = object.optInt("redeemDate");
                // optLong gives 0 for a missing userId.
                mUserId = object.optLong("userId");
                mReceivedProfits = object.optDouble("receivedProfits");
                mReceivableProfits = object.optDouble("receivableProfits");
                mReceivablePrincipal = object.optDouble("receivablePrincipal");
                mVoucher = object.optDouble("voucher");
                mInvestmentVoucher = object.optDouble("investmentVoucher");
                mVoucherFrozen = object.optDouble("useVoucher");
                mUserShareUrl = object.optString("userShareUrl");
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Calling equals on the literal means a null message yields false instead of an exception.
        return mErrorCode == 0 && "success".equals(getMessage());
    }


    @Override
    public String toString() {
        // Prints every field in declaration order, including the token and the identity and bank
        // numbers.
        return "User{" +
                "mToken='" + mToken + '\'' +
                ", mBankName='" + mBankName + '\'' +
                ", mIdCardNum='" + mIdCardNum + '\'' +
                ", mIdCardType='" + mIdCardType + '\'' +
                ", mBankNum='" + mBankNum + '\'' +
                ", mBindBankTime='" + mBindBankTime + '\'' +
                ", mMobileNum='" + mMobileNum + '\'' +
                ", mNickName='" + mNickName + '\'' +
                ", mRealName='" + mRealName + '\'' +
                ", mUserShareUrl='" + mUserShareUrl + '\'' +
                ", mAmountNum=" + mAmountNum +
                ", mBalanceNum=" + mBalanceNum +
                ", mFrozenNum=" + mFrozenNum +
                ", mReceivablePrincipal=" + mReceivablePrincipal +
                ", mReceivableProfits=" + mReceivableProfits +
                ", mReceivedProfits=" + mReceivedProfits +
                ", mVoucher=" + mVoucher +
                ", mInvestmentVoucher=" + mInvestmentVoucher +
                ", mVoucherFrozen=" + mVoucherFrozen +
                ", mStatusAccount=" + mStatusAccount +
                ", mStatusEmail=" + mStatusEmail +
                ", mRedeemDate=" + mRedeemDate +
                ", mStatusPassword=" + mStatusPassword +
                ", mStatusPhone=" + mStatusPhone +
                ", mStatusRealName=" + mStatusRealName +
                ", mUserId=" + mUserId +
                ", hasPayPassword=" + hasPayPassword +
                '}';
    }
}
