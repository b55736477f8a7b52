/*
 * Home-page header that shows an auto-scrolling banner pager above three shortcut entries. Every
 * constructor inflates the layout and connects the pager to an inner FocusPagerAdapter, which
 * starts with one placeholder page. Later, setData hands the banner list to the adapter, which
 * rebuilds the pages through createFocusCard. Tapping a banner page opens its url in
 * BrowserActivity through gotoWebFragment. Tapping a shortcut opens a fixed web page, or the login
 * screen for the invite entry when no user is signed in. setVisible lets the host pause or resume
 * auto scrolling.
 */
package cn.dravinia.maoapplication.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.BrowserActivity;
import cn.dravinia.maoapplication.activity.LoginActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.config.SPConfig;
import cn.dravinia.maoapplication.common.config.WebConfig;
import cn.dravinia.maoapplication.model.HomeBannerModel;
import cn.dravinia.maoapplication.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播条
 */

public class HomeHeaderView extends RelativeLayout implements View.OnClickListener {


    /**
     * Stays null until setData receives a non-empty list; createFocusCard and gotoWebFragment both
     * check for null before reading it.
     */
    private List<HomeBannerModel> bannerModelList;

    private LinearLayout llHomeHeaderGift;
    private LinearLayout llHomeHeaderInvite;
    private LinearLayout llHomeHeaderSafe;

    private Context mContext;
    private LayoutInflater mInflater = null;

    /**
     * 需要轮播的图片数量
     */
    public static final int TOTAL_HEAD_IMAGES_SHOW_COUNT = 1;
    /**
     * Created in initViews with a page count of TOTAL_HEAD_IMAGES_SHOW_COUNT (1), so position %
     * count in instantiateItem has a nonzero divisor before any banners arrive.
     */
    private FocusPagerAdapter adapter;

    private AutoScrollViewPager viewPager;

    public HomeHeaderView(Context context) {
        super(context);
        mContext = context;
        initViews();
    }

    public HomeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }


    public HomeHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initViews();
    }


    /**
     * A null or empty list hides the whole header, shortcut entries included, and keeps any
     * earlier list; setData never sets the view back to VISIBLE. Otherwise the same list reference
     * is given to the adapter, and auto scrolling is started.
     */
    public void setData(List<HomeBannerModel> modelList) {
        if (modelList == null || modelList.isEmpty()) {
            // 没有广告数据时隐藏广告图
            setVisibility(GONE);
        } else {
            this.bannerModelList = modelList;
            if (null != adapter) {
                adapter.setDataList(bannerModelList);
                adapter.notifyDataSetChanged();
            }
            if (null != viewPager) {
                viewPager.startAutoScroll();
            }
        }

    }


    private void initViews() {
        mInflater = LayoutInflater.from(mContext);
        // attachToRoot is true, so the returned view is this layout itself, and the lookups below
        // search the children just inflated into it.
        View view = mInflater.inflate(R.layout.layout_home_header_view, this, true);

        viewPager = (AutoScrollViewPager) view.findViewById(R.id.scrollViewPager);
        llHomeHeaderGift = (LinearLayout) view.findViewById(R.id.ll_home_header_gift);
        llHomeHeaderInvite = (LinearLayout) view.findViewById(R.id.ll_home_header_invite);
        llHomeHeaderSafe = (LinearLayout) view.findViewById(R.id.ll_home_header_safe);

        adapter = new FocusPagerAdapter();
        adapter.setCount(TOTAL_HEAD_IMAGES_SHOW_COUNT);
        viewPager.setInterval(3000);
        viewPager.setDirection(AutoScrollViewPager.RIGHT);
        viewPager.setCycle(true);
        viewPager.setStopScrollWhenTouch(true);
        viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager.setAdapter(adapter);

        llHomeHeaderGift.setOnClickListener(this);
        llHomeHeaderInvite.setOnClickListener(this);
        llHomeHeaderSafe.setOnClickListener(this);
    }

    /**
     * 设置广播图开始或者暂停
     */
    public void setVisible(boolean isVisible) {
        // Only auto scrolling starts or stops; the view's own visibility is not changed.
        if (null != viewPager) {
            if (isVisible) {
                viewPager.startAutoScroll();
            } else {
                viewPager.stopAutoScroll();
            }
        }
    }

    /**
     * Inflates a new page on every call, with no parent. The image is set only when banners exist
     * and the entry at position has a non-empty imageUrl; otherwise the layout's default image
     * stays. The adapter passes position % count, and count equals the list size once setDataList
     * has received a non-empty list.
     */
    public View createFocusCard(int position) {
        View view = mInflater.inflate(R.layout.layout_banner_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.sdv_home_banner);
        if (null != bannerModelList && !bannerModelList.isEmpty()) {
            String focusImage = bannerModelList.get(position).imageUrl;
            if (!TextUtils.isEmpty(focusImage)) {
                imageView.setImageURI(Uri.parse(focusImage));
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Each entry opens BrowserActivity with a back label and a url extra. The exception is the
        // invite entry with no signed-in user, where the intent is replaced by a plain
        // LoginActivity intent.
        Intent intent = new Intent(mContext, BrowserActivity.class);
        intent.putExtra("back_name", "猫小贷");
        switch (v.getId()) {
            case R.id.ll_home_header_gift:
                intent.putExtra("url", WebConfig.IMAGE_URL_PRE + "/mobile/herong_phone/dravinia.html?from=android");
                break;
            case R.id.ll_home_header_invite:
                if (LoginHelper.getInstance().getCurrentUser() != null) {
                    intent.putExtra("url", SPUtil.getString(SPConfig.SHARE_CONFIG, SPConfig.USER_SHARE_PAGE_URL, SPConfig.USER_SHARE_PAGE_DEFAULT));
                } else {
                    intent = new Intent(mContext, LoginActivity.class);
                }

                break;
            case R.id.ll_home_header_safe:

                intent.putExtra("url", WebConfig.IMAGE_URL_PRE + "/h5/safeInsurance.html");
                break;
        }
        // A view id that matches no case still starts BrowserActivity, but with no url extra.
        mContext.startActivity(intent);
    }

    /**
     * Called from a page's click listener with the banner index that page was built for. It does
     * nothing before setData stores a list, or when that banner's url is empty.
     */
    private void gotoWebFragment(int position) {
        System.out.println("点击了" + position);
        if (null != bannerModelList) {
            String url = bannerModelList.get(position).url;

            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(mContext, BrowserActivity.class);
                intent.putExtra("back_name", "猫小贷");
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            }
        }
    }


    /**
     * Inner, non-static adapter so it can call the header's createFocusCard and gotoWebFragment.
     * count is the modulus that maps the huge virtual page range back onto real banners, while
     * getCount reports the virtual size.
     */
    public class FocusPagerAdapter extends PagerAdapter {
        private int count = 0;
        private List<HomeBannerModel> dataList;

        public FocusPagerAdapter() {
            dataList = new ArrayList<HomeBannerModel>();
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * count follows the list size only for a non-empty list; for example, three banners give
         * count 3. A null or empty list keeps the previous count, so the modulo in instantiateItem
         * never divides by zero from this call.
         */
        public void setDataList(List<HomeBannerModel> dataList) {
            this.dataList = dataList;
            if (null != dataList && !dataList.isEmpty()) {
                this.count = dataList.size();
            }
        }

        @Override
        public int getCount() {
            // Integer.MAX_VALUE pages let the pager be swiped almost without end, and the real
            // banners repeat through position % count. The constructor creates an empty list, so
            // this returns MAX_VALUE from the start; only a null dataList gives 0.
            int Count = Integer.MAX_VALUE;

            /**
             * 此处是针对 解决 PagerAdapter 数据加载时 的必要条件。
             */
            if (null != dataList) {
            } else {
                Count = 0;
            }

            return Count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Maps a virtual position to a banner index: with 3 banners, position 7 gives 7 % 3 =
            // 1, the second banner.
            final int index = position % count;
            View view = createFocusCard(index);

            // createFocusCard inflates with a null parent, so this normally finds no parent; the
            // check keeps addView from throwing if the view is already attached somewhere.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }

            // The listener captures index rather than position, so the click reaches the real
            // banner entry.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoWebFragment(index);
                }
            });

            container.addView(view);

            return view;
        }

        /**
         * A page that leaves the pager's range is removed from the container; isViewFromObject
         * relies on the view itself being the key.
         */
        public void destroyItem(ViewGroup viewPager, int i, Object view) {
            viewPager.removeView((View) view);
        }

        /**
         * Every page is made again after notifyDataSetChanged, so pages made before the banners
         * arrived get their images.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

}
