/*
 * Shows the footer text for the pull-up-to-load list. PullListLayout calls updateState with one of
 * its FOOT_REFRESH_* codes, and this view changes the label and its visibility to match. The text
 * view is looked up in onFinishInflate, so updateState can only be called after the footer has
 * been inflated from its layout.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;

public class CellPullRefreshFooter extends LinearLayout {
    /**
     * Holds the last code passed to updateState, including codes that no case matches.
     */
    private int mState = PullListLayout.FOOT_REFRESH_NORMAL;
    TextView mTextView;

    public CellPullRefreshFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // mTextView stays null until this lookup runs, so an earlier updateState call would throw
        // a NullPointerException.
        this.mTextView = (TextView) findViewById(R.id.pull_to_refresh_text);
    }

    /**
     * leftBuyCount is only used by FOOT_REFRESH_END, where it fills the format argument of the
     * end label; other states ignore it.
     */
    public void updateState(int state, int leftBuyCount) {
        switch (state) {
            case PullListLayout.FOOT_REFRESH_NORMAL:
                this.mTextView.setVisibility(VISIBLE);
                this.mTextView.setText(R.string.pull_to_get_pull_label);
                break;
            case PullListLayout.FOOT_REFRESH_ING:
                // While loading (FOOT_REFRESH_ING) the text is hidden with GONE, so the refreshing
                // label set below is not shown.
                this.mTextView.setVisibility(GONE);
                this.mTextView.setText(R.string.pull_to_get_refreshing_label);
                break;
            case PullListLayout.FOOT_REFRESH_PULL_TO_REFRESH:
                this.mTextView.setVisibility(VISIBLE);
                this.mTextView.setText(R.string.pull_to_get_release_label);
                break;
            case PullListLayout.FOOT_REFRESH_NOTHING:
                this.mTextView.setVisibility(VISIBLE);
                this.mTextView.setText(R.string.pull_to_get_nothing_label);
                break;
            case PullListLayout.FOOT_REFRESH_END:
                this.mTextView.setVisibility(VISIBLE);
                this.mTextView.setText(getResources().getString(R.string.pull_to_get_end_label, leftBuyCount));
                break;
        }
        // The code is stored after the switch even when no case matched, and in that case the text
        // is left unchanged.
        this.mState = state;
    }
}
