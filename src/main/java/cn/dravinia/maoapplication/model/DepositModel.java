/*
 * Reads an order number and a transaction id from the deposit reply, on top of the base fields.
 * Missing keys give an empty string and 0.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * 投资Model
 */
public class DepositModel extends BaseModel {

    public String orderNo;
    public long transId;

    @Override
    public void doParseData(JSONObject jsonObject) {
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                this.orderNo = jsonObject.optString("orderNo");
                this.transId = jsonObject.optLong("transId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
