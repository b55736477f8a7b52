package com.talnetro.mynavigationbar.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetro.mynavigationbar.R;

/**
 * Screen with a title bar above the content view returned by onCreatView().
 */
public abstract class LocalActivity extends AppCompatActivity {

    private View mTitleBar;
    private TextView mBackView;
    private TextView mTitleView;
    private ImageView mRightImageView;
    private TextView mRightTextView;

    /**
     * Returns the content view; the title bar already exists when this is called.
     */
    public abstract View onCreatView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Passing root only supplies layout params; the next line does the attaching.
        mTitleBar = getLayoutInflater().inflate(R.layout.layout_title_bar, root, false);
        root.addView(mTitleBar);
        mBackView = (TextView) mTitleBar.findViewById(R.id.tv_title_back);
        mTitleView = (TextView) mTitleBar.findViewById(R.id.tv_title_name);
        mRightImageView = (ImageView) mTitleBar.findViewById(R.id.iv_title_right);
        mRightTextView = (TextView) mTitleBar.findViewById(R.id.tv_title_right);

        // back_name is the label of the screen the user returns to.
        String backName = getIntent().getStringExtra("back_name");
        // A missing or empty back_name shows "返回".
        mBackView.setText(TextUtils.isEmpty(backName) ? "返回" : backName);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called once the title bar fields are set, so onCreatView may use setTitle and the
        // toolbar getters. The content gets height 0 and weight 1, so it fills the space under the
        // bar.
        View content = onCreatView();
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Set last, once both children are in place.
        setContentView(root);
    }

    /**
     * Sets the text in the middle of the title bar.
     */
    public void setTitle(String title) {
        // This overloads Activity.setTitle(CharSequence). Only a String argument ends up here and
        // sets the bar's text.
        mTitleView.setText(title);
    }

    public void hideToolbar() {
        // GONE, so the content takes over the freed height.
        mTitleBar.setVisibility(View.GONE);
    }

    /**
     * The image at the right of the title bar (slot 1); it is visible and empty until used.
     */
    public ImageView getToolbarImageView(int index) {
        return mRightImageView;
    }

    /**
     * The text at the right of the title bar (slot 2); it is hidden until made visible.
     */
    public TextView getToolbarTextView(int index) {
        return mRightTextView;
    }
}
