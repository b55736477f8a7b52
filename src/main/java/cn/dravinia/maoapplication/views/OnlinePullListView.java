/*
 * FrameLayout wrapper that connects a PullListLayout and a ListView declared in its own layout
 * XML. When inflation finishes, it gives the list to the pull layout and creates a
 * CellPullRefreshFooter. It adds that footer as the list's last row and registers it with the pull
 * layout, so drag states appear in that row. Callers reach both parts through getPullListLayout
 * and getListView.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.dravinia.maoapplication.R;

public class OnlinePullListView extends FrameLayout {

    private ListView mListView;

    private PullListLayout.OnRefreshCompleteListener mOnRefreshMoreListener;

    private PullListLayout mPullListLayout;

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    public OnlinePullListView(Context context) {
        super(context);
        mContext = context;
    }

    public OnlinePullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public OnlinePullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Stores the listener and passes it on at once if the pull layout has been found; before
     * onFinishInflate, mPullListLayout is null and only the stored value is kept.
     */
    public void setOnRefreshCompleteListener(PullListLayout.OnRefreshCompleteListener onRefreshMoreListener) {
        mOnRefreshMoreListener = onRefreshMoreListener;

        if (mPullListLayout != null) {
            mPullListLayout.setOnRefreshCompleteListener(mOnRefreshMoreListener);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInflater = LayoutInflater.from(mContext);

        mPullListLayout = (PullListLayout) findViewById(R.id.view_pull_layout);
        mListView = (ListView) findViewById(R.id.view_listview);

        // Replaces the list that PullListLayout looked up in its own onFinishInflate with the one
        // found here.
        mPullListLayout.setListView(mListView);

        // Inflated with a null parent so it can be attached as a list footer; the footer's own
        // onFinishInflate finds its text view during this inflate.
        CellPullRefreshFooter refreshFoot = (CellPullRefreshFooter) mInflater.inflate(R.layout.pull_to_load_more, null);
        mListView.addFooterView(refreshFoot);
        mPullListLayout.setRefreshFooter(refreshFoot);
        // A listener set before inflation finished is passed on now.
        mPullListLayout.setOnRefreshCompleteListener(mOnRefreshMoreListener);
    }

    public void endLoading() {
    }

    public void showLoading() {
    }

    public PullListLayout getPullListLayout() {
        return mPullListLayout;
    }

    public ListView getListView() {
        return mListView;
    }

}
