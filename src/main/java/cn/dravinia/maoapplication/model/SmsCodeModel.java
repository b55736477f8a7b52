/*
 * Holds the reply to an SMS code request: the mobile number, the send time and the code, read from
 * a JSON object after BaseModel's own parse.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

public class SmsCodeModel extends BaseModel {

    public String phoneNum;
    public long sendTime;
    public String smsCode;

    @Override
    public void doParseData(JSONObject dataObject) {
        super.doParseData(dataObject);
        if (dataObject != null) {
            try {
                // The number comes from the key mobile.
                phoneNum = dataObject.optString("mobile");
                sendTime = dataObject.optLong("sendTime");
                smsCode = dataObject.optString("smsCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Only the error code counts here; the message text is not compared, unlike in the list
        // models.
        return mErrorCode == 0;
    }
}
