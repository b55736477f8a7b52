/*
 * Holds one investable project as read from a JSON object: amounts, rates, limits, dates, term
 * details and several display flags. doParseData copies each key into its field and turns the 0/1
 * integers into booleans. toString prints most of the fields.
 */
package cn.dravinia.maoapplication.model;

import org.json.JSONObject;

public class ProjectModel extends BaseModel {
    /**
     * Read with optDouble, so amount and amountVisible become NaN rather than 0 when the key is
     * missing, and any comparison with NaN is false.
     */
    public double amount;// 产品的总可投金额
    public double amountVisible;// 产品的可投金额
    /**
     * The JSON double is narrowed to float. For example, 8.8 is stored as the nearest float, which
     * reads as 8.8000002 when widened back to double, so exact equality checks against double
     * literals fail.
     */
    public float apr;// 年化利率的value
    public long borrowId;// 项目的id
    public String caption;// 项目的名称
    public long duration;// 项目的投资价格
    public long expirationDate;// 项目的到期时间
    public long investMax;// 项目的最大投资额度
    public long investMin;// 项目的最小投资额度
    public boolean isAprexpr;// 是否显示加息图标
    public boolean isInvite;// 是否是私密的
    public boolean isRecommend;// 是否推荐项目
    public boolean isTarget;// 是否是标？
    public int nstatus;// 项目的状态
    public long openDate;// 项目的开标时间
    public String payName;// 项目的收益方式
    public int termId;// 期限的id
    public String termInfo;// 期限的说明
    public String termName;// 期限的名字
    /**
     * Kept as the raw integer from splitRate; nothing in this class scales it.
     */
    public int splitRate;// 项目的手续费，但是注意，这个手续费是乘以100返回的
    public boolean isSplitShow;// 项目的下拉进度条显示不
    public int days;// 项目的每笔投资的天数
    public int classId;// 1为新手标，3为矛小贷
    public int isVoucher; // 是否是红包标 1:红包标;0:※普通标;2:加息标;3:体验标;4:体验派息标
    public String label; //项目标签
    public int projectStatus;   //项目状态，0：预告 1：新手，2：矛小贷
    public float addApr;    //加息率
    public float addMonth;  //多少个月才能享受加息利率

    @Override
    public void doParseData(JSONObject dataObject) {
        if (dataObject != null) {
            try {
                amount = dataObject.optDouble("amount");
                amountVisible = dataObject.optDouble("amountVisible");
                apr = (float) dataObject.optDouble("apr");
                borrowId = dataObject.optLong("borrowId");
                caption = dataObject.optString("caption");
                duration = dataObject.optLong("duration");
                expirationDate = dataObject.optLong("expirationDate");
                investMax = dataObject.optLong("investMax");
                investMin = dataObject.optLong("investMin");
                // Only the value 1 gives true; 0, a missing key, or any other number such as 2
                // gives false. The same rule holds for isInvite, isRecommend, isTarget and
                // isSplitShow.
                isAprexpr = dataObject.optInt("isAprexpr") == 1 ? true : false;
                isInvite = dataObject.optInt("isInvite") == 1 ? true : false;
                isRecommend = dataObject.optInt("isRecommend") == 1 ? true : false;
                isTarget = dataObject.optInt("isTarget") == 1 ? true : false;
                nstatus = dataObject.optInt("nstatus");
                openDate = dataObject.optLong("openDate");
                payName = dataObject.optString("payName");
                termId = dataObject.optInt("termId");
                termInfo = dataObject.optString("termInfo");
                termName = dataObject.optString("termName");
                splitRate = dataObject.optInt("splitRate");
                isSplitShow = dataObject.optInt("isSplitShow") == 1 ? true : false;
                days = dataObject.optInt("days");
                classId = dataObject.optInt("classId");
                isVoucher = dataObject.optInt("isVoucher");
                label = dataObject.optString("label");
                projectStatus = dataObject.optInt("projectStatus");
                // addApr and addMonth are also narrowed to float, and they become NaN when absent.
                addApr = (float) dataObject.optDouble("addApr");
                addMonth = (float) dataObject.optDouble("addMonth");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Leaves out isVoucher, addApr and addMonth, so those fields do not appear in the printed
        // form.
        return "ProjectModel{" +
                "amount=" + amount +
                ", amountVisible=" + amountVisible +
                ", apr=" + apr +
                ", borrowId=" + borrowId +
                ", caption='" + caption + '\'' +
                ", duration=" + duration +
                ", expirationDate=" + expirationDate +
                ", investMax=" + investMax +
                ", investMin=" + investMin +
                ", isAprexpr=" + isAprexpr +
                ", isInvite=" + isInvite +
                ", isRecommend=" + isRecommend +
                ", isTarget=" + isTarget +
                ", nstatus=" + nstatus +
                ", openDate=" + openDate +
                ", payName='" + payName + '\'' +
                ", termId=" + termId +
                ", termInfo='" + termInfo + '\'' +
                ", termName='" + termName + '\'' +
                ", splitRate=" + splitRate +
                ", isSplitShow=" + isSplitShow +
                ", days=" + days +
                ", label='" + label + '\'' +
                ", classId=" + classId +
                ", projectStatus=" + projectStatus +
                '}';
    }
}
