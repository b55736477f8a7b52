package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

/**
 * The bank that a card number belongs to, from user_getBankCardInfo.
 */
public class BankInfoModel extends BaseModel {

    public String bankName;
    /**
     * "1" when the bank also needs the branch and the city of the account.
     */
    public String isRequired = "0";

    @Override
    public void doParseData(JSONObject dataObject) {
        super.doParseData(dataObject);
        if (dataObject != null) {
            bankName = dataObject.optString("bankName");
            // A missing bankName becomes an empty string and a missing isRequired becomes "0". A
            // null object leaves both fields unchanged.
            isRequired = dataObject.optString("isRequired", "0");
        }
    }
}
