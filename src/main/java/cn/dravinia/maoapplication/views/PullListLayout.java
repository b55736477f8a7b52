/*
 * Frame layout that lets the user pull past the bottom of a list to ask for more data.
 * onInterceptTouchEvent claims an upward vertical drag once the list's last row is flush with its
 * bottom. onTouchEvent then scrolls this layout by half the finger movement and switches the
 * footer between the normal and release states at mMaxHeight. On release, scrollRest animates back
 * with mScroller, sets the loading or no-data state and calls onRefresh. updateRefershState pushes
 * each state change to the footer, and the host returns to normal with refershComplete.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Scroller;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.utils.NetworkHelper;

public class PullListLayout extends FrameLayout {

    /**
     * State codes shared with CellPullRefreshFooter.updateState; while the state is ING, NOTHING
     * or END, onTouchEvent refuses every touch.
     */
    public static final int FOOT_REFRESH_NORMAL = 1;
    public static final int FOOT_REFRESH_ING = 2;
    public static final int FOOT_REFRESH_PULL_TO_REFRESH = 3;
    public static final int FOOT_REFRESH_NOTHING = 4;
    /**
     * 全部加载完毕
     */
    public static final int FOOT_REFRESH_END = 5;
    Scroller mScroller;
    /**
     * Pull distance beyond which a release starts loading. onFinishInflate sets it to 50 dp in
     * pixels, for example 150 px at density 3.0.
     */
    int mMaxHeight = 0;
    int mFootRefreshState = FOOT_REFRESH_NORMAL;
    private float mLastMotionX;
    private float mLastMotionY;
    private int mTouchSlop;
    private boolean mIsBeingDragged = false;
    /**
     * When true, a drag is claimed only if the move is more vertical than horizontal.
     */
    private boolean mFilterTouchEvents = true;

    CellPullRefreshFooter mFooter;
    AbsListView mListView;

    OnRefreshCompleteListener onRefreshCompleteListener;

    public PullListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // isReadyForPullEnd reads this list on every touch, so it must be set, here or through
        // setListView, before the first touch arrives.
        mListView = (AbsListView) findViewById(R.id.view_listview);

        mMaxHeight = (int) (50 * getResources().getDisplayMetrics().density);
    }

    public void setRefreshFooter(CellPullRefreshFooter pullToLoadmore) {
        mFooter = pullToLoadmore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are refused unless the list is scrolled to its end, so those events go on to
        // other views.
        if (!isReadyForPullEnd()) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        // 如果当前正在刷新 ，不在处理任何事件。
        if (FOOT_REFRESH_ING == mFootRefreshState
                || FOOT_REFRESH_NOTHING == mFootRefreshState || FOOT_REFRESH_END == mFootRefreshState) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                if (isReadyForPullEnd()) {
                    mLastMotionY = ev.getY();
                    mLastMotionX = ev.getX();
                    // Returning true for ACTION_DOWN keeps the following MOVE and UP events coming
                    // to this view.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    scrollRest();
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mIsBeingDragged) {
                    // Half the finger movement: moving up 40 px gives a distance of 20, and
                    // scrollBy(0, 20) shifts the content up. At density 3, the release state is
                    // reached once getScrollY passes 150, after about 300 px of finger travel.
                    int distance = (int) ((mLastMotionY - ev.getY()) / 2);
                    scrollBy(0, distance);
                    mLastMotionY = ev.getY();
                    mLastMotionX = ev.getX();
                    if (Math.abs(getScrollY()) > mMaxHeight) {
                        mFootRefreshState = FOOT_REFRESH_PULL_TO_REFRESH;

                    } else {
                        mFootRefreshState = FOOT_REFRESH_NORMAL;
                    }
                    updateRefershState();
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /***
     * 得到当前状态
     */
    public int getFootRefreshState() {
        return mFootRefreshState;
    }

    /***
     * 设置状态，外部不要直接调用，请调用 setFootRefreshStateNothing()和setFootRefreshEnd()
     */
    public void setFootRefreshState(int state) {
        // Passing ING, NOTHING or END also makes onTouchEvent refuse drags until the state returns
        // to NORMAL.
        mFootRefreshState = state;
        updateRefershState();
    }

    /**
     * 刷新完毕
     */
    public void refershComplete() {
        // Returning to NORMAL is what lets onTouchEvent accept drags again after a load.
        mFootRefreshState = FOOT_REFRESH_NORMAL;
        updateRefershState();
    }

    /*
     * 设置为没有数据
     */
    public void setFootRefreshStateNothing() {
        // Also used by scrollRest when there is no network; like ING, this state blocks further
        // pulls until refershComplete.
        mFootRefreshState = FOOT_REFRESH_NOTHING;
        updateRefershState();
    }

    //加载完成提示
    public void setFootRefreshEnd(int leftBuyCount) {
        // Only the footer text changes; mFootRefreshState stays as it was, so it does not block
        // drags the way setFootRefreshState(5) does.
        if (null != mFooter) {
            mFooter.updateState(FOOT_REFRESH_END, leftBuyCount);
        }
    }

    /**
     * 更新刷新状态
     */
    void updateRefershState() {
        if (null != mFooter) {
            // Passes 0 as leftBuyCount; only setFootRefreshEnd sends a real count.
            mFooter.updateState(mFootRefreshState, 0);
        }
    }

    /**
     * 滚回，手指放开，开始刷新数据
     */
    public void scrollRest() {
        if (mFootRefreshState == FOOT_REFRESH_PULL_TO_REFRESH) {
            // Animates from the current offset back to 0 over 500 ms, for example a delta of -180
            // from scrollY 180; computeScroll applies each step.
            mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY(), 500);
            if (!NetworkHelper.isNetworkConnected(MaoApp.getContext())) {
                setFootRefreshStateNothing();
            } else {
                mFootRefreshState = FOOT_REFRESH_ING;
                updateRefershState();
            }
            //上拉刷新回调
            if (null != onRefreshCompleteListener) {
                onRefreshCompleteListener.onRefresh();
            }
        } else {
            // A pull that stays under the threshold jumps back at once, with no animation.
            if (getScrollY() > 0) {
                scrollTo(0, 0);
            }
        }
        // Requests a redraw so computeScroll starts stepping the Scroller.
        postInvalidate();
    }


    public interface OnRefreshCompleteListener {
        public void onRefresh();
    }

    public void hidePull() {
        // mFooter must already have been set through setRefreshFooter.
        mFooter.setVisibility(GONE);
    }

    public void showPull() {
        mFooter.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // UP or CANCEL ends any drag claim and leaves the event to the child list.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            mIsBeingDragged = false;
            return false;
        }

        // Once a drag is claimed, every later event is intercepted so that onTouchEvent receives
        // it.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {

                final float y = ev.getY();
                final float x = ev.getX();

                final float yDiff = y - mLastMotionY;
                final float xDiff = x - mLastMotionX;
                final float absDiff = Math.abs(yDiff);

                if (absDiff > mTouchSlop
                        && (!mFilterTouchEvents || absDiff > Math.abs(xDiff))
                        && isReadyForPullEnd()) {
                    // Only an upward move starts a drag; for example, y going from 500 to 480
                    // gives yDiff -20. A downward move leaves the events to the list.
                    if (yDiff <= -1f) {
                        // Resets the reference point so the first distance in onTouchEvent is
                        // measured from where the drag was claimed.
                        mLastMotionY = y;
                        mLastMotionX = x;
                        mIsBeingDragged = true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                mLastMotionY = ev.getY();
                mLastMotionX = ev.getX();
                mIsBeingDragged = false;
                break;
            }
        }

        return mIsBeingDragged;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Runs while drawing: as long as the Scroller is still animating, the layout moves to its
        // current value and another frame is requested.
        if (mScroller.computeScrollOffset()) {
            int currY = mScroller.getCurrY();
            scrollTo(0, currY);
            postInvalidate();
        }
    }

    /**
     * Returns true only when the adapter has rows and the last visible child's bottom equals the
     * list's bottom. count is the last index, and lastVisible >= count - 1 accepts the last two
     * positions: with 20 rows plus a footer, getCount is 21, count is 20, and positions 19 or 20
     * pass. A null child, or any list that is neither a ListView nor a GridView, gives false.
     */
    boolean isReadyForPullEnd() {
        Adapter adapter = mListView.getAdapter();
        if (null != adapter
                && !adapter.isEmpty()) {
            if (mListView instanceof ListView) {
                int count = mListView.getCount() - 1;
                int lastVisiblePosition = mListView.getLastVisiblePosition();
                if (lastVisiblePosition >= count - 1) {

                    final int childIndex = lastVisiblePosition - mListView.getFirstVisiblePosition();

                    final View lastVisibleChild = mListView.getChildAt(childIndex);
                    if (lastVisibleChild != null) {
                        return lastVisibleChild.getBottom() == mListView.getBottom();
                    }
                } else
                    return false;
            } else if (mListView instanceof GridView) {
                int count = mListView.getCount() - 1;

                int lastVisiblePosition = mListView.getLastVisiblePosition();
                if (lastVisiblePosition >= count - 1) {

                    final int childIndex = lastVisiblePosition - mListView.getFirstVisiblePosition();

                    final View lastVisibleChild = mListView.getChildAt(childIndex);
                    if (lastVisibleChild != null) {
                        return lastVisibleChild.getBottom() == mListView.getBottom();
                    }
                } else
                    return false;
            }

        }
        return false;

    }

    public void setListView(AbsListView mListView) {
        this.mListView = mListView;
    }

    public void setOnRefreshCompleteListener(OnRefreshCompleteListener onRefreshCompleteListener) {
        this.onRefreshCompleteListener = onRefreshCompleteListener;
    }

}
