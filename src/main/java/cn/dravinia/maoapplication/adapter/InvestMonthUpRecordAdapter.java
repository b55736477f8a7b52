/*
 * Binds a list of invested month-up records to rows that show the amount, the current rate, the
 * invest date, interest, periods and the min and max rate. The status passed to setDataList
 * applies to every row and chooses which dates are shown and whether tvShuhui offers an action. In
 * status 0, tvShuhui opens either a pay-password dialog or a UiSheetView confirmation, and both
 * call startLoadData. startLoadData submits a Worker that calls
 * OnlineDataHelper.doSetMonthUpInvestStatus; on success it copies the new nstatus into the
 * matching items and redraws. The worker, dialog, uiSheetView and spannableString fields are
 * single instances shared by all rows.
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
import cn.dravinia.maoapplication.activity.MonthupDetailActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.InvestedMonthupModelList;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows reuse their inflated views through a ViewHolder stored in each view's tag, so findViewById
 * runs only when a row is first inflated.
 */
public class InvestMonthUpRecordAdapter extends BaseAdapter {
    /**
     * Owned by the adapter: setDataList copies the caller's items into it, and startLoadData
     * refills it in place after a status change.
     */
    private List<InvestedMonthupModelList.MonthupItemModel> projectModelList = new ArrayList<>();
    private Context mContext;
    private User user = LoginHelper.getInstance().getCurrentUser();
    /**
     * At most one request is tracked at a time; startLoadData cancels and replaces it through
     * stopLoadData.
     */
    private Worker worker;
    /**
     * Shared by the confirm sheet built in getView and by showTip, which dismisses whatever sheet
     * is current before creating its own.
     */
    private UiSheetView uiSheetView;
    /**
     * Row layout selector shared by all rows: 0 shows the tvShuhui action, 1 and 2 show the redeem
     * dates, and any other value leaves those views as a recycled row last set them.
     */
    private int status;


    public InvestMonthUpRecordAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null or empty list just clears the rows. No notifyDataSetChanged is called here, so the
     * caller must trigger the redraw.
     */
    public void setDataList(List<InvestedMonthupModelList.MonthupItemModel> list, int status) {
        projectModelList.clear();
        if (list != null && !list.isEmpty()) {
            projectModelList.addAll(list);
        }
        this.status = status;
    }


    @Override
    public int getCount() {
        return projectModelList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null rather than an exception.
        return (!projectModelList.isEmpty() && position < projectModelList.size()) ? projectModelList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different record once the list is replaced.
        return position;
    }

    /**
     * Scratch span reused within each bind; every block assigns a new SpannableString before
     * handing it to a TextView.
     */
    SpannableString spannableString;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Also guards against a position that outlived a shrink of the list.
        if (projectModelList == null || projectModelList.isEmpty() || position >= projectModelList.size()) {
            return null;
        }
        final InvestedMonthupModelList.MonthupItemModel project = projectModelList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the item layout's own root layout params are not
            // applied against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_invest_monthup_record, null);
            holder.myInvestedProject = (LinearLayout) convertView.findViewById(R.id.my_invested_project);
            holder.tvMonthupMin = (TextView) convertView.findViewById(R.id.tv_monthup_min);
            holder.tvMonthupMax = (TextView) convertView.findViewById(R.id.tv_monthup_max);
            holder.tvNianhua = (TextView) convertView.findViewById(R.id.tv_nianhua);
            holder.tvInvestNum = (TextView) convertView.findViewById(R.id.tv_invest_num);
            holder.tvInvestTime = (TextView) convertView.findViewById(R.id.tv_invest_time);
            holder.tvInvestShouyi = (TextView) convertView.findViewById(R.id.tv_invest_shouyi);
            holder.llHuankuanTime = (LinearLayout) convertView.findViewById(R.id.ll_huankuan_time);
            holder.tvHuankuanTitle = (TextView) convertView.findViewById(R.id.tv_huankuan_title);
            holder.tvLastHuankuanTime = (TextView) convertView.findViewById(R.id.tv_last_huankuan_time);
            holder.tvInvestedTime = (TextView) convertView.findViewById(R.id.tv_invested_time);
            holder.tvShuhui = (TextView) convertView.findViewById(R.id.tv_shuhui);
            holder.tvHuankuanTime = (TextView) convertView.findViewById(R.id.tv_huankuan_time);
            holder.llShuhuiTime = (LinearLayout) convertView.findViewById(R.id.ll_shuhui_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null item skips all binding, but the row still gets the click listener set below.
        if (project != null) {
            System.out.println("----------------" + project.toString());
            // With a voucher, the text splits the paid part from the voucher. For example, amount
            // 1000 and voucher 50 format 950 and 50 and join them as money + "+" + voucher + "元",
            // with both numbers coloured.
            if (project.voucher > 0) {
                String money = StringUtils.getAfterPoinrTwo((float) (project.amount - project.voucher));
                String voucher = StringUtils.getAfterPoinrTwo((float) project.voucher);
                spannableString = new SpannableString(money + "+" + voucher + "元");
                StringUtils.highlightHotTitle(spannableString, money, 1.0f);
                StringUtils.getColorText(spannableString, new String[]{money, voucher}, R.color.colorPrimary);
                holder.tvInvestNum.setText(spannableString);
            } else {
                String money = StringUtils.getAfterPoinrTwo((float) project.amount);
                spannableString = new SpannableString(money + "元");
                StringUtils.highlightHotTitle(spannableString, money, 1.0f);
                StringUtils.getColorText(spannableString, new String[]{money}, R.color.colorPrimary);
                holder.tvInvestNum.setText(spannableString);
            }
            // Every date field is an epoch-millisecond value wrapped in a Date and printed as
            // year-month-day.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            int wholeMpr = (int) project.mpr;
            // A whole rate drops its fractional part: mpr 8.0 shows "8%", while 8.5 fails this
            // test and shows "8.5%". The same filter string is highlighted so only the number and
            // the percent sign are styled.
            if (wholeMpr == project.mpr) {
                int value = (int) project.mpr;
                spannableString = new SpannableString("当前年化收益：" + value + "%");
                String filter = String.valueOf(value + "%");
                StringUtils.highlightHotTitle(spannableString, filter, 1.0f);
                StringUtils.getColorText(spannableString, new String[]{filter}, R.color.color_finance_blue);
            } else {
                double value = project.mpr;
                spannableString = new SpannableString("当前年化收益：" + value + "%");
                String filter = String.valueOf(value + "%");
                StringUtils.highlightHotTitle(spannableString, filter, 1.0f);
                StringUtils.getColorText(spannableString, new String[]{filter}, R.color.color_finance_blue);
            }
            holder.tvNianhua.setText(spannableString);
            String touziTime = formatter.format(new Date(project.investTime));
            holder.tvInvestTime.setText(touziTime);

            String interest = StringUtils.getAfterPoinrTwo((float) project.interest);
            spannableString = new SpannableString(interest + "元");
            StringUtils.highlightHotTitle(spannableString, interest, 1.0f);
            StringUtils.getColorText(spannableString, new String[]{interest}, R.color.colorPrimary);
            holder.tvInvestShouyi.setText(spannableString);

            // periods is shown as a count of months, for example 12 becomes "12月" with the 12
            // highlighted.
            String periods = project.periods + "";
            spannableString = new SpannableString(periods + "月");
            StringUtils.highlightHotTitle(spannableString, periods, 1.0f);
            StringUtils.getColorText(spannableString, new String[]{periods}, R.color.colorPrimary);
            holder.tvInvestedTime.setText(spannableString);

            // For the max shown below, beginMpr 6 and addMpr 0.5 give 0.5 × 12 + (6 − 0.5) = 11.5.
            holder.tvMonthupMin.setText(project.beginMpr + "");
            // 第12个月年化 = 初始年化 + 增幅 * 11
            holder.tvMonthupMax.setText((project.addMpr * 12.0 + (project.beginMpr - project.addMpr)) + "");

            // The date labels and tvShuhui visibility are reset on every bind because rows are
            // recycled across items.
            switch (status) {
                case 0:

                    holder.tvShuhui.setVisibility(View.VISIBLE);
                    holder.llShuhuiTime.setVisibility(View.GONE);
                    holder.tvHuankuanTitle.setText("下一还款日：");
                    holder.tvLastHuankuanTime.setText(formatter.format(new Date(project.repaymentNextDay)));
                    // nstatus 0 offers a redeem request and nstatus 1 offers cancelling it. Each
                    // bind replaces the click listener so a recycled row does not keep the
                    // previous item's action.
                    if (project.nstatus == 0) {
                        holder.tvShuhui.setText("申请赎回");
                        holder.tvShuhui.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View dialogView = View.inflate(mContext, R.layout.layout_shuhui_dialog, null);
                                final TextView tvShuhuiMoney = (TextView) dialogView.findViewById(R.id.tv_shuhui_money);
                                TextView tvShuhuiDate = (TextView) dialogView.findViewById(R.id.tv_shuhui_date);
                                final EditText etShuhuiPaypasssword = (EditText) dialogView.findViewById(R.id.et_shuhui_paypassword);
                                TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
                                TextView tvShuuhuiOk = (TextView) dialogView.findViewById(R.id.tv_ok);
                                // DateFormat.format(Object) accepts the long millis directly, so
                                // no Date wrapper is needed here.
                                tvShuhuiDate.setText(new SimpleDateFormat("yyyy年MM月dd日").format(project.repaymentNextDay));

                                // Kept in a field so a successful request in onPostRun can close
                                // it. Each click builds a fresh dialog and overwrites the
                                // reference.
                                dialog = new Dialog(mContext, R.style.MyDiyDialogStyle);
                                dialog.setContentView(dialogView);
                                tvShuhuiMoney.setText(StringUtils.getAfterPoinrTwo((float) project.amount) + "元");
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                tvShuuhuiOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An empty or blank password is rejected with a toast. A
                                        // non-blank one is sent as typed, without trimming.
                                        if (!etShuhuiPaypasssword.getText().toString().trim().isEmpty()) {
                                            // Requests nstatus 1 for this investId. The dialog
                                            // stays open until the request succeeds.
                                            startLoadData(1, etShuhuiPaypasssword.getText().toString(), project.investId);
                                        } else {
                                            Toast.makeText(mContext, "请输入支付密码", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                    if (project.nstatus == 1) {
                        holder.tvShuhui.setText("取消赎回");
                        holder.tvShuhui.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cast requires the adapter to have been built with an
                                // Activity context.
                                uiSheetView = new UiSheetView((Activity) mContext, 0);
                                uiSheetView.setMessage("是否确认取消赎回？");
                                uiSheetView.setPositiveButton("确认", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Requests nstatus 0. The sheet is not dismissed here; on
                                        // success showTip dismisses it before showing the result.
                                        startLoadData(0, "", project.investId);
                                    }
                                });
                                uiSheetView.setNegativeButton("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        uiSheetView.dismiss();
                                    }
                                });
                                uiSheetView.show();
                            }
                        });
                    }
                    break;
                // tvShuhui is INVISIBLE rather than GONE, so the row keeps its space.
                case 1:
                    holder.tvShuhui.setVisibility(View.INVISIBLE);
                    holder.llShuhuiTime.setVisibility(View.VISIBLE);
                    holder.tvHuankuanTitle.setText("申请赎回日：");
                    holder.tvLastHuankuanTime.setText(formatter.format(new Date(project.applyReemDate)));
                    holder.tvHuankuanTime.setText(formatter.format(new Date(project.repaymentNextDay)));
                    break;
                // Displays exactly like status 1.
                case 2:

                    holder.tvShuhui.setVisibility(View.INVISIBLE);
                    holder.llShuhuiTime.setVisibility(View.VISIBLE);
                    holder.tvHuankuanTitle.setText("申请赎回日：");
                    holder.tvLastHuankuanTime.setText(formatter.format(new Date(project.applyReemDate)));
                    holder.tvHuankuanTime.setText(formatter.format(new Date(project.repaymentNextDay)));
                    break;
                default:
                    break;
            }
        }

        // Set on every bind. When the network is up it opens MonthupDetailActivity; otherwise it
        // shows a tip.
        holder.myInvestedProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkHelper.isNetworkAvailable(mContext)) {
                    Intent intent = new Intent(mContext, MonthupDetailActivity.class);

                    mContext.startActivity(intent);
                } else {
                    // showTip needs mContext to be an Activity, because of the cast inside it.
                    showTip("网络请求错误");
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so binding does not repeat the lookups.
     */
    public static class ViewHolder {
        LinearLayout myInvestedProject;
        TextView tvMonthupMin;
        TextView tvMonthupMax;
        TextView tvNianhua;
        TextView tvInvestNum;
        TextView tvInvestTime;
        TextView tvInvestShouyi;
        LinearLayout llHuankuanTime;
        TextView tvHuankuanTitle;
        TextView tvLastHuankuanTime;
        TextView tvInvestedTime;
        TextView tvShuhui;
        TextView tvHuankuanTime;
        LinearLayout llShuhuiTime;
    }


    /**
     * The type argument 1 builds a sheet with only a negative button, and that button closes it.
     * Any open sheet is dismissed first, so only one is on screen at a time.
     */
    private void showTip(String msg) {
        if (uiSheetView != null) {
            uiSheetView.dismiss();
        }
        uiSheetView = new UiSheetView((Activity) mContext, 1);
        uiSheetView.setMessage(msg);
        uiSheetView.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSheetView.dismiss();
            }
        });
        uiSheetView.show();
    }


    /**
     * Clearing the field after cancel lets the next startLoadData begin with no request tracked.
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * The last pay-password dialog opened from any row. onPostRun dismisses it only after a
     * successful request.
     */
    private Dialog dialog;


    /**
     * Cancels any running request, then submits one that changes the status of investId to
     * nstatus. On success the result message is shown and the rows are redrawn; on failure a toast
     * shows the message.
     */
    private void startLoadData(final int nstatus, final String payPassword, final int investId) {
        stopLoadData();
        worker = new Worker() {
            BaseModel mObject;

            {
                mObject = new BaseModel();
            }

            @Override
            protected void run() {
                try {
                    mObject = OnlineDataHelper.doSetMonthUpInvestStatus(nstatus, payPassword, investId);
                } catch (HttpRequestException e) {
                    mObject.setErrorCode(e.getErrorCode());
                    mObject.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // isAvailable separates a successful change from an error recorded in the catch
                // block or returned by the server.
                if (mObject.isAvailable()) {

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    showTip(mObject.getMessage());


                    // The same item objects are kept in the same order; only those whose investId
                    // matches get the new nstatus, so duplicates of one investId all change.
                    List<InvestedMonthupModelList.MonthupItemModel> investedItemModels = new ArrayList<>();
                    for (InvestedMonthupModelList.MonthupItemModel investedItemModel : projectModelList) {
                        if (investedItemModel.investId == investId){
                            investedItemModel.setNstatus(nstatus);
                        }
                        investedItemModels.add(investedItemModel);

                    }
                    projectModelList.clear();
                    projectModelList.addAll(investedItemModels);
                    // The redraw rebinds tvShuhui with the label and listener for the new nstatus,
                    // for example switching "申请赎回" to "取消赎回" after a request succeeds.
                    notifyDataSetChanged();


                } else {
                    // On failure the dialog or sheet stays open, so the user can retry with
                    // another password.
                    Toast.makeText(mContext, mObject.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Submitting stores nothing beyond the worker field, which stopLoadData uses to cancel the
        // request.
        WorkerManager.submit(worker);
    }
}
