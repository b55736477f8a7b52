package com.talnetro.mynavigationbar.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnetro.mynavigationbar.R;

/**
 * Dialog sheet with a title, a message, a custom content view and up to two buttons.
 */
public class UiSheetView {

    /**
     * Called each time the sheet is dismissed, by the user or by code.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private Dialog mDialog;
    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mContentLayout;
    private View mButtonLayout;
    private TextView mNegativeButton;
    private TextView mPositiveButton;
    private OnDismissListener mOnDismissListener;

    /**
     * location 1 puts the sheet at the bottom of the screen, 0 in the centre.
     */
    public UiSheetView(Activity activity, int location) {
        // Every close goes through this override: the default button, the back key, an outside
        // touch and dismiss(). That is what lets the dismiss listener run exactly once per close.
        mDialog = new Dialog(activity) {
            @Override
            public void dismiss() {
                // Only a showing sheet is closed, so a repeated dismiss does not run the listener
                // again. Back key and outside touches also come through here.
                if (isShowing()) {
                    super.dismiss();
                    if (mOnDismissListener != null) {
                        mOnDismissListener.onDismiss();
                    }
                }
            }
        };
        View view = View.inflate(activity, R.layout.layout_sheet_view, null);
        mTitleView = (TextView) view.findViewById(R.id.tv_sheet_title);
        mMessageView = (TextView) view.findViewById(R.id.tv_sheet_message);
        mContentLayout = (FrameLayout) view.findViewById(R.id.fl_sheet_content);
        mButtonLayout = view.findViewById(R.id.ll_sheet_buttons);
        mNegativeButton = (TextView) view.findViewById(R.id.tv_sheet_negative);
        mPositiveButton = (TextView) view.findViewById(R.id.tv_sheet_positive);

        // Window features must be requested before setContentView; the platform throws if this is
        // done the other way round.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        // A transparent window background means only the inflated layout's own background shows,
        // not the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only 1 means bottom; any other value gives the centred sheet.
        if (location == 1) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            window.setGravity(Gravity.CENTER);
            // Multiplying before dividing keeps precision: a 1080 px wide screen gives 1080 * 4 /
            // 5 = 864 px, whereas 4 / 5 alone would be 0.
            int width = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public UiSheetView setTitle(String title) {
        mTitleView.setText(title);
        // Setting text also makes the view visible. Nothing here hides it again.
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    public UiSheetView setTitle(int title) {
        // The int is a string resource id, not a number to show.
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    public UiSheetView setMessage(String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    public UiSheetView setMessage(int message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Shows the view below the message, replacing an earlier one.
     */
    public void setView(View view) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
    }

    /**
     * A null listener makes the button close the sheet.
     */
    public UiSheetView setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegativeButton, text, listener);
        return this;
    }

    /**
     * A null listener makes the button close the sheet.
     */
    public UiSheetView setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositiveButton, text, listener);
        return this;
    }

    /**
     * With false, the back key and outside touches no longer reach dismiss(). Only a button or
     * code can close the sheet.
     */
    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Closes the sheet; does nothing when it is not showing.
     */
    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Shows the button and the button row. Nothing here hides either again.
     */
    private void setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        mButtonLayout.setVisibility(View.VISIBLE);
        // The default listener goes through dismiss(), so the dismiss listener still runs. A
        // listener given by the caller replaces it and does not close the sheet by itself.
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        button.setOnClickListener(listener);
    }
}
