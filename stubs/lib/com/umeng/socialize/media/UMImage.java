/*
 * Stand-in for the Umeng share SDK's UMImage (com.umeng.socialize.media), which no registry serves:
 * the image attached to a share, here a drawable resource.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
