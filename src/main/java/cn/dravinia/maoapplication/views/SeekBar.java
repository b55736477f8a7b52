package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Display-only progress bar of a product: the share sold, 0-100, set with setProgress. It takes
 * the horizontal bar style; the layout gives the colour through android:progressDrawable.
 */
public class SeekBar extends ProgressBar {

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        // Passing the horizontal style as defStyleAttr makes this a bar rather than the default
        // spinner. Both constructors go through here.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // With max 100 the progress value reads directly as a percentage.
        setMax(100);
    }
}
