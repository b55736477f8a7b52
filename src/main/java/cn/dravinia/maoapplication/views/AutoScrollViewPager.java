/*
 * Turns pages on a timer on the main thread. startAutoScroll posts a task that advances one page
 * and reposts itself every interval, until stopAutoScroll or detaching removes it. scrollOnce
 * steps in the set direction; with cycle on, it jumps past either end to the other end without
 * animation. dispatchTouchEvent pauses the timer while a finger is down. In the border mode it
 * also lets the parent take drags past the first or last page. Reattaching restarts the timer when
 * auto scroll was on.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that turns its pages by itself every interval (the home banner carousel).
 */
public class AutoScrollViewPager extends ViewPager {

    /** Directions: LEFT goes to the previous page, RIGHT to the next. */
    public static final int LEFT = 0;
    /**
     * Any value other than LEFT steps forward, so an unknown direction acts like RIGHT.
     */
    public static final int RIGHT = 1;
    /** At the first or last page a drag past the border goes to the parent. */
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Milliseconds between turns. It is also the delay before the first turn after
     * startAutoScroll.
     */
    private long interval = 3000;
    private int direction = RIGHT;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    private int slideBorderMode = 0;
    /**
     * Whether the timer should run, which onAttachedToWindow uses to restart it. stoppedByTouch
     * marks a pause caused by a finger, so only that pause is undone on release.
     */
    private boolean autoScroll = false;
    private boolean stoppedByTouch = false;
    private float downX;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** With cycle, the page after the last is the first (and the one before the first the last). */
    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing the task first keeps it posted only once, so calling start twice does not
        // double the speed.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page there is nothing to turn to. The task still reposts and
        // checks again next time.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + (direction == LEFT ? -1 : 1);
        if (next < 0 || next >= count) {
            if (cycle) {
                // Example with 4 pages going right: from page 3, next is 4, so it jumps to page 0
                // without animation. Without cycle it stays on page 3.
                setCurrentItem(next < 0 ? count - 1 : 0, false);
            }
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                // Ending the touch restarts the timer with a full interval, not the time that was
                // left.
                startAutoScroll();
            }
        }
        if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT && getAdapter() != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
            } else if (action == MotionEvent.ACTION_MOVE && getParent() != null) {
                int current = getCurrentItem();
                // At page 0 a rightward drag, or at the last page a leftward drag, would go past
                // the pages, so the parent is allowed to intercept it.
                boolean pastBorder = (current == 0 && ev.getX() > downX)
                        || (current == getAdapter().getCount() - 1 && ev.getX() < downX);
                getParent().requestDisallowInterceptTouchEvent(!pastBorder);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // No turning while off screen (a list header scrolled away); back on screen it goes on.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
