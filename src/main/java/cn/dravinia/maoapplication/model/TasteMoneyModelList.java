/*
 * Parses a page of experience-money cards: the total count and rows read into TasteMoneyModel
 * objects. As in RedPacketModelList, isAvailable checks only the request result and hasData checks
 * for rows. Callers need both to tell a success with no cards from a failure.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TasteMoneyModelList extends BaseModel {

    public int total;
    /**
     * Initialized empty, so hasData is false until a parse puts rows in.
     */
    public List<TasteMoneyModel> dataList = new ArrayList<TasteMoneyModel>();

    @Override
    public void doParseData(JSONObject dataObject) {
        if (dataObject != null) {
            total = dataObject.optInt("total");
            JSONArray jsonArray = dataObject.optJSONArray("rows");
            dataList = new JsonUtils<TasteMoneyModel>().parseJSONArray(jsonArray, new TasteMoneyModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // Code 0 with the exact message "success" counts as available even when dataList is empty.
        return mErrorCode == 0 && mMessage.equals("success");
    }

    public boolean hasData(){
        return dataList != null && !dataList.isEmpty();
    }

    public static class TasteMoneyModel extends BaseModel {

        public long activeEndTime;  //长期有效为0
        public long activeTime;
        /**
         * Read with optInt, which truncates a fractional JSON number; for example, 1000.5 becomes
         * 1000.
         */
        public int amount; //投资本金
        public long beginTime;
        public long endTime;
        public long cardId;
        public String cardName; //体验金
        public String cardNum;
        public int nstatus; //1：待使用，2：已使用，3：已过期,4.派息体验金
        public int days;  //使用期限
        public long useTime;
        public int experienceStatus; //0：体验金未派息，1:体验金已派息
        public String investName;   //派息体验金名称
        public double interest;     //预期收益(0.00)，仅适用派息体验金

        @Override
        public void doParseData(JSONObject dataObject) {
            // BaseModel's parse runs before the card's own keys are read.
            super.doParseData(dataObject);
            if (dataObject != null) {
                activeEndTime = dataObject.optLong("activeEndTime");
                activeTime = dataObject.optLong("activeTime");
                amount = dataObject.optInt("amount");
                beginTime = dataObject.optLong("beginTime");
                endTime = dataObject.optLong("endTime");
                cardId = dataObject.optLong("cardId");
                cardName = dataObject.optString("cardName");
                cardNum = dataObject.optString("cardNum");
                nstatus = dataObject.optInt("nstatus");
                experienceStatus = dataObject.optInt("experienceStatus");
                investName = dataObject.optString("investName");
                // Read with optDouble, so a card without the key holds NaN rather than 0.00.
                interest = dataObject.optDouble("interest");
                days = dataObject.optInt("days");
                useTime = dataObject.optLong("useTime");

            }
        }

    }
}
