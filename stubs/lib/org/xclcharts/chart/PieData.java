/*
 * Stand-in for XCL-Charts' org.xclcharts.chart.PieData (the library is not served): one slice of a
 * pie or donut, holding what DountChartView reads. Key and label are not drawn.
 */
package org.xclcharts.chart;

public class PieData {
    private final double percentage;
    private final int sliceColor;

    /**
     * Key and label are dropped here, though the library's PieData keeps both.
     */
    public PieData(String key, String label, double percentage, int color) {
        this.percentage = percentage;
        this.sliceColor = color;
    }

    /** Share of the whole, 0 to 100. */
    public double getPercentage() {
        return percentage;
    }

    public int getSliceColor() {
        return sliceColor;
    }
}
