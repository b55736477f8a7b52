package cn.dravinia.maoapplication.activity.base;

import android.view.View;

import com.talnetro.mynavigationbar.activity.LocalActivity;

/**
 * Base of the app's screens: the title bar comes from LocalActivity and the content from
 * onViewCreat().
 */
public abstract class BaseActivity extends LocalActivity {

    /**
     * Returns the content view shown below the title bar.
     */
    public abstract View onViewCreat();

    /**
     * Hands LocalActivity the content view from the subclass.
     */
    @Override
    public View onCreatView() {
        return onViewCreat();
    }
}
