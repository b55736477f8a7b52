/*
 * Chooses at launch between the guide pages and MainActivity from a boolean in the "config"
 * preferences. On a first start the pages come from PAGES in a ViewPager. The flag is written only
 * when the start button on the last page is tapped, so leaving with back shows the guide again on
 * the next start. Both paths go through startMain, which finishes this activity.
 */
package cn.dravinia.maoapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.dravinia.maoapplication.R;

/**
 * The guide between the splash and the main screen: on the first start a few guide pages, the last
 * with a button into MainActivity; on later starts straight into MainActivity.
 */
public class GuideActivity extends AppCompatActivity {

    /** Set in the "config" preferences once the guide has been seen. */
    private static final String GUIDE_SEEN = "guideSeen";
    /**
     * The page count and the last-page test both come from this array: with 3 entries, the button
     * shows on index 2.
     */
    private static final int[] PAGES = {R.mipmap.guide_1, R.mipmap.guide_2, R.mipmap.guide_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Returns before setContentView, so later starts inflate no layout.
        if (sp.getBoolean(GUIDE_SEEN, false)) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_guide);
        ViewPager vpGuide = (ViewPager) findViewById(R.id.vp_guide);
        final Button btnGuideStart = (Button) findViewById(R.id.btn_guide_start);

        vpGuide.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(GuideActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setImageResource(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vpGuide.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // onPageSelected fires only on a page change, not for the first page, so the
                // button's starting visibility comes from the layout.
                btnGuideStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
        btnGuideStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes in the background, and this is the only place the flag is set.
                sp.edit().putBoolean(GUIDE_SEEN, true).apply();
                startMain();
            }
        });
    }

    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps back from MainActivity from returning to the guide.
        finish();
    }
}
