/*
 * Holds fixed values for the payment flow: partner identifiers, the server notify address, request
 * codes and the result codes it compares against.
 */
package cn.dravinia.maoapplication.common.config;

public class SecurePayConfig {
    public static final String kLLPartnerKey = "YOUR_PARTNER_KEY";
    public static final String kLLOidPartner = "YOUR_OID_PARTNER";
    public static final String busiPartner = "101001";
    public static final String notifyUrl = WebConfig.IMAGE_URL_PRE + "/member/recharge_respondAsynlian.action";

    /**
     * Request codes count up from this base, so RQF_PAY is 1 and RQF_INSTALL_CHECK is 2.
     */
    public static final int BASE_ID = 0;
    // 安全支付
    public static final int RQF_PAY = BASE_ID + 1;
    // 安装检查
    public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
    // 成功
    public static final String RET_CODE_SUCCESS = "0000";
    // 处理中
    public static final String RET_CODE_PROCESS = "2008";

    //服务器异步返回支付结果
    public static final String RESULT_PAY_PROCESSING = "PROCESSING";
    public static final String RESULT_PAY_SUCCESS = "SUCCESS";
}
