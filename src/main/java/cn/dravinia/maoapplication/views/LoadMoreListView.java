/*
 * ListView that adds a hidden footer and, when a scroll settles on the last row, shows the footer
 * and asks an OnLoadListener to load more. The footer is hidden with a negative top padding equal
 * to its measured height. isLoadingMore blocks repeated triggers until the host calls
 * onLoadFinish, which hides the footer again.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private View footerView;
    private TextView tv_load;
    /**
     * Measured once in initFooter with unspecified specs (measure(0, 0)), so it is the footer's
     * natural height; the same value is used to hide and to restore the footer.
     */
    private int footerViewHegith;
    private RotateAnimation downAnimation;
    private RotateAnimation upAnimation;
    private boolean isLoadingMore = false;
    private OnLoadListener mListener;
    public LoadMoreListView(Context context) {
        super(context);
        initFooter();
        // The list itself is its scroll listener; a later setOnScrollListener call by a user
        // replaces it, and loading is then no longer triggered.
        setOnScrollListener(this);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter();
        setOnScrollListener(this);
    }

    private void initFooter() {
        footerView = View.inflate(getContext(), R.layout.footer_load_more_listview, null);
        tv_load = (TextView) footerView.findViewById(R.id.tv_load);
        //Measure的作用：计算尺寸。
        footerView.measure(0, 0);
        footerViewHegith = footerView.getMeasuredHeight();
        //把尾布局往上移, 隐藏起来.
        footerView.setPadding(0, -footerViewHegith, 0, 0);
        addFooterView(footerView);
    }
    //当滑动到底部去加载更多数据时, 让使用者覆写加载更多数据的事件.
    public void setOnLoadListener(OnLoadListener listener){
        mListener = listener;
    }
    //加载完成之后通过onLoadFinish把尾布局给移走了.
    public void onLoadFinish() {
        // Does nothing when no load is in progress, so a second call leaves the footer hidden and
        // changes no state.
        if(isLoadingMore){
            //欺骗用户, 把尾布局给移走了 . 但是真实它没有移走. 实际还在.
            footerView.setPadding(0, -footerViewHegith, 0, 0);
            isLoadingMore = false;
        }



    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //滑动到底部了,并且空闲或者飞滑 ,而且 不是在加载中..
        if((scrollState==OnScrollListener.SCROLL_STATE_IDLE||scrollState==OnScrollListener.SCROLL_STATE_FLING)&&getLastVisiblePosition() == getCount()-1&&!isLoadingMore){
            System.out.println("滑动到底部, 可以加载更多数据了.");
            isLoadingMore =true;
            //现在尾布局就完全显示出来了.
            footerView.setPadding(0, 0, 0, 0);

            //可以直接跳到指定的位置,定位到指定的位置
            setSelection(getCount());

            if(mListener!=null){
                //加载更多的数据
                mListener.onLoadingMore();
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }
    public interface OnLoadListener{
        //加载更多
        public void onLoadingMore();
    }

}
