/*
 * Draws a ring from a list of PieData. Each entry's percentage becomes an arc of percentage times
 * 3.6 degrees, stroked in the entry's color. The first arc starts at the top, and each one
 * continues clockwise from where the last ended. chartRender replaces the list and requests a
 * redraw.
 */
package cn.dravinia.maoapplication.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

import org.xclcharts.chart.PieData;

/**
 * 环形图：每个PieData是一段，按百分比从顶部顺时针画，颜色取自各自的PieData
 */
public class DountChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private LinkedList<PieData> dataList = new LinkedList<PieData>();

    public DountChartView(Context context) {
        super(context);
    }

    public DountChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DountChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置数据并重绘
     */
    public void chartRender(LinkedList<PieData> list) {
        dataList = list;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // 环宽为直径的六分之一，画笔沿环的中线走
        float ring = size / 6;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Radius of the stroke's center line, so the ring's outer edge meets the smaller side.
        // With size 600, ring is 100 and r is 250, so the stroke spans 200 to 300 from the center.
        float r = (size - ring) / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 is the top.
        float start = -90;
        for (PieData data : dataList) {
            // Example: 25 percent gives 90 degrees. Percentages that add up to less than 100 leave
            // a gap before the top.
            float sweep = (float) (data.getPercentage() * 3.6);
            paint.setColor(data.getSliceColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
