/*
 * Turns ProjectModel objects into rows of a list of fixed-term investment projects, using the
 * item_finance_project layout. Data enters through setDataList, which appends, and leaves through
 * clearData. getCount, getItem and getView all share projectModelList. Each bind formats the
 * annual rate, the term, the sold percentage on three SeekBars, and the remaining and invested
 * amounts. It then takes the status label, the colours and which bar shows from nstatus, and for
 * nstatus 2 also from projectStatus. Tapping a row opens ProjectDetailActivity with the project as
 * the "project" extra, but only when the network is available.
 */
package cn.dravinia.maoapplication.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.ProjectDetailActivity;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;
import cn.dravinia.maoapplication.views.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 定期列表adapter
 */
public class ProjectAdapter extends BaseAdapter {

    /**
     * Used to resolve colours and to start the detail activity.
     */
    private Context mContext;
    /**
     * Created once in the constructor and reused for every inflation.
     */
    private LayoutInflater layoutInflater;
    // 项目dataList
    private List<ProjectModel> projectModelList;

    public ProjectAdapter(Context context){
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(context);
        projectModelList = new ArrayList<>();
    }


    //添加数据源
    public void setDataList(List<ProjectModel> projects){
        // Appends and does not replace; a null or empty list is ignored, so call clearData first
        // to reload.
        if(projects != null && !projects.isEmpty()) {
            projectModelList.addAll(projects);
        }
    }

    public void clearData(){
        // The list is assigned in the constructor and never reassigned, so this check always
        // passes.
        if(projectModelList != null){
            projectModelList.clear();
        }
    }

    @Override
    public int getCount() {
        return projectModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return projectModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // On an empty list or an out-of-range position, the else branch hands back convertView
        // untouched.
        if(projectModelList != null && !projectModelList.isEmpty() && position < projectModelList.size()) {

            ViewHolder holder;
            final ProjectModel project = projectModelList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                // Passing a null parent means the XML root's layout parameters are not applied to
                // the row.
                convertView = layoutInflater.inflate(R.layout.item_finance_project, null);
                holder.llRegularProject= (LinearLayout) convertView.findViewById(R.id.ll_regular_project);
                holder.tvRegularProjectTitle= (TextView) convertView.findViewById(R.id.tv_regular_project_title);
                holder.tvRegularProjectStatus= (TextView) convertView.findViewById(R.id.tv_regular_project_status);
                holder.tvRegularProjectIncome= (TextView) convertView.findViewById(R.id.tv_regular_project_income);
                holder.tvRegularProjectDate= (TextView) convertView.findViewById(R.id.tv_regular_project_date);
                holder.sbRegularProjectStatusRed= (SeekBar) convertView.findViewById(R.id.sb_regular_project_status_red);
                holder.sbRegularProjectStatusBlue= (SeekBar) convertView.findViewById(R.id.sb_regular_project_status_blue);
                holder.sbRegularProjectStatusGrey= (SeekBar) convertView.findViewById(R.id.sb_regular_project_status_grey);
                holder.tvRegularProjectHasIncest= (TextView) convertView.findViewById(R.id.tv_regular_project_has_incest);
                holder.tvRegularProjectCanInvest= (TextView) convertView.findViewById(R.id.tv_regular_project_can_invest);
                // Later binds of this recycled row read the holder back from the tag.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(project != null) {
                //打印用
                System.out.println(project.toString());
                // The caption fills the title directly, with no formatting.
                holder.tvRegularProjectTitle.setText(project.caption);

                SpannableString percent;
                float newApr = project.apr;
                // Without a split, the whole rate string is scaled by 1.8f. With a split, the text
                // reads base rate "+" extra rate, where the base is apr minus splitRate. For
                // example, apr 10 and splitRate 2 give a base of 8 and an extra of 2.
                if(!project.isSplitShow){
                        percent = new SpannableString(StringUtils.getAfterPoinrTwo(newApr));
                    StringUtils.getCustomText(percent, StringUtils.getAfterPoinrTwo(newApr), 1.8f);
                }else {
                        // Both parts go through getAfterPoinrTwo after a float cast, so they share
                        // the same number formatting.
                        percent = new SpannableString(StringUtils.getAfterPoinrTwo(newApr - (float)project.splitRate) + "+"
                                + StringUtils.getAfterPoinrTwo((float)project.splitRate));
                    // String.valueOf of a String returns the same text, so this span targets the
                    // base-rate substring.
                    StringUtils.getCustomText(percent, String.valueOf(StringUtils.getAfterPoinrTwo(newApr - (float)project.splitRate)), 1.8f);
                    // The plus is passed escaped, the form a regular expression needs to match a
                    // literal plus sign.
                    StringUtils.getCustomText(percent, "\\+", 1.2f);
                    // The extra rate and the plus share the smaller 1.8f-versus-1.2f styling, so
                    // the base rate stands out.
                    StringUtils.getCustomText(percent, String.valueOf(StringUtils.getAfterPoinrTwo((float)project.splitRate)), 1.2f);

                }

                holder.tvRegularProjectIncome.setText(percent);

                // Only the digits that getNumFromString extracts are enlarged. In a term text
                // containing 6, just the 6 grows and the unit keeps its size.
                SpannableString borrowTime = new SpannableString(project.termInfo);
                String num = StringUtils.getNumFromString(project.termInfo);
                StringUtils.getCustomText(borrowTime, num, 1.8f);
                holder.tvRegularProjectDate.setText(borrowTime);

                // Percent sold is 100 minus the share still available, truncated to int. With
                // amount 10000.0 and amountVisible 2500.0 this is 100 - 25 = 75.
                int progress = (int)(100-(project.amountVisible/project.amount)*100);
                System.out.println("project.amount:" + project.amount + ";project.amountVisible:" + project.amountVisible+";-----"+progress);
                // All three bars get the same progress, and the switch below decides which one is
                // visible.
                holder.sbRegularProjectStatusRed.setProgress(progress);
                holder.sbRegularProjectStatusBlue.setProgress(progress);
                holder.sbRegularProjectStatusGrey.setProgress(progress);

                // Built before the switch so that each branch only has to colour the same
                // amount-plus-"元" substring.
                String canInvestMoney = StringUtils.getAfterPoinrTwo((float)project.amountVisible);
                SpannableString canInvestStr= new SpannableString("剩余金额："+canInvestMoney+"元");

                //项目状态
                switch (project.nstatus) {
                    // Only nstatus 2 to 5 are handled, and within case 2 only projectStatus 1 to
                    // 3. Any other value leaves the status label, the bar visibility, the colours
                    // and the remaining-amount text as the recycled row had them.
                    case 2:
                        // Upcoming and bidding projects look the same apart from the label: a red
                        // badge, the red bar and primary-coloured text.
                        if(project.projectStatus == 1) {
                            //即将开始
                            holder.tvRegularProjectStatus.setText("即将开始");
                            // Red marks a project that is still open to investment.
                            holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_red);
                            holder.sbRegularProjectStatusRed.setVisibility(View.VISIBLE);
                            holder.sbRegularProjectStatusBlue.setVisibility(View.GONE);
                            holder.sbRegularProjectStatusGrey.setVisibility(View.GONE);
                            // Only the amount and its unit take colorPrimary; the "剩余金额：" label
                            // keeps the default colour.
                            StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.colorPrimary);
                            holder.tvRegularProjectCanInvest.setText(canInvestStr);

                            // The rate and term text are recoloured here too, so that a recycled
                            // row does not keep a grey or blue colour from another status.
                            holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                        } else if(project.projectStatus == 2){
                            //投标中
                            holder.tvRegularProjectStatus.setText("投标中");
                            // Bidding shares the upcoming style exactly, down to the progress bar
                            // and colours.
                            holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_red);
                            holder.sbRegularProjectStatusRed.setVisibility(View.VISIBLE);
                            holder.sbRegularProjectStatusBlue.setVisibility(View.GONE);
                            holder.sbRegularProjectStatusGrey.setVisibility(View.GONE);
                            StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.colorPrimary);
                            holder.tvRegularProjectCanInvest.setText(canInvestStr);

                            holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                        }else if(project.projectStatus == 3){
                            //已还款
                            holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_grey);
                            // A repaid project under nstatus 2 uses the same grey style as nstatus
                            // 5.
                            holder.tvRegularProjectStatus.setText("已还款");
                            holder.sbRegularProjectStatusRed.setVisibility(View.GONE);
                            holder.sbRegularProjectStatusBlue.setVisibility(View.GONE);
                            holder.sbRegularProjectStatusGrey.setVisibility(View.VISIBLE);
                            StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.color_text_dark5);
                            holder.tvRegularProjectCanInvest.setText(canInvestStr);

                            holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));
                            holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));
                        }
                        break;
                    // A fully subscribed project shows the grey bar and grey text, like repaid
                    // ones.
                    case 3://已满标
                        holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_grey);
                        holder.tvRegularProjectStatus.setText("已满标");
                        holder.sbRegularProjectStatusRed.setVisibility(View.GONE);
                        holder.sbRegularProjectStatusBlue.setVisibility(View.GONE);
                        holder.sbRegularProjectStatusGrey.setVisibility(View.VISIBLE);
                        StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.color_text_dark5);
                        holder.tvRegularProjectCanInvest.setText(canInvestStr);

                        holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));
                        holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));

                        break;
                    // Repayment in progress is the only status that uses the blue badge, blue bar
                    // and blue text.
                    case 4://还款中
                        holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_blue);
                        holder.tvRegularProjectStatus.setText("还款中");
                        holder.sbRegularProjectStatusRed.setVisibility(View.GONE);
                        holder.sbRegularProjectStatusBlue.setVisibility(View.VISIBLE);
                        holder.sbRegularProjectStatusGrey.setVisibility(View.GONE);
                        StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.color_finance_blue);
                        holder.tvRegularProjectCanInvest.setText(canInvestStr);

                        holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.color_finance_blue));
                        holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.color_finance_blue));
                        break;
                    // Matches the projectStatus 3 branch of case 2 in every visible setting.
                    case 5://已还款
                        holder.tvRegularProjectStatus.setBackgroundResource(R.drawable.bg_finance_project_status_grey);
                        holder.tvRegularProjectStatus.setText("已还款");
                        holder.sbRegularProjectStatusRed.setVisibility(View.GONE);
                        holder.sbRegularProjectStatusBlue.setVisibility(View.GONE);
                        holder.sbRegularProjectStatusGrey.setVisibility(View.VISIBLE);

                        StringUtils.getColorText(canInvestStr, new String[]{canInvestMoney + "元"}, R.color.color_text_dark5);
                        holder.tvRegularProjectCanInvest.setText(canInvestStr);

                        holder.tvRegularProjectIncome.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));
                        holder.tvRegularProjectDate.setTextColor(mContext.getResources().getColor(R.color.color_text_dark5));
                        break;
                }

                //总金额 - 剩余金额 = 已投金额
                double hasInveset= project.amount - project.amountVisible;
                // Invested is amount minus amountVisible: 10000.0 - 2500.0 = 7500.0, cast to float
                // before getAfterPoinrTwo formats it.
                String hasInvestMoney= StringUtils.getAfterPoinrTwo((float)hasInveset);
                holder.tvRegularProjectHasIncest.setText("已投金额："+ hasInvestMoney+"元");


                // The listener is re-set on each bind, so it always captures the project now shown
                // in this row.
                holder.llRegularProject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //项目点击事件
                        if(NetworkHelper.isNetworkAvailable(mContext)) {
                            // Without a network the tap is silently ignored, with no message.
                            Intent intent = new Intent(mContext, ProjectDetailActivity.class);
                            // The whole ProjectModel travels as the extra, so it must be
                            // Serializable or Parcelable.
                            intent.putExtra("project", project);
                            mContext.startActivity(intent);
                        }
                    }
                });

            }

            return convertView;
        }else{
            return convertView;
        }
    }
    /**
     * Caches the lookups for one row, including the three coloured bars that the status switch
     * toggles.
     */
    public static class ViewHolder {
        TextView tvRegularProjectTitle;
        TextView tvRegularProjectStatus;
        TextView tvRegularProjectIncome;
        TextView tvRegularProjectDate;
        SeekBar sbRegularProjectStatusRed;
        SeekBar sbRegularProjectStatusBlue;
        SeekBar sbRegularProjectStatusGrey;
        TextView tvRegularProjectHasIncest;
        TextView tvRegularProjectCanInvest;
        LinearLayout llRegularProject;


    }
}
