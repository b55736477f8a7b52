/*
 * Holds the gift packs returned for an investment, as InvestGiftModel entries. They are parsed
 * from an array under "data" in an object, or from a bare array. Availability needs code 0 and the
 * message exactly "success". hasData separately tells whether any gift came back.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvestGiftModelList extends BaseModel {
    /**
     * Starts as an empty list, so hasData is false before any parse.
     */
    public List<InvestGiftModel> dataList = new ArrayList<>();

    @Override
    public void doParseData(JSONObject jsonObject) {
        // Unlike the array form, this override skips the base parse, so message and investId are
        // not read from this object.
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            dataList = new JsonUtils<InvestGiftModel>().parseJSONArray(jsonArray, new InvestGiftModel());
        }
    }

    @Override
    public void doParseData(JSONArray jsonArray) {
        super.doParseData(jsonArray);
        if (jsonArray != null) {
            dataList = new JsonUtils<InvestGiftModel>().parseJSONArray(jsonArray, new InvestGiftModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // The match is exact and case-sensitive: "Success" or "ok" gives false even with code 0.
        return super.isAvailable() && getMessage().equals("success");
    }

    /**
     * 判断是否有数据
     */
    public boolean hasData() {
        // An empty list gives false here even when isAvailable is true.
        return dataList != null && !dataList.isEmpty();
    }

    @Override
    public String toString() {
        return "InvestGiftModelList{" +
                "dataList=" + dataList +
                '}';
    }

    public static class InvestGiftModel extends BaseModel {
        public int backgroundPic; //礼包背景图
        public int borrowId; //投资的项目
        public int giftId; //礼包id
        public int giftMoney; //礼包面值
        public String giftName; //礼包名称
        public int giftType; //礼包类型，0钥匙
        public int giftVoucher; //礼包加息券

        @Override
        public void doParseData(JSONObject jsonObject) {
            // Each gift also runs the base parse, which logs a trace when "investId" is missing.
            super.doParseData(jsonObject);
            if (jsonObject != null) {
                // Every key is read with a default, so a missing one leaves 0 or an empty string
                // and nothing is thrown.
                backgroundPic = jsonObject.optInt("backgroundPic");
                borrowId = jsonObject.optInt("borrowId");
                giftId = jsonObject.optInt("giftId");
                giftMoney = jsonObject.optInt("giftMoney");
                giftName = jsonObject.optString("giftName");
                giftType = jsonObject.optInt("giftType");
                giftVoucher = jsonObject.optInt("giftVoucher");
            }
        }

        @Override
        public String toString() {
            return "InvestGiftModel{" +
                    "backgroundPic=" + backgroundPic +
                    ", borrowId=" + borrowId +
                    ", giftId=" + giftId +
                    ", giftMoney=" + giftMoney +
                    ", giftName='" + giftName + '\'' +
                    ", giftType=" + giftType +
                    ", giftVoucher=" + giftVoucher +
                    '}';
        }
    }

}
