/*
 * Parses a bank list reply into BankItemModel entries. The list may come as an array under "data"
 * inside an object or as a bare array. Each entry keeps only its bank name. The model counts as
 * available only with code 0 and at least one entry.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankModel extends BaseModel {
    public List<BankItemModel> dataList;

    @Override
    public void doParseData(JSONObject jsonObject) {
        // The base parse runs first and may log a stack trace if "investId" is absent.
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                // When "data" is absent or is not an array, banklist is null and is passed to the
                // list parser as it is.
                JSONArray banklist = jsonObject.optJSONArray("data");
                // A new BankItemModel is handed over as the item template for every entry.
                dataList = new JsonUtils<BankItemModel>().parseJSONArray(banklist, new BankItemModel());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doParseData(JSONArray jsonArray) {
        super.doParseData(jsonArray);
        if (jsonArray != null) {
            dataList = new JsonUtils<BankItemModel>().parseJSONArray(jsonArray, new BankItemModel());
        }
    }

    @Override
    public boolean isAvailable() {
        // A success code with an empty list still reports not available.
        return super.isAvailable() && dataList != null && !dataList.isEmpty();
    }


    public static class BankItemModel extends BaseModel {
        public String bankName;

        @Override
        public void doParseData(JSONObject jsonObject) {
            super.doParseData(jsonObject);
            if (jsonObject != null) {
                try {
                    // getString throws when "bankName" is missing, so the catch leaves bankName
                    // null instead of an empty string.
                    bankName = jsonObject.getString("bankName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            return "BankItemModel{" +
                    "bankName='" + bankName + '\'' +
                    '}';
        }
    }
}
