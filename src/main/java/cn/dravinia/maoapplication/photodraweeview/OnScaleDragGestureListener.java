/*
 * Four-method callback: drag offsets, a fling's start point and velocities, a scale factor with
 * its focus point, and the end of scaling.
 */
package cn.dravinia.maoapplication.photodraweeview;

public interface OnScaleDragGestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

    void onScaleEnd();
}
