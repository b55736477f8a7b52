/*
 * Feeds a list with one row per text entry, showing the entry's itemName beside its itemValue.
 * setDataList replaces the data and triggers a redraw, and getView fills rows reused by the
 * ListView, in the same way as the image grid adapter.
 */
package cn.dravinia.maoapplication.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.model.ProjectDetailModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目资料文字列表：每行一个名称和它的内容
 */
public class ProjectTextDefineAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Empty until setDataList is called, so a list shown before data arrives has no rows.
     */
    private List<ProjectDetailModel.TextDefineModel> dataList = new ArrayList<>();

    public ProjectTextDefineAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * A null list shows nothing.
     */
    public void setDataList(List<ProjectDetailModel.TextDefineModel> list) {
        dataList = list == null ? new ArrayList<ProjectDetailModel.TextDefineModel>() : list;
        // Makes the ListView query getCount again and rebuild its visible rows from the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false: the ListView adds the row itself, while the parent
            // still supplies the layout params.
            convertView = layoutInflater.inflate(R.layout.item_project_text_define, parent, false);
        }
        ProjectDetailModel.TextDefineModel model = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_item_name)).setText(model.itemName);
        ((TextView) convertView.findViewById(R.id.tv_item_value)).setText(model.itemValue);
        // Both texts are written on every call, so a recycled row never keeps the previous entry's
        // text.
        return convertView;
    }
}
