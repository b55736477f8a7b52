/*
 * Lets activities with swipe-back expose its layout, toggle it, or scroll to finish.
 */
package com.talnetro.mynavigationbar.activity.swipeback;

public interface SwipeBackActivityBase {
    SwipeBackLayout getSwipeBackLayout();
    void setSwipeBackEnable(boolean enable);
    void scrollToFinishActivity();
}
