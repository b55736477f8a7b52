/*
 * Parses a paged list of the user's placed investments. The total count comes from "total", and
 * each object in "rows" becomes a MonthupItemModel. The list counts as available only with code 0
 * and at least one row, so an empty page reports not available even when total is above zero.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投资列表Model--查看已投标的
 */
public class InvestedMonthupModelList extends BaseModel {
    public List<MonthupItemModel> dataList;
    public int totalNum;

    @Override
    public void doParseData(JSONObject jsonObject) {
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                // optInt gives 0 when "total" is absent, so a totalNum of 0 may mean no rows or no
                // count sent.
                totalNum = jsonObject.optInt("total");
                JSONArray jsonArray = jsonObject.optJSONArray("rows");
                // A fresh item is handed to the list parser as the template for the rows.
                MonthupItemModel item = new MonthupItemModel();
                dataList = new JsonUtils<MonthupItemModel>().parseJSONArray(jsonArray, item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable() && dataList != null && !dataList.isEmpty();
    }

    public static class MonthupItemModel extends BaseModel {
        public double amount;//投资金额
        public int borrowId;//项目id
        public int userId;
        public String description;//项目名称
        public int periods;// .期数
        public double interest;//利息

        /**
         * This int is separate from the base mInvestId string, though both are read from the same
         * "investId" key.
         */
        public int investId;//投资id
        /**
         * Only the four listed status values are documented; others are stored unchanged.
         */
        public int nstatus; //满标状态 0 投标中, 1 即将到期, 2 已售完, 3已退出
        public int monthDay; //第多少天
        public double reward;
        public double voucher;

        public double addMpr; //加息利率
        public double beginMpr; //第一阶段利率
        public double mpr;//投资利率
        public String cardNum; // 卡号
        public long investTime; //投标时间
        public long repaymentNextDay; //下一次付款日期
        public long redeemEndtime; //赎回结束日期
        public long applyReemDate; //申请赎回

        @Override
        public void doParseData(JSONObject jsonObject) {
            super.doParseData(jsonObject);
            if (jsonObject != null) {

                try {
                    // optDouble returns NaN, not 0, when a key is absent, so a missing amount or
                    // rate shows up as NaN in sums and on screen.
                    this.amount = jsonObject.optDouble("amount");
                    this.borrowId = jsonObject.optInt("borrowId");
                    this.userId = jsonObject.optInt("userId");
                    this.periods = jsonObject.optInt("periods");
                    this.interest = jsonObject.optDouble("interest");
                    this.investId = jsonObject.optInt("investId");


                    this.nstatus = jsonObject.optInt("nstatus");
                    this.monthDay = jsonObject.optInt("monthDay");
                    this.reward = jsonObject.optDouble("reward");
                    this.voucher = jsonObject.optDouble("voucher");

                    this.addMpr = jsonObject.optDouble("addMpr");
                    this.beginMpr = jsonObject.optDouble("beginMpr");
                    this.mpr = jsonObject.optDouble("mpr");
                    this.description = jsonObject.optString("description");
                    this.cardNum = jsonObject.optString("cardNum");
                    // Dates are longs that default to 0 when absent.
                    this.investTime = jsonObject.optLong("investTime");
                    this.repaymentNextDay = jsonObject.optLong("repaymentNextDay");
                    this.redeemEndtime = jsonObject.optLong("redeemEndtime");
                    this.applyReemDate = jsonObject.optLong("applyReemDate");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public int getNstatus() {
            return nstatus;
        }

        /**
         * Lets a caller change the status locally after a parse; nothing here sends the change
         * back.
         */
        public void setNstatus(int nstatus) {
            this.nstatus = nstatus;
        }
    }

}
