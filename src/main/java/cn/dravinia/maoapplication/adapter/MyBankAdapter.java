/*
 * Shows the user's bound bank cards in a list, one row per card with bank name, masked number and
 * binding time. setDataList appends to the stored list, so callers call clearData first when they
 * want to replace the cards. Each row's button opens ReplaceBankCardActivity without passing the
 * card.
 */
package cn.dravinia.maoapplication.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.ReplaceBankCardActivity;
import cn.dravinia.maoapplication.model.BankCard;
import cn.dravinia.maoapplication.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MyBankAdapter extends BaseAdapter {
    private Context mContext;
    private List<BankCard> dataList;

    public MyBankAdapter(Context context) {
        mContext = context;
        dataList = new ArrayList<>();
    }

    /**
     * Appends rather than replaces; null or empty input changes nothing, and the view is not
     * notified.
     */
    public void setDataList(List<BankCard> data) {
        if (data != null && !data.isEmpty()) {
            dataList.addAll(data);
        }
    }

    public void clearData() {
        if (null != dataList && !dataList.isEmpty()) {
            dataList.clear();
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position at or past the end.
        return (position < dataList.size()) ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // For a position outside the list no row is built and null is returned.
        if (null != dataList && !dataList.isEmpty() && position < dataList.size()) {
            final BankCard bankCard = dataList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bank_card, null);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.hongbao_item_container);
                holder.bankName = (TextView) convertView.findViewById(R.id.bankName);
                holder.cardType = (TextView) convertView.findViewById(R.id.cardType);
                holder.cardNum = (TextView) convertView.findViewById(R.id.cardNum);
                holder.btnReplaceBankCard = (Button) convertView.findViewById(R.id.btn_replace_bank_card);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bankName.setText(bankCard.bankName);
            // The card number is passed through StringUtils.bankCardForLast4Char before display
            // instead of being shown in full.
            holder.cardNum.setText(StringUtils.bankCardForLast4Char(bankCard.cardNum));
            holder.cardType.setText(" （绑定时间：" + bankCard.bindTime + "）");
            // The listener is reattached on each bind; it starts the replace screen with no
            // extras, so every row opens the same screen.
            holder.btnReplaceBankCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, ReplaceBankCardActivity.class));
                }
            });
            view = convertView;
        }
        return view;
    }

    /**
     * Holds one row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        RelativeLayout container;
        TextView bankName;
        TextView cardType;
        TextView cardNum;
        Button btnReplaceBankCard;
    }
}
