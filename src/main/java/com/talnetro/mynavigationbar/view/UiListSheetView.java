/*
 * Fills the sheet's content area with a ListView whose adapter holds plain strings. setDataList
 * swaps the adapter's items, and a tap on a row is passed to the listener as that row's index in
 * the list. The listener may be set before or after the data, and while none is set a tap does
 * nothing.
 */
package com.talnetro.mynavigationbar.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Sheet that shows a list of strings to pick from.
 */
public class UiListSheetView extends UiSheetView {

    /**
     * Called with the position of the tapped item in the data list.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private ArrayAdapter<String> mAdapter;
    private OnItemClickListener mOnItemClickListener;

    public UiListSheetView(Activity activity, int location) {
        super(activity, location);
        // getView may hand back a recycled row, so the text colour and centring are set on every
        // call rather than once per row.
        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(0xFF333333);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        };
        ListView listView = new ListView(activity);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at tap time, so one set after construction still receives
                // taps.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            }
        });
        // setView puts the list into the sheet's content area in place of any earlier view.
        setView(listView);
    }

    /**
     * Replaces the items shown.
     */
    public void setDataList(List<String> dataList) {
        // Clearing first makes this a replacement rather than an append; each of the two calls
        // refreshes the list.
        mAdapter.clear();
        mAdapter.addAll(dataList);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
