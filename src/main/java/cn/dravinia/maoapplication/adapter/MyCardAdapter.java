/*
 * Fills a list view with red-packet card rows, binding each RedPacketModelList.RedPacketModel in
 * dataList to an inflated item_red_packet layout. Callers add cards with setDataList and empty the
 * list with clear; getCount, getItem and getView all read the same dataList. getView reuses
 * recycled rows through a ViewHolder kept in the view tag. It then picks the background, the
 * visible widgets and the texts from the card's nstatus value of 0, 1, 5 or 10. The use button
 * opens RegularActivity when the network is up and otherwise shows a UiSheetView error sheet, for
 * which the context must be an Activity.
 */
package cn.dravinia.maoapplication.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.RegularActivity;
import cn.dravinia.maoapplication.model.RedPacketModelList;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的卡卷列表
 */
public class MyCardAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to check the network and to start activities from the use button.
     */
    private Context mContext;
    /**
     * Created empty in the constructor and never reassigned, so getCount can read its size without
     * a null check.
     */
    private List<RedPacketModelList.RedPacketModel> dataList;

    public MyCardAdapter(Context context){
        this.mContext = context;
        dataList = new ArrayList<>();
    }


    //添加数据源
    public void setDataList(List<RedPacketModelList.RedPacketModel> redPacketList){
        // Appends and does not replace, and a null or empty argument changes nothing; to show
        // fresh content, call clear first. Neither method calls notifyDataSetChanged, so the
        // caller has to trigger the refresh.
        if(redPacketList != null && !redPacketList.isEmpty()) {
            dataList.addAll(redPacketList);
        }
    }

    public void clear(){
        dataList.clear();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        return position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are cleared or added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An empty list or an out-of-range position falls through to the null return at the end.
        if(dataList != null && !dataList.isEmpty() && position < dataList.size()) {

            final RedPacketModelList.RedPacketModel hongBao = dataList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the root layout parameters declared in the XML are
                // not applied.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_red_packet, null);
                holder.container = (FrameLayout) convertView.findViewById(R.id.hongbao_item_container);
                holder.titleView = (TextView) convertView.findViewById(R.id.hongbaoTitle);
                holder.tvLeftBottom = (TextView) convertView.findViewById(R.id.tv_left_bottom);//已使用
                holder.tipView = (TextView) convertView.findViewById(R.id.hongbaoTip);
                holder.dateView = (TextView) convertView.findViewById(R.id.deadDate);
                holder.jineView = (TextView) convertView.findViewById(R.id.hongbaoNum);
                holder.llDays = (LinearLayout) convertView.findViewById(R.id.ll_unuse);
                holder.tvDays = (TextView) convertView.findViewById(R.id.tv_hongbao_day);
                holder.tvToUsew = (TextView) convertView.findViewById(R.id.tv_hongbao_touse);
                // Storing the holder lets a recycled convertView skip every findViewById lookup.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Formats as four-digit year, two-digit month and two-digit day, each followed by its
            // Chinese unit character.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

            //未使用
            if (hongBao.nstatus == 0) {
                // Every status branch sets the visibility of tvLeftBottom, llDays and tvToUsew, so
                // a recycled row never keeps the state of an earlier card. An nstatus other than
                // 0, 1, 5 or 10 keeps the old row's background and texts, and only the title and
                // amount are refreshed.
                holder.container.setBackgroundResource(R.mipmap.bg_hb_unuse);
                holder.tvLeftBottom.setVisibility(View.GONE);
                holder.llDays.setVisibility(View.GONE);
                holder.tvToUsew.setVisibility(View.VISIBLE);
                holder.tipView.setText("使用规则：投资定期标可拆分使用");
                holder.dateView.setText("请尽快使用，获得收益");
            }

            //过期
            if (hongBao.nstatus == 5) {
                holder.container.setBackgroundResource(R.mipmap.bg_hb_error);
                holder.llDays.setVisibility(View.GONE);
                holder.tvLeftBottom.setVisibility(View.GONE);
                holder.tvToUsew.setVisibility(View.GONE);
                // Multiplies amount by 100 and truncates, so an amount of 1.25 gives a threshold
                // of 125 in the rule text.
                int borrowMost = (int)(hongBao.amount * 100);
                holder.tipView.setText("使用规则：投资定期标单笔满" + borrowMost + "元可用");
                //时间戳显示 start beginTime  end endTime
                // beginTime and endTime are treated as epoch milliseconds.
                String beginTime = sdf.format(new Date(hongBao.beginTime));
                // The validity range joins the begin and end dates with a double dash.
                String endTime = sdf.format(new Date(hongBao.endTime));
                holder.dateView.setText("有效期：" + beginTime + "--" + endTime);
            }

            //未过有效期的
            if (hongBao.nstatus == 1) {
                holder.container.setBackgroundResource(R.mipmap.bg_hb_unuse);
                holder.tvLeftBottom.setVisibility(View.GONE);
                holder.llDays.setVisibility(View.VISIBLE);
                holder.tvToUsew.setVisibility(View.VISIBLE);
                int borrowMost = (int)(hongBao.amount * 100);
                holder.tipView.setText("使用规则：投资定期标单笔满" + borrowMost + "元可用");
                // Concatenating with the empty string turns the day count into text.
                holder.tvDays.setText(hongBao.days + "");
                String endTime = sdf.format(new Date(hongBao.endTime));
                holder.dateView.setText("有效期至："+endTime);
            }

            //已使用
            if (hongBao.nstatus == 10) {
                holder.container.setBackgroundResource(R.mipmap.bg_hb_used);
                holder.llDays.setVisibility(View.GONE);
                holder.tvLeftBottom.setVisibility(View.VISIBLE);
                holder.tvToUsew.setVisibility(View.GONE);
                // Builds the principal plus bonus string, which getColorText then colours in
                // colorPrimary inside the "投资金额：" label.
                String money = "￥"+hongBao.investPrinciple + "+" + hongBao.amount;
                SpannableString hasOpText = new SpannableString("投资金额：" + money);
                String hasMoeny = String.valueOf(money);
                StringUtils.getColorText(hasOpText, new String[]{hasMoeny}, R.color.colorPrimary);
                holder.tvLeftBottom.setText(hasOpText);
                holder.tipView.setText(hongBao.borrowName);
                String useTime = sdf.format(new Date(hongBao.useTimeStamp));
                holder.dateView.setText("使用时间：" + useTime);
            }
            holder.titleView.setText(hongBao.cardName);

            double amount = hongBao.amount;
            // 抹零
            int zeroToWhole = (int) amount;
            // The cast truncates toward zero, so 5.8 shows as ￥5 on every status.
            SpannableString jineTip = new SpannableString("￥" + zeroToWhole);
            String highStrs = String.valueOf(zeroToWhole);
            // Only the digit string is passed with factor 2f, so the currency sign keeps its
            // normal size.
            StringUtils.highlightHotTitle(jineTip, highStrs, 2f);
            holder.jineView.setText(jineTip);
            // A new listener replaces the old one on each bind, so a recycled row never keeps a
            // stale handler.
            holder.tvToUsew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(NetworkHelper.isNetworkAvailable(mContext)){
                        mContext.startActivity(new Intent(mContext, RegularActivity.class));
                    }else{
                        // The cast to Activity requires the adapter to be built with an Activity
                        // context.
                        final UiSheetView sheetView = new UiSheetView((Activity)mContext, 1);
                        sheetView.setMessage("网络错误。请检查网络");
                        sheetView.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sheetView.dismiss();
                            }
                        });
                        sheetView.setCancelable(true);
                        sheetView.show();
                    }
                }
            });
            return convertView;
        }else{
            return null;
        }
    }

    /**
     * Holds the views of one inflated row so that rebinding sets only their contents.
     */
    public static class ViewHolder {
        FrameLayout container;
        TextView titleView;
        TextView tipView;
        TextView dateView;
        TextView jineView;
        TextView tvDays;
        TextView tvToUsew;
        LinearLayout llDays;
        TextView tvLeftBottom;
    }
}
