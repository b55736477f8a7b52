/*
 * Bank card fields. Its parse override reads nothing, not even the base fields, so parsing leaves
 * every field null.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

public class BankCard extends BaseModel {
    public String bankName;
    public String cardNum;
    public String bindTime;
    public String cardType;

    @Override
    public void doParseData(JSONObject jsonObject) {

    }

}
