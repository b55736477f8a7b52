/*
 * A FrameLayout with the code and XML constructors and no behaviour of its own; it lays out its
 * children as any FrameLayout does.
 */
package com.talnetro.mynavigationbar.activity.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout of a swipe-back screen.
 */
public class SwipeBackLayout extends FrameLayout {

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
