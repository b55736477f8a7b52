/*
 * Shows one category of project material from a layout that holds both a list and a grid. The
 * boolean "isImage" in the arguments decides which one is shown, and the other is hidden. The
 * shown view gets an adapter filled from the serialized list stored under "imageList" or
 * "textList".
 */
package cn.dravinia.maoapplication.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.adapter.ProjectImageDefineAdapter;
import cn.dravinia.maoapplication.adapter.ProjectTextDefineAdapter;
import cn.dravinia.maoapplication.model.ProjectDetailModel;

import java.util.List;

/**
 * 项目资料的一个分类：有图片时显示图片网格，否则显示文字列表。
 * Arguments: "position", "isImage", and "imageList" or "textList".
 */
public class ProjectDatumFragment extends Fragment {

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_datum, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        // Arguments are required, because they are read here without a null check.
        Bundle args = getArguments();
        // A missing "isImage" reads as false, so the text list is the default.
        if (args.getBoolean("isImage")) {
            // GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            ProjectImageDefineAdapter adapter = new ProjectImageDefineAdapter(getActivity());
            // The cast is unchecked. A missing "imageList" gives null, which the adapter turns
            // into an empty grid.
            adapter.setDataList((List<ProjectDetailModel.ImageDefineModel>) args.getSerializable("imageList"));
            gridView.setAdapter(adapter);
        } else {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            ProjectTextDefineAdapter adapter = new ProjectTextDefineAdapter(getActivity());
            adapter.setDataList((List<ProjectDetailModel.TextDefineModel>) args.getSerializable("textList"));
            listView.setAdapter(adapter);
        }
        return view;
    }
}
