/*
 * Stand-in for the pay SDK's MobileSecurePayer (a billing service that is not rebuilt here). It
 * takes the signed order and answers through the caller's Handler as the SDK does, but it never
 * takes money: the answer is always unpaid, unless a test has asked for one paid answer.
 */
package cn.dravinia.maoapplication.logic;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSecurePayer {

    /** Tests only: makes the next pay() answer paid. The app never sets it. */
    public static boolean testAnswerPaidOnce = false;

    /**
     * Sends h a Message with the given what and a result JSON string (ret_code, ret_msg,
     * result_pay, no_order, money_order). Returns false if the order is not JSON.
     */
    public boolean pay(String content, Handler h, int what, Activity activity, boolean isTestServer) {
        JSONObject result = new JSONObject();
        try {
            JSONObject order = new JSONObject(content);
            boolean paid = testAnswerPaidOnce;
            testAnswerPaidOnce = false;
            result.put("ret_code", paid ? "0000" : "1006");
            result.put("ret_msg", paid ? "交易成功" : "未完成支付");
            result.put("result_pay", paid ? "SUCCESS" : "FAILURE");
            result.put("no_order", order.optString("no_order"));
            result.put("money_order", order.optString("money_order"));
        } catch (JSONException e) {
            return false;
        }
        h.obtainMessage(what, result.toString()).sendToTarget();
        return true;
    }
}
