/*
 * Feeds a grid with one cell per image entry. setDataList swaps in the data and asks the grid to
 * redraw. getView fills each cell with the picture from the entry's imageUrl and the entry's
 * imageName as its caption.
 */
package cn.dravinia.maoapplication.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.model.ProjectDetailModel;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目资料图片网格：每格一张图片和它的名称
 */
public class ProjectImageDefineAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Starts empty, so getCount returns 0 until setDataList is called.
     */
    private List<ProjectDetailModel.ImageDefineModel> dataList = new ArrayList<>();

    public ProjectImageDefineAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setDataList(List<ProjectDetailModel.ImageDefineModel> list) {
        // A null list becomes an empty one, so getCount and getView never see null.
        // notifyDataSetChanged then makes the grid ask for its cells again.
        dataList = list == null ? new ArrayList<ProjectDetailModel.ImageDefineModel>() : list;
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
        // The id is the position itself, so an entry's id changes when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled instead of inflated again. Both the picture and the caption
        // are set on every call, so nothing from the cell's former entry remains.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_project_image_define, parent, false);
        }
        ProjectDetailModel.ImageDefineModel model = dataList.get(position);
        // Fresco loads the picture from its full address.
        ((SimpleDraweeView) convertView.findViewById(R.id.sdv_item_image)).setImageURI(Uri.parse(model.imageUrl));
        ((TextView) convertView.findViewById(R.id.tv_item_name)).setText(model.imageName);
        return convertView;
    }
}
