/*
 * A sheet that displays the progress layout with one message line; the setMessage overrides return
 * this subclass so calls can be chained.
 */
package com.talnetro.mynavigationbar.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.talnetro.mynavigationbar.R;

public class UiProgressSheetView extends UiSheetView {

    private TextView textView;
    private Activity activity;
    private View view;

    public UiProgressSheetView(@NonNull Activity activity, int location) {
        super(activity,location);
        // The layout is inflated without a parent and handed to setView, so this layout becomes
        // the sheet's content.
        view = View.inflate(activity, R.layout.layout_progress_sheet_view, null);
        textView= (TextView) view.findViewById(R.id.textView);
        setView(view);
    }

    @Override
    public UiProgressSheetView setMessage(String message) {
        textView.setText(message);
        return this;
    }

    @Override
    public UiProgressSheetView setMessage(int message) {
        // The int overload goes to TextView's resource-id setter, so it expects a string resource
        // rather than a number to print.
        textView.setText(message);
        return this;
    }

    @Override
    public void show() {
        super.show();
    }
}
