/*
 * Binds a list of invested-project records to list rows and lets the user act on them. setDataList
 * stores the records together with a status code and the isDingqi flag, and getView uses that pair
 * to pick which labels, amounts and dates each row shows. Tapping a row fetches the project's
 * detail on a Worker and opens ProjectDetailActivity. For isDingqi false with status 5, a row
 * button opens a pay-password dialog whose request removes that record from the list when it
 * succeeds. Both requests share the single worker field, so starting one cancels whichever request
 * is still pending.
 */
package cn.dravinia.maoapplication.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.ProjectDetailActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.CodeEnum;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.InvestedProjectModel;
import cn.dravinia.maoapplication.model.ProjectModelList;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InvestRecordAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned copy of the caller's records; setDataList and a successful redeem replace its
     * contents, and getView reads from it by position.
     */
    private List<InvestedProjectModel.InvestedItemModel> projectModelList = new ArrayList<>();
    private UiSheetView uiSheetView;
    private User user = LoginHelper.getInstance().getCurrentUser();
    /**
     * The one pending request; stopLoadData cancels it before any new request is assigned here.
     */
    private Worker worker;
    /**
     * status and isDingqi apply to every row at once, so all rows of one list share the same
     * layout branch.
     */
    private int status;
    /**
     * Redeem dialog most recently shown; startLoadData's success path dismisses whatever is stored
     * here.
     */
    private Dialog dialog;
    private boolean isDingqi;
    /**
     * Scratch span reused across steps of getView; each step builds a fresh SpannableString and
     * assigns it here before setting it on a view.
     */
    SpannableString spannableString;

    public InvestRecordAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list contents rather than appending; null or empty data leaves the list empty.
     * It does not call notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setDataList(List<InvestedProjectModel.InvestedItemModel> data, int status, boolean isDingqi) {
        projectModelList.clear();
        if (data != null && !data.isEmpty()) {
            projectModelList.addAll(data);
        }
        this.status = status;
        this.isDingqi = isDingqi;
    }

    @Override
    public int getCount() {
        return projectModelList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        return (!projectModelList.isEmpty() && position < projectModelList.size()) ? projectModelList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // Outside the list range no row is built and getView returns null.
        if (projectModelList != null && !projectModelList.isEmpty() && position < projectModelList.size()) {
            final InvestedProjectModel.InvestedItemModel project = projectModelList.get(position);
            // Row views are inflated once and their child views are cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_invest_record, null);
                holder.llMyInvestProject = (LinearLayout) convertView.findViewById(R.id.my_invested_project);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.termInfoTextView = (TextView) convertView.findViewById(R.id.project_time_text);
                holder.numTextView = (TextView) convertView.findViewById(R.id.numText);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.dateText);
                holder.multiTextView = (TextView) convertView.findViewById(R.id.multi);
                holder.shouyiTextView = (TextView) convertView.findViewById(R.id.shouyitext);
                holder.investTimeTextView = (TextView) convertView.findViewById(R.id.investTime);
                holder.tvNianhua = (TextView) convertView.findViewById(R.id.tv_nianhua);
                holder.llHuankuanTime = (LinearLayout) convertView.findViewById(R.id.ll_huankuan_time);
                holder.llTopRight = (LinearLayout) convertView.findViewById(R.id.ll_top_right);
                holder.huankuanTime= (TextView) convertView.findViewById(R.id.huankuanTime);
                holder.huankuanDateText= (TextView) convertView.findViewById(R.id.huankuanDateText);
                holder.tvShuhui= (TextView) convertView.findViewById(R.id.tv_shuhui);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != project) {
                System.out.println("----------------"+project.toString());
                holder.titleView.setText(project.caption);
                // With a voucher the principal is split into paid part and voucher part; for
                // example amount 1000 and voucher 50 show the formatted 950, a plus sign, then the
                // formatted 50.
                if (project.voucher > 0) {
                    String money = StringUtils.getAfterPoinrTwo((float) (project.amount - project.voucher));
                    String huodong = StringUtils.getAfterPoinrTwo((float) project.voucher);
                    spannableString=new SpannableString(money + "+" + huodong + "元");
                    StringUtils.highlightHotTitle(spannableString, money, 1f);
                    StringUtils.getColorText(spannableString,new String[]{money,huodong}, R.color.colorPrimary);
                    holder.numTextView.setText(spannableString);
                } else {
                    String money = StringUtils.getAfterPoinrTwo((float) project.amount);
                    spannableString=new SpannableString(money+"元");
                    StringUtils.highlightHotTitle(spannableString, money, 1f);
                    StringUtils.getColorText(spannableString,new String[]{money}, R.color.colorPrimary);
                    holder.numTextView.setText(spannableString);

                }
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                // A value equal to its long cast has no fraction, so 8.0 prints as "8%" rather
                // than "8.0%"; 8.5 takes the float branch and prints "8.5%".
                if (project.apr == (long)project.apr) {//证明是整数
                    long apr = (long) project.apr;
                    spannableString=new SpannableString("年化收益："+apr+"%");
                    String apr0 = String.valueOf(apr + "%");
                    StringUtils.highlightHotTitle(spannableString, apr0, 1f);
                    StringUtils.getColorText(spannableString,new String[]{apr0}, R.color.color_finance_blue);

                } else {
                    float apr = (float) project.apr;
                    spannableString=new SpannableString("年化收益："+apr+"%");
                    String apr0 = String.valueOf(apr + "%");
                    StringUtils.highlightHotTitle(spannableString, apr0, 1f);
                    StringUtils.getColorText(spannableString,new String[]{apr0}, R.color.color_finance_blue);
                }
                // The rate span must be set here, before the status branches below overwrite
                // spannableString with the amount spans.
                holder.tvNianhua.setText(spannableString);
                // Each case sets llHuankuanTime's visibility, and tvShuhui's where needed, because
                // a recycled row keeps whatever the previous row left; a status value not listed
                // leaves the previous row's texts in place.
                if (isDingqi) {
                    holder.tvShuhui.setVisibility(View.GONE);
                    holder.termInfoTextView.setBackgroundResource(R.drawable.corners_for_5);
                    holder.termInfoTextView.setText(project.termInfo);
                    switch (status) {
                        case 2://理财中
                            holder.llHuankuanTime.setVisibility(View.GONE);
                            String interest = StringUtils.getAfterPoinrTwo((float) project.interest);
                            spannableString=new SpannableString(interest+"元");
                            StringUtils.highlightHotTitle(spannableString, interest, 1f);
                            StringUtils.getColorText(spannableString,new String[]{interest}, R.color.colorPrimary);
                            // createTime is treated as epoch milliseconds and formatted as
                            // year-month-day.
                            String time = sf.format(new Date(project.createTime));
                            holder.multiTextView.setText(time);
                            holder.shouyiTextView.setText("投资时间：");
                            holder.investTimeTextView.setText("预期收益：");
                            holder.dateTextView.setText(spannableString);
                            break;
                        case 4://回款中
                            holder.llHuankuanTime.setVisibility(View.VISIBLE);
                            String realReturnInterestTime = sf.format(new Date(project.endTime));
                            holder.shouyiTextView.setText("还款时间：");
                            holder.multiTextView.setText(realReturnInterestTime);//还款时间
                            holder.investTimeTextView.setText("已收/应收：");//显示已收
                            // Shows received over total due; for example 60 interest plus 40
                            // principal paid against 100 interest plus 1000 principal gives the
                            // formatted 100 over the formatted 1100.
                            String money = StringUtils.getAfterPoinrTwo((float) (project.interestPaid + project.amountPaid));
                            String shoudao = StringUtils.getAfterPoinrTwo((float) (project.interest + project.amount));
                            spannableString=new SpannableString(money + "/" + shoudao + "元");
                            StringUtils.getColorText(spannableString,new String[]{money,shoudao}, R.color.colorPrimary);
                            holder.dateTextView.setText(spannableString);
                            holder.huankuanTime.setText("还款期数：");
                            // Repayment periods as paid over total, for example "3/12".
                            holder.huankuanDateText.setText(project.termPaid+"/"+project.termTotal);
                            break;
                        case 5://已回款
                            holder.llHuankuanTime.setVisibility(View.GONE);
                            // Total shown is paid interest plus the full principal, not
                            // amountPaid.
                            String sum = StringUtils.getAfterPoinrTwo((float) (project.interestPaid + project.amount));
                            spannableString=new SpannableString(sum+"元");
                            StringUtils.highlightHotTitle(spannableString, sum, 1f);
                            StringUtils.getColorText(spannableString, new String[]{sum}, R.color.colorPrimary);
                            String ysTime = sf.format(new Date(project.endTime));
                            holder.multiTextView.setText(ysTime);
                            holder.shouyiTextView.setText("还款时间：");
                            holder.investTimeTextView.setText("已收本息：");
                            holder.dateTextView.setText(spannableString);
                            break;

                    }
                } else {
                    // In this branch the term label is fixed to "活期" and the row's content depends
                    // only on status.
                    holder.termInfoTextView.setBackgroundResource(R.drawable.danbao_blue);
                    holder.termInfoTextView.setText("活期");
                    switch (status) {
                        case 1://申请成功后
                            holder.tvShuhui.setVisibility(View.GONE);
                            holder.llHuankuanTime.setVisibility(View.GONE);
                            holder.shouyiTextView.setText("开始计息日：");
                            holder.investTimeTextView.setText("投资时间：");
                            String touziTime = sf.format(new Date(project.createTime));
                            holder.dateTextView.setText(touziTime);
                            String startTime = sf.format(new Date(project.termBeginTime));
                            holder.multiTextView.setText(startTime);//开始计息日
                            break;
                        case 5://持有
                            holder.tvShuhui.setVisibility(View.VISIBLE);
                            holder.llHuankuanTime.setVisibility(View.GONE);
                            holder.shouyiTextView.setText("开始计息日：");
                            holder.investTimeTextView.setText("累计收益：");
                            String starTime = sf.format(new Date(project.termBeginTime));
                            holder.multiTextView.setText(starTime);//开始计息日
                            String allShouyi = StringUtils.getAfterPoinrTwo((float) (project.interestTemp));
                            spannableString=new SpannableString(allShouyi+"元");
                            StringUtils.highlightHotTitle(spannableString, allShouyi, 1f);
                            StringUtils.getColorText(spannableString, new String[]{allShouyi}, R.color.colorPrimary);
                            holder.dateTextView.setText(spannableString);
                            // The listener is set again on every bind so it always captures this
                            // row's project, not the one a recycled row showed before.
                            holder.tvShuhui.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View inflate = View.inflate(mContext, R.layout.layout_shuhui_dialog, null);
                                    TextView tvMoney = (TextView) inflate.findViewById(R.id.tv_shuhui_money);
                                    TextView tvDate = (TextView) inflate.findViewById(R.id.tv_shuhui_date);
                                    final EditText etPwd = (EditText) inflate.findViewById(R.id.et_shuhui_paypassword);
                                    TextView tvCancel = (TextView) inflate.findViewById(R.id.tv_cancel);
                                    TextView tvOk = (TextView) inflate.findViewById(R.id.tv_ok);

                                    // The arrival date shown is today plus the current user's
                                    // mRedeemDate days; a value of 3 shows the date three days
                                    // after today.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(new Date());
                                    calendar.add(Calendar.DAY_OF_MONTH, LoginHelper.getInstance().getCurrentUser().mRedeemDate);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                    tvDate.setText(sdf.format(calendar.getTime()));


                                    // The dialog is kept in the field so the redeem request's
                                    // success handler can dismiss it later.
                                    dialog = new Dialog(mContext, R.style.MyDiyDialogStyle);
                                    dialog.setContentView(inflate);
                                    // Redeem total is principal plus accumulated interestTemp.
                                    String allMoney = StringUtils.getAfterPoinrTwo((float) (project.amount + project.interestTemp));
                                    tvMoney.setText(allMoney + "元");
                                    tvCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    tvOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only checks that the password is not blank after
                                            // trimming; the text is sent untrimmed.
                                            if (!etPwd.getText().toString().trim().isEmpty()) {
                                                // investId is passed as a string and parsed back to
                                                // int when the record is removed after success.
                                                startLoadData(etPwd.getText().toString(),project.investId+"");//赎回rest请求
                                            } else {
                                                Toast.makeText(mContext, "请输入支付密码", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            break;
                        // Status 10 falls through to 15 and both show the redeem start and end
                        // dates.
                        case 10:
                        case 15://赎回中
                            holder.tvShuhui.setVisibility(View.GONE);
                            holder.llHuankuanTime.setVisibility(View.VISIBLE);
                            holder.shouyiTextView.setText("申请赎回日：");
                            String startSh = sf.format(new Date(project.redeemBeginTime));
                            holder.multiTextView.setText(startSh);
                            holder.investTimeTextView.setText("累计收益：");
                            String suy = StringUtils.getAfterPoinrTwo((float) (project.interestTemp));
                            spannableString=new SpannableString(suy+"元");
                            StringUtils.highlightHotTitle(spannableString, suy, 1f);
                            StringUtils.getColorText(spannableString,new String[]{suy}, R.color.colorPrimary);
                            holder.dateTextView.setText(spannableString);
                            holder.huankuanTime.setText("赎回到账日：");
                            String endSh = sf.format(new Date(project.redeemEndTime));
                            holder.huankuanDateText.setText(endSh);
                            break;


                    }


                }
            }
            // Row click is wired on every bind, so it always requests the detail for this row's
            // borrowId.
            holder.llMyInvestProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkHelper.isNetworkAvailable(mContext)) {
                        // Cancels any pending request, including an in-flight redeem, before
                        // replacing the shared worker.
                        stopLoadData();
                        worker=new Worker(){
                            // Filled in run and read in onPostRun; on HttpRequestException a fresh
                            // model carrying the error code is stored so onPostRun can still
                            // branch on it.
                            ProjectModelList modelList=null;
                            @Override
                            protected void run() {
                                try {
                                    modelList= OnlineDataHelper.getProjectDetailInfo(project.borrowId);
                                } catch (HttpRequestException e) {
                                    modelList=new ProjectModelList();
                                    modelList.setErrorCode(e.getErrorCode());
                                }
                            }

                            @Override
                            protected void onPostRun() {
                                super.onPostRun();
                                if(modelList.isAvailable()){
                                    Intent intent = new Intent(mContext, ProjectDetailActivity.class);
                                    // Opens the detail screen with the first project of the
                                    // returned list.
                                    intent.putExtra("project", modelList.projectModelList.get(0));
                                    mContext.startActivity(intent);

                                }else if(modelList.getErrorCode()==CodeEnum.CODE_9999.getCode()){
                                    showTip("未知错误");
                                }else {
                                    showTip("网络请求错误");
                                }



                            }
                        };
                        WorkerManager.submit(worker);

                    } else {
                        showTip("网络请求错误");

                    }

                }
            });
            view = convertView;
        }

        return view;
    }

    /**
     * Only one tip sheet is kept: the previous one is dismissed before a new one is created. The
     * cast requires the adapter's Context to be an Activity.
     */
    private void showTip(String message) {
        if (null != uiSheetView) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView((Activity) mContext, 1);
        uiSheetView.setMessage(message);
        uiSheetView.setNegativeButton("确定", null);
        uiSheetView.show();
    }
    private void stopLoadData() {
        if (null != worker) {
            worker.cancel();
            worker = null;
        }
    }
    /**
     * Sends the redeem request with the entered pay password and investId, replacing any pending
     * request.
     */
    private void startLoadData(final String payPassword,final String investId){
        stopLoadData();
        worker=new Worker() {
            // Starts as an empty model so the catch block has an object to record the error code
            // and message on.
            BaseModel mObject=new BaseModel();
            @Override
            protected void run() {

                try {
                    mObject=OnlineDataHelper.getSaveRansom(payPassword,investId);
                } catch (HttpRequestException e) {
                    mObject.setErrorCode(e.getErrorCode());
                    mObject.setMessage(e.getMessage());

                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // On success the dialog closes, the server message is shown, and the redeemed
                // record is filtered out by investId before the list is refreshed.
                if(mObject.isAvailable()){
                    dialog.dismiss();
                    showTip(mObject.getMessage());
                    List<InvestedProjectModel.InvestedItemModel> myDingQiModels=new ArrayList<>();
                    // Rebuilds the list without every record whose investId equals the one
                    // redeemed; for example "42" parses to 42 and removes the records with
                    // investId 42.
                    for(InvestedProjectModel.InvestedItemModel mModel:projectModelList){
                        if(mModel.investId!=Integer.parseInt(investId)){
                            myDingQiModels.add(mModel);
                        }
                    }
                    projectModelList.clear();
                    projectModelList.addAll(myDingQiModels);
                    InvestRecordAdapter.this.notifyDataSetChanged();
                }else {
                    // On failure the message is toasted and the dialog stays open, so the user can
                    // enter the password again.
                    Toast.makeText(mContext,mObject.getMessage(),Toast.LENGTH_SHORT).show();
                }

            }
        };
        WorkerManager.submit(worker);
    }
    /**
     * Caches a row's child views so getView does not call findViewById again when a row is
     * recycled.
     */
    public static class ViewHolder {
        LinearLayout llTopRight;
        LinearLayout llMyInvestProject;
        TextView titleView;
        TextView termInfoTextView;
        TextView numTextView;
        TextView dateTextView;
        TextView multiTextView;
        TextView shouyiTextView;
        TextView investTimeTextView;
        LinearLayout llHuankuanTime;
        TextView huankuanTime;
        TextView huankuanDateText;
        TextView tvNianhua;
        TextView tvShuhui;
    }
}
