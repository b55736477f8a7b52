/*
 * Fills a home-screen list that always has four fixed product slots, built from a list of
 * ProjectModel entries. Slot 0 is for classId 3 (新手专享), slot 1 for classId 5 (体验金专享), slot 2 for
 * classId 6 (每月递增) and slot 3 for classId 4 (活期理财). setDataList appends entries and records in
 * four flags which of these classIds are present. getView uses those flags to turn each slot into
 * a list index, assuming the list holds the present categories in slot order with absent ones
 * skipped. A slot whose category is missing or whose entry does not match shows the placeholder
 * layout, and clearData must run before a fresh list is loaded because setDataList only adds.
 */
package cn.dravinia.maoapplication.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.MonthupDetailActivity;
import cn.dravinia.maoapplication.activity.ProjectDetailActivity;
import cn.dravinia.maoapplication.activity.TasteProjectDetailActivity;
import cn.dravinia.maoapplication.model.ProjectModel;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页项目列表适配器
 */
public class HomeProjectAdapter extends BaseAdapter {

  private Context mContext;
  private LayoutInflater layoutInflater;
  private List<ProjectModel> projectModelList;
  /**
   * Presence flags for classIds 3, 5, 6 and 4. They only become true in setDataList and are reset
   * together in clearData, and getView counts the false ones ahead of a slot to find that slot's
   * list index.
   */
  private boolean newOne = false;
  private boolean tiyan = false;
  private boolean monthUp = false;
  private boolean huoqi = false;

  public HomeProjectAdapter(Context context) {
    mContext = context;
    layoutInflater = LayoutInflater.from(context);
    projectModelList = new ArrayList<>();
  }

  /**
   * Appends rather than replaces, then rescans the whole list so each flag covers every entry
   * added since the last clearData; null or empty input changes nothing.
   */
  public void setDataList(List<ProjectModel> dataList) {
    if (dataList != null && !dataList.isEmpty()) {
      projectModelList.addAll(dataList);
      for(ProjectModel projectModel:projectModelList){
        if(projectModel.classId == 3){
          newOne = true;// 新手专享
        }
        if(projectModel.classId == 4){
          huoqi = true;// 活期理财
        }
        if(projectModel.classId == 5){
          tiyan = true;// 体验金专享
        }
        if(projectModel.classId == 6){
          monthUp = true;// 每月递增
        }
      }
    }
  }

  /**
   * Must run before a reload: otherwise old entries stay ahead of the new ones and stale flags
   * shift every computed index.
   */
  public void clearData() {
    if (projectModelList != null) {
      projectModelList.clear();
      newOne = false;
      huoqi = false;
      tiyan = false;
      monthUp = false;
    }
  }

  @Override public int getCount() {
    // Always four slots, one per category, whatever the list size; missing categories are filled
    // by the placeholder in getView.
    return 4;
  }

  @Override public Object getItem(int position) {
    return projectModelList.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();

      convertView = layoutInflater.inflate(R.layout.item_project, null);
      holder.llHomeProject = ((LinearLayout) convertView.findViewById(R.id.ll_home_project));
      holder.ivHomeProjectType = (ImageView) convertView.findViewById(R.id.iv_home_project_type);
      holder.tvHomeProjectTitle = (TextView) convertView.findViewById(R.id.tv_home_project_title);
      holder.tvHomeProjectType = (TextView) convertView.findViewById(R.id.tv_home_project_type);
      holder.tvHomeProjectIncome = (TextView) convertView.findViewById(R.id.tv_home_project_income);
      holder.tvHomeProjectDate = (TextView) convertView.findViewById(R.id.tv_home_project_date);

      holder.rlHomeProjectNull = ((RelativeLayout) convertView.findViewById(R.id.rl_home_project_null));
      holder.rlHomeProjectMonthup = ((RelativeLayout) convertView.findViewById(R.id.rl_home_project_monthup));
      holder.tvHomeProjectMonthupMax = (TextView) convertView.findViewById(R.id.tv_home_project_monthup_max);
      holder.tvHomeProjectMonthupMin = (TextView) convertView.findViewById(R.id.tv_home_project_monthup_min);

      // The holder is cached as the view's tag so recycled rows skip the findViewById lookups.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // 首个为新手专享，第二个为体验金专享，第三个为每月递增，第四个为活期理财

      ProjectModel project = null;
      // For an in-range position this is only the slot-0 candidate; later slots replace it with an
      // index that skips absent categories. An empty list shows the placeholder in every slot.
      if(projectModelList!=null && !projectModelList.isEmpty()){
        if(position >= projectModelList.size()){

        }else{
          project = projectModelList.get(position);
        }
      }else{
        holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
        return convertView;
      }
      if(position == 0){
        if(!newOne){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }
        holder.ivHomeProjectType.setImageResource(R.mipmap.icon_home_project_novice);
        holder.tvHomeProjectType.setText("新手专享");
        // newOne only says that a classId 3 entry exists somewhere, so the entry at index 0 must
        // itself be classId 3 or the placeholder covers the slot.
        if(project.classId != 3){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }else{
          holder.rlHomeProjectNull.setVisibility(View.GONE);
        }
      }
      if(position == 1){
        if(!tiyan){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }
        // Index 1, or index 0 when no novice entry comes first; for example, the list [5, 6, 4]
        // has its experience entry at index 0.
        if(!newOne){
          project = projectModelList.get(position-1);
        }else{
          project = projectModelList.get(position);
        }

        holder.ivHomeProjectType.setImageResource(R.mipmap.icon_home_project_experience);
        holder.tvHomeProjectType.setText("体验金专享");
        if(project.classId != 5){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }else{
          holder.rlHomeProjectNull.setVisibility(View.GONE);
        }
      }
      if(position == 2){
        if(!monthUp){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }
        // Index 2 minus the number of absent earlier categories; with [5, 6, 4] only newOne is
        // false, so the last branch picks index 1.
        if(!newOne && !tiyan){
          project = projectModelList.get(position-2);
        }else if(newOne && tiyan){
          project = projectModelList.get(position);
        }else{
          project = projectModelList.get(position-1);
        }

        holder.ivHomeProjectType.setImageResource(R.mipmap.icon_home_project_monthup);
        holder.tvHomeProjectType.setText("每月递增");
        if(project.classId != 6){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }else{
          holder.rlHomeProjectNull.setVisibility(View.GONE);
        }
      }
      if(position == 3){
        if(!huoqi){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }
        if(!newOne && !tiyan && !monthUp){
          project = projectModelList.get(position-3);
        }else{
          // n counts the missing categories ahead of slot 3. With [5, 6, 4], n is 1 and index 2 is
          // used; with all three present, n is 0 and index 3 is used.
          int n = 0;
          if(!newOne){
            n++;
          }
          if(!tiyan){
            n++;
          }
          if(!monthUp){
            n++;
          }
          project = projectModelList.get(position-n);
        }

        holder.ivHomeProjectType.setImageResource(R.mipmap.icon_home_project_current);
        holder.tvHomeProjectType.setText("活期理财");
        if(project.classId != 4){
          holder.rlHomeProjectNull.setVisibility(View.VISIBLE);
          return convertView;
        }else{
          holder.rlHomeProjectNull.setVisibility(View.GONE);
        }
      }

      if(project != null){
        System.out.println(project.toString());

        holder.tvHomeProjectTitle.setText(project.caption);

        float apr = project.apr;


        if(project.classId == 6){
          holder.rlHomeProjectMonthup.setVisibility(View.VISIBLE);
          // Monthly-increase products show the starting rate as the minimum and the rate reached
          // after the monthly steps as the maximum.
          holder.tvHomeProjectMonthupMin.setText(apr + "");
          // Max = addApr × addMonth + (apr − addApr), which is apr plus (addMonth − 1) increments;
          // apr 8, addApr 0.5 and addMonth 12 give 6 + 7.5 = 13.5.
          holder.tvHomeProjectMonthupMax.setText((project.addApr*project.addMonth+(apr-project.addApr))+"");
        }else{
          holder.rlHomeProjectMonthup.setVisibility(View.GONE);
          SpannableString spannableString;
          // Without a split, the whole rate as returned by getAfterPoinrTwo is enlarged 1.7 times.
          if(!project.isSplitShow){
            spannableString = new SpannableString(StringUtils.getAfterPoinrTwo(apr));
            StringUtils.getCustomText(spannableString,StringUtils.getAfterPoinrTwo(apr),1.7f);
          }else{
            // The split display joins the base part apr − splitRate and the extra part splitRate
            // with a plus sign; for example, apr 10 and splitRate 2 give the parts 8 and 2. The
            // base part is enlarged 1.7 times, and the plus sign and the extra part 1.2 times.
            spannableString = new SpannableString(StringUtils.getAfterPoinrTwo((apr-project.splitRate))+"+"+StringUtils.getAfterPoinrTwo(project.splitRate));
            StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo((apr-project.splitRate))),1.7f);
            StringUtils.getCustomText(spannableString, "\\+",1.2f);
            StringUtils.getCustomText(spannableString, String.valueOf(StringUtils.getAfterPoinrTwo(project.splitRate)),1.2f);
          }
          holder.tvHomeProjectIncome.setText(spannableString);
        }

        // Term column: fixed words for current (classId 4) and monthly-increase (classId 6)
        // products; for any other product, termInfo with the part returned by getNumFromString
        // enlarged.
        if(project.classId == 4){
          SpannableString spannableString = new SpannableString("活期");
          String filter = "活期";
          StringUtils.getCustomText(spannableString,filter,1.4f);
          holder.tvHomeProjectDate.setText(spannableString);
        }else if(project.classId == 6){
          SpannableString spannableString = new SpannableString("1月起");
          String filter = "1月起";
          StringUtils.getCustomText(spannableString,filter,1.4f);
          holder.tvHomeProjectDate.setText(spannableString);
        }else{
          SpannableString spannableString = new SpannableString(project.termInfo);
          String filter = StringUtils.getNumFromString(project.termInfo);
          StringUtils.getCustomText(spannableString,filter,1.7f);
          holder.tvHomeProjectDate.setText(spannableString);
        }
      }

    // The anonymous listener needs a final copy; it holds whichever entry this slot resolved to.
    final ProjectModel finalProject = project;
    holder.llHomeProject.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clicks do nothing while no network is available. Otherwise the detail screen is chosen
        // by classId (5 for experience, 6 for monthly increase, any other for the generic screen),
        // and the entry is passed as the "project" extra.
        if (NetworkHelper.isNetworkAvailable(mContext)) {
          Intent intent;
          if(finalProject.classId == 5){
            intent = new Intent(mContext,TasteProjectDetailActivity.class);
          }else if(finalProject.classId == 6){
            intent = new Intent(mContext,MonthupDetailActivity.class);
          }else{
            intent = new Intent(mContext,ProjectDetailActivity.class);
          }
          intent.putExtra("project", finalProject);
          mContext.startActivity(intent);
        }
      }
    });
    // 占位视图吞掉点击
    holder.rlHomeProjectNull.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

      }
    });
    return convertView;
  }

  public static class ViewHolder {
    LinearLayout llHomeProject; // 项目条目Item
    ImageView ivHomeProjectType; // 标类标识
    TextView tvHomeProjectTitle; // 标题
    TextView tvHomeProjectType; // 标类
    TextView tvHomeProjectIncome; // 收益
    TextView tvHomeProjectDate; // 期限

    /**
     * Placeholder that covers the slot when its category is absent or its entry does not match.
     */
    RelativeLayout rlHomeProjectNull;
    /**
     * Block holding the minimum and maximum rate, made visible only for classId 6.
     */
    RelativeLayout rlHomeProjectMonthup;
    TextView tvHomeProjectMonthupMax;
    TextView tvHomeProjectMonthupMin;
  }
}
