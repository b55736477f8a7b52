/*
 * Holds the red packet and interest voucher cards for an investment, as InvestRedPacketModel
 * entries. They are parsed from an array under "data" in an object, or from a bare array.
 * Availability needs code 0 and the exact message "success". hasData only tells whether a list
 * object exists. Each card is filled field by field with defaulted reads, so a partial card object
 * does not throw.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投资红包列表信息
 */
public class InvestRedPacketModelList extends BaseModel {
    /**
     * Starts as an empty list, so hasData is already true before any parse.
     */
    public List<InvestRedPacketModel> dataList = new ArrayList<>();

    @Override
    public void doParseData(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            dataList = new JsonUtils<InvestRedPacketModel>().parseJSONArray(jsonArray, new InvestRedPacketModel());
        }
    }

    @Override
    public void doParseData(JSONArray jsonArray) {
        // The base array parse does nothing; the list comes only from the step below.
        super.doParseData(jsonArray);
        if (jsonArray != null) {
            dataList = new JsonUtils<InvestRedPacketModel>().parseJSONArray(jsonArray, new InvestRedPacketModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // The message must match "success" exactly and case-sensitively, on top of code 0.
        return super.isAvailable() && getMessage().equals("success");
    }

    /**
     * 判断列表是否存在
     */
    public boolean hasData() {
        // This is true for an empty list as well, so callers must check the size to know whether
        // any card came back.
        return dataList != null;
    }


    @Override
    public String toString() {
        return "TouziHongbaoModelList{" +
                "dataList=" + dataList +
                '}';
    }

    /**
     * One card. Times are held as longs read with optLong, and amounts, ids and flags as ints read
     * with optInt.
     */
    public static class InvestRedPacketModel extends BaseModel {
        public long activeEndTime;
        public long activeTime;
        public int amount;
        public int balance;
        public long beginTime;
        public int cardId;
        public String cardName;
        public String cardNum;
        public int cardType; //1-红包 2-加息券
        public long createTime;
        public String description;
        public long endTime;
        public int frozen; //金额是否冻结
        public int isnew; // 是否新手券，1是，0否
        public int itemId;//投资项目
        public int makeId;
        public String makeName; //兑现公司
        public int nstatus;
        public int orderIndex;
        public String password;
        public int sendId;
        public String sendName; //发送公司
        public long sendTime;
        public int sendUserId;
        public String sendUserName;
        public int userId;
        public String userName;

        @Override
        public void doParseData(JSONObject jsonObject) {
            // The base parse runs first, so a card without "investId" logs a trace but still fills
            // every field below.
            super.doParseData(jsonObject);
            if (jsonObject != null) {
                activeEndTime = jsonObject.optLong("activeEndTime");
                activeTime = jsonObject.optLong("activeTime");
                // optInt truncates numbers and parses numeric strings: an amount of 12.9 becomes
                // 12, "15" becomes 15, and a missing key gives 0.
                amount = jsonObject.optInt("amount");
                balance = jsonObject.optInt("balance");
                beginTime = jsonObject.optLong("beginTime");
                cardId = jsonObject.optInt("cardId");
                cardName = jsonObject.optString("cardName");
                cardNum = jsonObject.optString("cardNum");
                cardType = jsonObject.optInt("cardType");
                createTime = jsonObject.optLong("createTime");
                description = jsonObject.optString("description");
                endTime = jsonObject.optLong("endTime");
                // A missing time reads as 0, so 0 cannot be told apart from an absent value.
                sendTime = jsonObject.optLong("sendTime");

                // Status and flag values such as isnew arrive as plain ints; anything other than
                // the documented 1 or 0 is kept as sent.
                nstatus = jsonObject.optInt("nstatus");
                frozen = jsonObject.optInt("frozen");
                isnew = jsonObject.optInt("isnew");
                itemId = jsonObject.optInt("itemId");
                makeId = jsonObject.optInt("makeId");
                orderIndex = jsonObject.optInt("orderIndex");
                sendId = jsonObject.optInt("sendId");
                sendUserId = jsonObject.optInt("sendUserId");
                userId = jsonObject.optInt("userId");

                // Strings missing from the object become empty strings, not null.
                password = jsonObject.optString("password");
                makeName = jsonObject.optString("makeName");
                sendName = jsonObject.optString("sendName");
                sendUserName = jsonObject.optString("sendUserName");
                userName = jsonObject.optString("userName");
            }
        }

        @Override
        public String toString() {
            // Prints all 27 fields in declaration order.
            return "TouziHongbaoModel{" +
                    "activeEndTime=" + activeEndTime +
                    ", activeTime=" + activeTime +
                    ", amount=" + amount +
                    ", balance=" + balance +
                    ", beginTime=" + beginTime +
                    ", cardId=" + cardId +
                    ", cardName='" + cardName + '\'' +
                    ", cardNum='" + cardNum + '\'' +
                    ", cardType=" + cardType +
                    ", createTime=" + createTime +
                    ", description='" + description + '\'' +
                    ", endTime=" + endTime +
                    ", frozen=" + frozen +
                    ", isnew=" + isnew +
                    ", itemId=" + itemId +
                    ", makeId=" + makeId +
                    ", makeName='" + makeName + '\'' +
                    ", nstatus=" + nstatus +
                    ", orderIndex=" + orderIndex +
                    ", password='" + password + '\'' +
                    ", sendId=" + sendId +
                    ", sendName='" + sendName + '\'' +
                    ", sendTime=" + sendTime +
                    ", sendUserId=" + sendUserId +
                    ", sendUserName='" + sendUserName + '\'' +
                    ", userId=" + userId +
                    ", userName='" + userName + '\'' +
                    '}';
        }
    }
}
