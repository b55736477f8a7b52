/*
 * Parses a paged list of investment projects. "total" becomes totalNum and each object in "rows"
 * becomes an InvestedItemModel. Every item field is read with a defaulted call, so a missing or
 * null key does not stop the item. The list is available only with code 0 and at least one row.
 */
package cn.dravinia.maoapplication.model;

import cn.dravinia.maoapplication.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投资列表Model
 */
public class InvestedProjectModel extends BaseModel {
    public List<InvestedItemModel> dataList;
    public int totalNum;

    @Override
    public void doParseData(JSONObject jsonObject) {
        super.doParseData(jsonObject);
        if (jsonObject != null) {
            try {
                // An absent "total" reads as 0.
                totalNum = jsonObject.optInt("total");
                JSONArray jsonArray = jsonObject.optJSONArray("rows");
                InvestedItemModel item = new InvestedItemModel();
                // A fresh item is passed as the template for every row.
                dataList = new JsonUtils<InvestedItemModel>().parseJSONArray(jsonArray, item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // An empty page reports not available even if totalNum is above zero.
        return super.isAvailable() && dataList != null && !dataList.isEmpty();
    }

    /**
     * One project entry. The block below lists the server keys with sample values, several of
     * which are null.
     */
    public static class InvestedItemModel extends BaseModel {

        /**
         * amount : 1000
         * amountPaid : null
         * apr : 12
         * borrowId : 96
         * caption : 官项目智能联调
         * duration : 1
         * createTime : null
         * endTime : null
         * feeInvest : null
         * feePaid : null
         * interest : 14.38
         * interestPaid : null
         * investId : 264
         * nstatus : 4
         * reward : null
         * rewardPaid : null
         * termBeginTime : null
         * termId : 39
         * termInfo : 1
         * termName : 第1期
         * voucher : null
         * status_period : 0 还款状态：1已还全部，2已还部分，0未还
         * termPaid : 0 已还期数
         * termTotal : 1 全部期
         * interestTemp : 临时利息
         * redeemBeginTime : 赎回申请时间
         * redeemEndTime : 赎回申请时间
         */
        public double amount;
        /**
         * optDouble turns both a missing key and a JSON null into NaN, so the sample's amountPaid
         * of null reads as NaN, not 0.
         */
        public double amountPaid;
        /**
         * Keeps a fractional "apr" such as 4.5.
         */
        public double apr;
        public long borrowId;
        public String caption;
        /**
         * Time fields are longs. A JSON null, such as the sample's createTime, reads as 0 through
         * optLong.
         */
        public long createTime;
        public long duration;
        public long endTime;
        public double feeInvest;
        public double feePaid;
        public double interest;
        public double interestPaid;
        public long investId;
        public int nstatus;
        public double reward;
        public double rewardPaid;
        public double interestTemp;
        public long redeemBeginTime;
        public long redeemEndTime;
        public int termId;
        public int statusPeriod; //当期还款状态：1已还款(赎回申请中)，2未还款
        public int termPaid; // 已经还款期数
        public int termTotal;//全部期数
        public long termBeginTime;
        /**
         * Held as a string, so the sample's numeric termInfo of 1 reads as "1" through optString.
         */
        public String termInfo;
        public String termName;
        public double voucher;

        @Override
        public void doParseData(JSONObject jsonObject) {
            // The base parse runs first and fills the message and mInvestId; if "investId" is
            // missing it only logs a trace, and the fields below are still read.
            super.doParseData(jsonObject);
            if (jsonObject != null) {

                try {
                    this.amount = jsonObject.optDouble("amount");
                    this.amountPaid = jsonObject.optDouble("amountPaid");
                    // optDouble keeps fractions, so the sample's apr of 12 reads as 12.0 and
                    // interest 14.38 stays 14.38.
                    this.apr = jsonObject.optDouble("apr");
                    this.borrowId = jsonObject.optLong("borrowId");
                    this.caption = jsonObject.optString("caption");
                    this.createTime = jsonObject.optLong("createTime");
                    this.duration = jsonObject.optLong("duration");
                    this.endTime = jsonObject.optLong("endTime");
                    this.redeemBeginTime = jsonObject.optLong("redeemBeginTime");
                    this.redeemEndTime = jsonObject.optLong("redeemEndTime");
                    this.termBeginTime = jsonObject.optLong("termBeginTime");
                    this.feeInvest = jsonObject.optDouble("feeInvest");
                    this.feePaid = jsonObject.optDouble("feePaid");
                    this.interest = jsonObject.optDouble("interest");
                    this.interestPaid = jsonObject.optDouble("interestPaid");
                    // Reads the same "investId" key that the base parse has already stored as text
                    // in mInvestId.
                    this.investId = jsonObject.optInt("investId");
                    this.nstatus = jsonObject.optInt("nstatus");
                    this.reward = jsonObject.optDouble("reward");
                    this.rewardPaid = jsonObject.optDouble("rewardPaid");
                    this.interestTemp = jsonObject.optDouble("interestTemp");
                    // Term counters such as termPaid and termTotal default to 0, so a reply
                    // without them looks like a plan with no terms.
                    this.termId = jsonObject.optInt("termId");
                    this.statusPeriod = jsonObject.optInt("statusPeriod");
                    this.termPaid = jsonObject.optInt("termPaid");
                    this.termTotal = jsonObject.optInt("termTotal");
                    this.termInfo = jsonObject.optString("termInfo");
                    this.termName = jsonObject.optString("termName");
                    this.voucher = jsonObject.optDouble("voucher");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            // Leaves out interestTemp, redeemBeginTime, redeemEndTime, termBeginTime, termPaid and
            // termTotal, so those fields do not appear in logged output.
            return "InvestedItemModel{" +
                    "amount=" + amount +
                    ", amountPaid=" + amountPaid +
                    ", apr=" + apr +
                    ", borrowId=" + borrowId +
                    ", caption='" + caption + '\'' +
                    ", duration=" + duration +
                    ", createTime=" + createTime +
                    ", endTime=" + endTime +
                    ", feeInvest=" + feeInvest +
                    ", feePaid=" + feePaid +
                    ", interest=" + interest +
                    ", interestPaid=" + interestPaid +
                    ", investId=" + investId +
                    ", nstatus=" + nstatus +
                    ", reward=" + reward +
                    ", rewardPaid=" + rewardPaid +
                    ", termId=" + termId +
                    ", termInfo='" + termInfo + '\'' +
                    ", termName='" + termName + '\'' +
                    ", voucher=" + voucher +
                    ", statusPeriod=" + statusPeriod +
                    '}';
        }
    }

}
