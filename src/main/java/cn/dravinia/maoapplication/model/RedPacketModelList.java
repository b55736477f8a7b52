/*
 * Parses a page of red packets: the total count, and rows read into RedPacketModel objects.
 * isAvailable answers only whether the request succeeded, and hasData answers separately whether
 * any row arrived. A successful empty page therefore passes the first check and fails the second.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedPacketModelList extends BaseModel {

    public int total;
    /**
     * Starts empty, so hasData is false before any parse; a parse replaces the list with whatever
     * JsonUtils returns.
     */
    public List<RedPacketModel> dataList = new ArrayList<RedPacketModel>();

    @Override
    public void doParseData(JSONObject dataObject) {
        if (dataObject != null) {
            total = dataObject.optInt("total");
            JSONArray jsonArray = dataObject.optJSONArray("rows");
            dataList = new JsonUtils<RedPacketModel>().parseJSONArray(jsonArray, new RedPacketModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // Requires code 0 and the exact message "success"; the rows are not checked here.
        return mErrorCode == 0 && mMessage.equals("success");
    }

    public boolean hasData() {
        // Treats a null list the same as an empty one.
        return dataList != null && !dataList.isEmpty();
    }

    public static class RedPacketModel extends BaseModel {
        public long activeEndTime;
        public long activeTime;
        /**
         * This is a boxed Double, but optDouble never returns null. A missing amount becomes NaN
         * wrapped in a Double, so a null check on getAmount does not detect it.
         */
        public Double amount;
        public long beginTime;
        public long endTime;
        public long cardId;  //红包id
        public String cardName;  //红包名称
        public String cardNum;
        public int nstatus; //该红包的使用情况 0未使用 1已使用
        public int days; //使用期限
        /**
         * Filled from the key useTime, not useTimeStamp.
         */
        public long useTimeStamp;
        public String borrowName;
        public double investPrinciple;  //投资本金

        @Override
        public void doParseData(JSONObject dataObject) {
            // BaseModel's parse runs first, then the packet's own keys are read.
            super.doParseData(dataObject);
            if (dataObject != null) {
                activeEndTime = dataObject.optLong("activeEndTime");
                activeTime = dataObject.optLong("activeTime");
                amount = dataObject.optDouble("amount");
                beginTime = dataObject.optLong("beginTime");
                endTime = dataObject.optLong("endTime");
                cardId = dataObject.optLong("cardId");
                cardName = dataObject.optString("cardName");
                cardNum = dataObject.optString("cardNum");
                nstatus = dataObject.optInt("nstatus");
                days = dataObject.optInt("days");
                useTimeStamp = dataObject.optLong("useTime");
                borrowName = dataObject.optString("borrowName");
                // The value may arrive as a number or a numeric string; a row without one, such
                // as an unused packet, gets 0.
                investPrinciple = dataObject.optDouble("investPrinciple", 0);
            }
        }

        public Double getAmount() {
            return amount;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public int getNstatus() {
            return nstatus;
        }

        public void setNstatus(int nstatus) {
            this.nstatus = nstatus;
        }

        public String getCardName() {
            return cardName;
        }

        public void setCardName(String cardName) {
            this.cardName = cardName;
        }
    }
}
