/*
 * Lists invested records for one of two kinds, chosen by the "isDingqi" argument, under a header
 * that opens a drop-down of status filters. onCreateView reads the argument, init wires the views,
 * and initData attaches the adapter and submits a Worker. The Worker's run fetches the records and
 * its onPostRun fills the list or shows the empty view. Picking a filter sets investType (isDingqi
 * true) or investStatus (false), changes the header label and loads again. The drop-down slides in
 * by padding steps from a separate thread, and showList, hideList and onClick share isShow,
 * listOffsetDp and openings to coordinate it.
 */
package cn.dravinia.maoapplication.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.adapter.InvestRecordAdapter;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.InvestedProjectModel;

import com.talnetro.mynavigationbar.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:付月息和到期还本 获取数据的列表
 */
public class RecordNoMonthUpFragment extends Fragment implements View.OnClickListener {

    /**
     * Read once in onCreateView. True selects getInvestedProject with investType and the
     * three-option filter set. False selects getPeriodInvestedProject with investStatus and the
     * four-option set.
     */
    private boolean isDingqi = false;// 传递过来的值 判断是 定期标 还是 付月息

    /**
     * Set to GONE at the end of every onPostRun, whether the fetch worked or not; only reLoadData
     * makes it visible.
     */
    private FrameLayout loading;// 加载视图

    /**
     * Shown when the fetch is not available or returns no items; tapping it starts a new load
     * through onClick.
     */
    private RelativeLayout empty;// 无数据视图

    private ListView lvInvestment;//  投资记录

    /**
     * Made VISIBLE by showList and GONE by hideList, so its visibility is the visible state of the
     * drop-down.
     */
    private FrameLayout flDown;// 下拉视图规定好顶部距离 为了实现动画效果

    /**
     * Registered with this fragment as click listener, so a tap on it closes the drop-down without
     * changing the filter.
     */
    private View otherView;// 下拉视图空白部分

    /**
     * Its top padding is negative while hidden; showList steps it toward zero to slide the options
     * into view.
     */
    private ListView lvDownInfo;// 下拉列表

    /**
     * Tapping it opens or closes the drop-down, depending on isShow.
     */
    private LinearLayout llRecordStatus;// 头

    /**
     * Holds the current filter label. The drop-down adapter compares each option with this text to
     * highlight one, so labels set here must match the option strings exactly.
     */
    private TextView tvRecordStatus;

    private ImageView ivUpDown;

    /**
     * Rebuilt on every opening, with three options when isDingqi is true and four otherwise.
     */
    private List<String> downInfoLists;

    /**
     * The one pending load. stopLoadData cancels and clears it before each new load and in
     * onDestroy.
     */
    private Worker worker;

    // 默认传递二代表投资中
    private int investType = 2;

    // 默认传递五代表 持有中
    private int investStatus = 5;

    /**
     * Created in initData. onPostRun gives it a new list of items, the current type or status, and
     * a flag that is true only in the isDingqi branch.
     */
    private InvestRecordAdapter investRecordAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 获取标种参数
        Bundle bundle = getArguments();
        // A missing key yields false. getArguments() is null when no Bundle was set, and this call
        // would then throw, so the fragment must be created with arguments.
        isDingqi = bundle.getBoolean("isDingqi");
        // 布局视图
        View view = inflater.inflate(R.layout.fragment_record_no_monthup, container, false);

        // init must come first: initData sets the adapter on lvInvestment, and the Worker's
        // onPostRun uses empty and loading, all found in init.
        init(view);
        initData();

        return view;
    }

    /**
     * Finds every view and registers this fragment as the click listener for the header, the blank
     * area and the empty view. It sets the first label to the option whose position maps to the
     * defaults, investType 2 or investStatus 5.
     */
    private void init(View view) {
        lvInvestment = (ListView) view.findViewById(R.id.lv_investment);
        empty = (RelativeLayout) view.findViewById(R.id.empty);
        loading = (FrameLayout) view.findViewById(R.id.loading);

        // 下拉控件
        flDown = (FrameLayout) view.findViewById(R.id.fl_down);
        otherView = view.findViewById(R.id.other_view);
        lvDownInfo = (ListView) view.findViewById(R.id.lv_down_info);
        llRecordStatus = (LinearLayout) view.findViewById(R.id.ll_record_status);
        ivUpDown = (ImageView) view.findViewById(R.id.iv_up_down);
        tvRecordStatus = (TextView) view.findViewById(R.id.tv_record_status);

        // 点击监听
        llRecordStatus.setOnClickListener(this);
        otherView.setOnClickListener(this);

        empty.setOnClickListener(this);

        // 根据标种 去展示 投资中 持有中
        if (isDingqi) {
            tvRecordStatus.setText("投资中");
        } else {
            tvRecordStatus.setText("持有中");
        }
    }

    /**
     * Attaches the adapter before the first fetch, so onPostRun always has a list to update. The
     * loading view's visibility is not changed here.
     */
    private void initData() {
        investRecordAdapter = new InvestRecordAdapter(getActivity());
        lvInvestment.setAdapter(investRecordAdapter);
        startLoadData();
    }

    /**
     * Does nothing when no worker is pending. Clearing the field keeps a cancelled worker from
     * being cancelled again.
     */
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * Cancels any earlier load, then builds one of two Worker subclasses. They differ only in the
     * fetch call, the int they pass and the last setDataList flag. run does the fetch and
     * onPostRun applies its result.
     */
    private void startLoadData() {
        stopLoadData();

        if (isDingqi) {
            worker = new Worker() {

                // Written by run and read by onPostRun. On HttpRequestException, run puts a new
                // model here carrying the exception's message and error code, so onPostRun still
                // has a model to ask isAvailable.
                InvestedProjectModel model;

                @Override
                protected void run() {
                    try {
                        // investType is read when run executes, so a filter picked just before
                        // reLoadData is the one fetched.
                        model = OnlineDataHelper.getInvestedProject(investType);
                    } catch (HttpRequestException e) {
                        model = new InvestedProjectModel();
                        model.setMessage(e.getMessage());
                        model.setErrorCode(e.getErrorCode());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // Three outcomes. If the model is not available, or dataList is null or empty,
                    // the empty view is shown. Otherwise the rows are replaced, the list scrolls
                    // to the top and the empty view is hidden. The loading view is hidden in every
                    // case.
                    if (model.isAvailable()) {
                        // The adapter gets a new list holding the items, not model.dataList
                        // itself.
                        List<InvestedProjectModel.InvestedItemModel> investedItemModelList = new ArrayList<InvestedProjectModel.InvestedItemModel>();
                        if (model.dataList != null && !model.dataList.isEmpty()) {
                            investedItemModelList.addAll(model.dataList);
                            investRecordAdapter.setDataList(investedItemModelList, investType, true);
                            investRecordAdapter.notifyDataSetChanged();
                            // Scrolls back to the first row, since the rows may belong to another
                            // filter than before.
                            lvInvestment.setSelection(0);

                            //隐藏空页面
                            showOrHindNoDataView(false);
                        } else {

                            //显示空页面
                            showOrHindNoDataView(true);
                        }
                    } else {
                        //显示空页面
                        showOrHindNoDataView(true);
                    }
                    //隐藏加载页面
                    showOrHindLoadingView(false);
                }
            };
        } else {

            // Same flow as the branch above, but it calls getPeriodInvestedProject with
            // investStatus and passes false as the last setDataList argument.
            worker = new Worker() {

                InvestedProjectModel model;

                @Override
                protected void run() {
                    try {
                        model = OnlineDataHelper.getPeriodInvestedProject(investStatus);
                    } catch (HttpRequestException e) {
                        model = new InvestedProjectModel();
                        model.setMessage(e.getMessage());
                        model.setErrorCode(e.getErrorCode());
                    }
                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    if (model.isAvailable()) {

                        List<InvestedProjectModel.InvestedItemModel> investedItemModelList = new ArrayList<InvestedProjectModel.InvestedItemModel>();
                        if (model.dataList != null && !model.dataList.isEmpty()) {
                            investedItemModelList.addAll(model.dataList);
                            investRecordAdapter.setDataList(investedItemModelList, investStatus, false);
                            investRecordAdapter.notifyDataSetChanged();
                            lvInvestment.setSelection(0);

                            //隐藏空页面
                            showOrHindNoDataView(false);
                        } else {

                            //显示空页面
                            showOrHindNoDataView(true);
                        }
                    } else {
                        //显示空页面
                        showOrHindNoDataView(true);
                    }
                    //隐藏加载页面
                    showOrHindLoadingView(false);
                }
            };
        }

        // Submitted after either branch. The field keeps it, so the next startLoadData or
        // onDestroy can cancel it.
        WorkerManager.submit(worker);

    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    public void showOrHindLoadingView(boolean isShow) {
        if (isShow) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
    }

    public void showOrHindNoDataView(boolean isShow) {
        if (isShow) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    // 当点击的时候 重新加载 数据
    public void reLoadData() {
        // The loading view is shown first and stays until onPostRun of the new worker hides it.
        showOrHindLoadingView(true);
        startLoadData();
    }

    /**
     * listOffsetDp is the hidden height of the drop-down in dp. showList counts it down to 0 to
     * slide the list in, and hideList sets it back to 52.
     */
    int listOffsetDp = 52;
    /**
     * Set true by showList and false by hideList. onClick reads it to choose between opening and
     * closing.
     */
    boolean isShow = false;
    /** Counts the openings; a slide stops once a later opening has begun. */
    volatile int openings = 0;

    /**
     * 下拉列表动画的实现
     */
    private void showList() {

        // The list starts shifted up by the whole listOffsetDp, converted to pixels, before flDown
        // appears, so the first frame shows it hidden. hideList resets the value to 52, so each
        // opening starts from -dip2px(52).
        lvDownInfo.setPadding(0, -UiUtils.dip2px(getActivity(), listOffsetDp), 0, 0);
        flDown.setVisibility(View.VISIBLE);
        // A background thread lowers listOffsetDp by one every 3ms. That makes about 52 steps,
        // roughly 156ms in total. Each padding update is posted to the list, on the UI thread,
        // because views may only be changed there; the list, unlike the activity, is still there
        // once the screen is left.
        final int opening = ++openings;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when listOffsetDp reaches 0 or a newer showList has raised
                // openings. Each posted Runnable reads listOffsetDp when it runs, not when it is
                // posted. After the pass at 1 the value drops to 0, so the last padding applied is
                // 0 and the list is fully shown.
                while (listOffsetDp > 0 && opening == openings) {
                    lvDownInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the list's own context for the dp-to-pixel conversion rather
                            // than getActivity().
                            lvDownInfo.setPadding(0, -UiUtils.dip2px(lvDownInfo.getContext(), listOffsetDp), 0, 0);
                        }
                    });
                    SystemClock.sleep(3);
                    listOffsetDp--;
                }
            }
        }).

                start();

        // isShow is set right away, while the slide is still running. A second header tap during
        // the slide will therefore call hideList, and the next opening starts a slide of its own.
        isShow = true;

    }

    /**
     * Turns the arrow back from 180 to 0 degrees over 150 ms, and setFillAfter keeps the final
     * angle. It hides flDown and puts listOffsetDp back to 52 for the next slide.
     */
    private void hideList() {
        // 向上旋转的动画
        RotateAnimation rotateAnimation = new RotateAnimation(180,
                0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivUpDown.startAnimation(rotateAnimation);
        // 下拉视图消失
        flDown.setVisibility(View.GONE);

        listOffsetDp = 52;
        isShow = false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the view tapped; the three ids are those registered in init.
        switch (v.getId()) {
            case R.id.ll_record_status:
                // Opening path: turn the arrow from 0 to -180, rebuild the options and the item
                // listener for the current kind, set a new adapter, then slide the list in. Every
                // opening creates a new list, listener and adapter.
                if (!isShow) {
                    // 向下旋转的动画
                    RotateAnimation rotateAnimation = new RotateAnimation(0,
                            -180, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(150);
                    rotateAnimation.setFillAfter(true);
                    ivUpDown.startAnimation(rotateAnimation);
                    downInfoLists = new ArrayList<>();
                    // 定期标的选项
                    if (isDingqi) {
                        downInfoLists.add("投资中");
                        downInfoLists.add("还款中");
                        downInfoLists.add("已还款");
                        // A pick closes the drop-down, maps the position to a label and an
                        // investType (0 to 2, 1 to 4, 2 to 5), then loads again. For any other
                        // position both stay unchanged, but a reload still happens.
                        lvDownInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // 向上旋转的动画
                                RotateAnimation rotateAnimation = new RotateAnimation(180,
                                        0, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                rotateAnimation.setDuration(150);
                                rotateAnimation.setFillAfter(true);
                                ivUpDown.startAnimation(rotateAnimation);
                                // hideList starts the same rotation again, which replaces the one
                                // started just above on ivUpDown.
                                hideList();
                                switch (position) {
                                    case 0:
                                        tvRecordStatus.setText("投资中");
                                        investType = 2;
                                        break;
                                    case 1:
                                        tvRecordStatus.setText("还款中");
                                        investType = 4;
                                        break;
                                    case 2:
                                        tvRecordStatus.setText("已还款");
                                        investType = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // The header already shows the new label while the fetch for the
                                // new investType is still running behind the loading view.
                                reLoadData();
                            }
                        });
                    } else {
                        downInfoLists.add("申购中");
                        downInfoLists.add("持有中");
                        downInfoLists.add("赎回中");
                        downInfoLists.add("已赎回");
                        // Positions map to investStatus values: 0 to 1, 1 to 5, 2 to 10 and 3 to
                        // 15. Any other position leaves the label and status unchanged but still
                        // reloads.
                        lvDownInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // 向上旋转的动画
                                RotateAnimation rotateAnimation = new RotateAnimation(180,
                                        0, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                rotateAnimation.setDuration(150);
                                rotateAnimation.setFillAfter(true);
                                ivUpDown.startAnimation(rotateAnimation);
                                hideList();
                                switch (position) {
                                    case 0:
                                        tvRecordStatus.setText("申购中");
                                        investStatus = 1;
                                        break;
                                    case 1:
                                        tvRecordStatus.setText("持有中");
                                        investStatus = 5;
                                        break;
                                    case 2:
                                        tvRecordStatus.setText("赎回中");
                                        investStatus = 10;
                                        break;
                                    case 3:
                                        tvRecordStatus.setText("已赎回");
                                        investStatus = 15;
                                        break;
                                    default:
                                        break;
                                }
                                reLoadData();
                            }
                        });
                    }
                    // 下拉列表的适配器，当前选中项高亮
                    lvDownInfo.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return downInfoLists.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return downInfoLists.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // A new row is inflated on every call and convertView is ignored, so
                            // no row keeps the highlight of an earlier one.
                            View view = View.inflate(getActivity(), R.layout.layout_my_invest_item, null);
                            TextView tv = (TextView) view.findViewById(R.id.tv);
                            ImageView iv = (ImageView) view.findViewById(R.id.iv);
                            tv.setText(downInfoLists.get(position));
                            // Only the row whose text equals the header label gets the primary
                            // colour and a visible icon; other rows keep the layout's defaults.
                            if (downInfoLists.get(position).equals(tvRecordStatus.getText())) {
                                tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                                iv.setVisibility(View.VISIBLE);
                            }
                            return view;
                        }
                    });

                    // Runs after the adapter is set, so the slide moves rows that are already
                    // filled.
                    showList();

                } else {
                    // 向上旋转的动画
                    hideList();
                }
                break;
            // Closes the drop-down; the filter and the loaded rows stay as they were.
            case R.id.other_view:
                hideList();
                break;
            // Tapping the empty view loads again.
            case R.id.empty:
                reLoadData();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending load when the fragment goes away. The drop-down thread is not
        // touched here.
        stopLoadData();
    }
}
