/*
 * Single-method callback that receives a View and an x, y pair of float coordinates.
 */
package cn.dravinia.maoapplication.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);
}
