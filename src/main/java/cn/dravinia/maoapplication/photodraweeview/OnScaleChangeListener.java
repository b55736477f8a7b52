/*
 * Single-method callback that receives a scale factor and the focus point's x and y.
 */
package cn.dravinia.maoapplication.photodraweeview;

public interface OnScaleChangeListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
