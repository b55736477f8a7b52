/*
 * Parses a page of amount log rows: the total count plus each row read into a MountModel holding
 * amount, time, id and name. Both classes run BaseModel's doParseData before reading their own
 * keys.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MountModelList extends BaseModel {

    public int total;
    /**
     * Starts as an empty list, so callers see an empty list rather than null until a parse
     * replaces it.
     */
    public List<MountModel> dataList = new ArrayList<MountModel>();

    @Override
    public void doParseData(JSONObject dataObject) {
        super.doParseData(dataObject);
        if (dataObject != null) {
            total = dataObject.optInt("total");
            JSONArray jsonArray = dataObject.optJSONArray("rows");
            dataList = new JsonUtils<MountModel>().parseJSONArray(jsonArray, new MountModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // Requires error code 0 and the exact message "success"; unlike MessageModelList it does
        // not look at whether any rows arrived.
        return mErrorCode == 0 && mMessage.equals("success");
    }


    public static class MountModel extends BaseModel {
        public double amount;
        public long createTime;
        public long logId;
        public String logName;

        @Override
        public void doParseData(JSONObject dataObject) {
            super.doParseData(dataObject);
            if (dataObject != null) {
                // optDouble yields NaN, not 0, when amount is missing.
                amount = dataObject.optDouble("amount");
                createTime = dataObject.optLong("createTime");
                logId = dataObject.optLong("logId");
                logName = dataObject.optString("logName");
            }
        }
    }
}
