package com.talnetro.mynavigationbar.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-size view over the activity content that dims it behind a popup.
 */
public class BackgroundShadowView extends View {

    private Activity mActivity;

    private BackgroundShadowView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * A new shadow for the activity; it is not shown until showBackgroundShadow().
     */
    public static BackgroundShadowView getInstance(Activity activity) {
        return new BackgroundShadowView(activity);
    }

    /**
     * Adds the shadow over the activity content the first time, and shows it.
     */
    public void showBackgroundShadow() {
        // A view can have only one parent and adding it again throws, so only the first call
        // attaches it. Later calls just make it visible again.
        if (getParent() == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(View.VISIBLE);
    }

    public void hideBackgroundShadow() {
        // GONE keeps the view attached, so the next show only flips visibility back.
        setVisibility(View.GONE);
    }
}
