/*
 * Lists the user's month-up investment records for one of three statuses picked from a drop-down
 * under the header, and lets the user apply for or cancel redemption of held records. The fetch
 * runs on a background Worker whose onPostRun fills the adapter and switches the empty and loading
 * views. The chosen status, investStatus, is shared by the header text, the request and the
 * adapter, where it decides which date fields and buttons each row shows. The adapter's redemption
 * requests run on a second Worker and, on success, call the fragment's startLoadData so the list
 * is refreshed. onResume starts a load, and onDestroy cancels the pending fetch.
 */
package cn.dravinia.maoapplication.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.MonthupDetailActivity;
import cn.dravinia.maoapplication.common.LoginHelper;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.InvestedMonthupModelList;
import cn.dravinia.maoapplication.model.User;
import cn.dravinia.maoapplication.utils.NetworkHelper;
import cn.dravinia.maoapplication.utils.StringUtils;

import com.talnetro.mynavigationbar.utils.UiUtils;
import com.talnetro.mynavigationbar.view.UiSheetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles taps on three views: the status header opens or closes the drop-down, the area outside
 * the drop-down closes it, and the empty view reloads.
 */
public class RecordMonthUpFragment extends Fragment implements View.OnClickListener {

    private ListView lvInvestment;
    private RelativeLayout empty;
    private FrameLayout loading;
    /**
     * Holds the current fetch; startLoadData cancels any earlier one before replacing it, so only
     * one fetch is submitted at a time from this fragment.
     */
    private Worker worker;
    private LinearLayout llRecordStatus;
    private InvestMonthUpRecordAdapter investRecordAdapter;
    /**
     * Status 0, 1 or 2, matching the drop-down positions; it is sent to the server as its decimal
     * string and handed to the adapter as the row layout mode.
     */
    private int investStatus = 0;
    private ImageView ivUpDown;
    private TextView tvRecordStatus;
    private FrameLayout flDown;
    /**
     * True while the drop-down is open; showList and hideList set it, and the header tap reads it
     * to decide whether to open or close.
     */
    private boolean isShow = false;
    private View otherView;
    private ListView lvDownInfo;
    /**
     * Rebuilt with the three labels each time the drop-down opens; their order matches the
     * positions mapped to investStatus in the item click handler.
     */
    private List<String> downInfoLists;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_record_monthup, container, false);
        // init must run first, since initData sets the adapter on lvInvestment, which init looks
        // up.
        init(view);
        initData();
        return view;
    }

    private void init(View view) {
        lvInvestment = (ListView) view.findViewById(R.id.lv_investment);
        empty = (RelativeLayout) view.findViewById(R.id.empty);
        loading = (FrameLayout) view.findViewById(R.id.loading);
        flDown = (FrameLayout) view.findViewById(R.id.fl_down);
        otherView = view.findViewById(R.id.other_view);
        lvDownInfo = (ListView) view.findViewById(R.id.lv_down_info);
        llRecordStatus = (LinearLayout) view.findViewById(R.id.ll_record_status);
        ivUpDown = (ImageView) view.findViewById(R.id.iv_up_down);
        tvRecordStatus = (TextView) view.findViewById(R.id.tv_record_status);
        llRecordStatus.setOnClickListener(this);
        otherView.setOnClickListener(this);
        empty.setOnClickListener(this);
        // The header starts on the label for status 0, matching the default investStatus; the
        // drop-down adapter compares its labels with this text to mark the current choice.
        tvRecordStatus.setText("持有中");


    }


    private void initData() {
        // Created once per view; every load replaces its rows through setDataList rather than
        // building a new adapter.
        investRecordAdapter = new InvestMonthUpRecordAdapter(getActivity());
        lvInvestment.setAdapter(investRecordAdapter);
        //loading
        startLoadData();

    }

    // 停止后台加载
    private void stopLoadData() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    /**
     * Cancels the previous fetch, then runs the request in the worker's run and applies the result
     * in onPostRun.
     */
    private void startLoadData() {
        stopLoadData();
        worker = new Worker() {
            InvestedMonthupModelList model;

            @Override
            protected void run() {
                try {
                    // The status goes out as a string, so investStatus 2 is sent as "2".
                    model = OnlineDataHelper.getInvestedMonthupModelList(investStatus + "");

                } catch (HttpRequestException e) {
                    // On an HTTP failure a fresh model carries the exception's message and error
                    // code, so onPostRun has a model to inspect and treats it as unavailable.
                    model = new InvestedMonthupModelList();

                    model.setMessage(e.getMessage());
                    model.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // Unavailable results and empty lists both show the empty view; in those branches
                // setDataList is not called, so the adapter keeps whatever rows it already held.
                if (model.isAvailable()) {
                    List<InvestedMonthupModelList.MonthupItemModel> investedItemModelList = new ArrayList<>();
                    if (model.dataList == null || model.dataList.isEmpty()) {
                        showOrHindNoDataView(true);
                    } else {
                        investedItemModelList.addAll(model.dataList);
                        // The status goes with the rows so every row is laid out for the status
                        // read when the result arrives.
                        investRecordAdapter.setDataList(investedItemModelList, investStatus);
                        investRecordAdapter.notifyDataSetChanged();
                        // Scrolls back to the first row after every successful reload.
                        lvInvestment.setSelection(0);
                        showOrHindNoDataView(false);
                    }
                } else {
                    showOrHindNoDataView(true);
                }
                // Runs in every branch, so the loading view is hidden whether or not reLoadData
                // had shown it.
                showOrHindLoadingView(false);
            }
        };
        WorkerManager.submit(worker);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden view takes no layout space.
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

    /**
     * Used by the drop-down selection and the empty-view tap; it shows the loading view, which the
     * fetch's onPostRun hides again.
     */
    public void reLoadData() {
        showOrHindLoadingView(true);
        startLoadData();

    }

    /**
     * Current upward shift of the drop-down list in dp, applied as negative top padding; showList
     * counts it down to 0 and hideList resets it to 52, so each opening starts fully shifted.
     */
    int listOffsetDp = 52;
    /** Counts the openings; a slide stops once a later opening has begun. */
    volatile int openings = 0;

    private void showList() {
        // Applied at once, before flDown becomes visible, so the list first appears pushed up by
        // listOffsetDp, which is 52 after hideList.
        lvDownInfo.setPadding(0, -UiUtils.dip2px(getActivity(), listOffsetDp), 0, 0);
        flDown.setVisibility(View.VISIBLE);
        // 逐步减小顶部负内边距，实现下拉展开效果
        final int opening = ++openings;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each step moves the list by 1dp and waits 3ms, so the 52 steps take roughly
                // 156ms plus scheduling time. The padding change is posted to the list, on the UI
                // thread, because views may only be touched there; the list, unlike the activity,
                // is still there once the screen is left.
                while (listOffsetDp > 0 && opening == openings) {
                    lvDownInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            lvDownInfo.setPadding(0, -UiUtils.dip2px(lvDownInfo.getContext(), listOffsetDp), 0, 0);
                        }
                    });
                    SystemClock.sleep(3);
                    listOffsetDp--;
                }
            }
        }).start();

        // Set immediately, not when the slide ends, so a header tap during the slide closes the
        // drop-down.
        isShow = true;

    }

    private void hideList() {
        // Turns the arrow from 180 back to 0 degrees; the drop-down itself disappears at once,
        // with no reverse slide.
        RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setFillAfter(true);
        ivUpDown.startAnimation(rotateAnimation);
        flDown.setVisibility(View.GONE);
        // Resetting here makes the next showList start from the full 52dp shift.
        listOffsetDp = 52;
        isShow = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_record_status:
                if (!isShow) {
                    // Rotates the arrow by -180 degrees in 150ms; setFillAfter keeps it at the
                    // final angle once the animation ends.
                    RotateAnimation animation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(150);
                    animation.setFillAfter(true);
                    ivUpDown.startAnimation(animation);

                    // The labels and the adapter below are rebuilt on every opening, so the mark
                    // on the current status follows the header text.
                    downInfoLists = new ArrayList<>();
                    downInfoLists.add("持有中");
                    downInfoLists.add("赎回中");
                    downInfoLists.add("已赎回");
                    lvDownInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            RotateAnimation animation1 = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation1.setDuration(150);
                            animation1.setFillAfter(true);
                            ivUpDown.startAnimation(animation1);
                            // Closes the drop-down before the status changes and the reload
                            // starts.
                            hideList();
                            // Position 0, 1 or 2 sets investStatus to the same number and the
                            // header to the matching label; any other position changes neither,
                            // but the list still reloads.
                            switch (position) {
                                case 0:
                                    tvRecordStatus.setText("持有中");
                                    investStatus = 0;
                                    break;
                                case 1:
                                    tvRecordStatus.setText("赎回中");
                                    investStatus = 1;
                                    break;
                                case 2:
                                    tvRecordStatus.setText("已赎回");
                                    investStatus = 2;
                                    break;
                            }
                            // Fetches again with the new status, showing the loading view until
                            // the result arrives.
                            reLoadData();
                        }
                    });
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
                            // Inflates a fresh row on every call and ignores convertView, so the
                            // colour and the mark set below never carry over to another row.
                            View view = View.inflate(getActivity(), R.layout.layout_my_invest_item, null);

                            TextView tv = (TextView) view.findViewById(R.id.tv);
                            ImageView iv = (ImageView) view.findViewById(R.id.iv);
                            tv.setText(downInfoLists.get(position));
                            // Marks the row whose label equals the header text, which is the
                            // status currently shown.
                            if (downInfoLists.get(position).equals(tvRecordStatus.getText())) {
                                tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                                iv.setVisibility(View.VISIBLE);
                            }
                            return view;
                        }
                    });
                    // Starts the slide only after the click listener and adapter are in place.
                    showList();
                } else {
                    hideList();
                }
                break;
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
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one just after onCreateView's load;
        // startLoadData cancels that earlier worker before submitting a new one.
        startLoadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the fragment's fetch; the adapter keeps its own worker for redemption
        // requests.
        stopLoadData();
    }

    // 投资列表
    public class InvestMonthUpRecordAdapter extends BaseAdapter {

        /**
         * Cast to Activity when building UiSheetView, so it must be an Activity; the fragment
         * passes getActivity().
         */
        private Context mContext;
        private List<InvestedMonthupModelList.MonthupItemModel> projectModelList;
        /**
         * A single field reused for each styled text in turn; every setText call takes the value
         * built just before it.
         */
        SpannableString spannableString;
        /**
         * Holds the last redemption dialog shown, so a successful request can dismiss it.
         */
        private Dialog dialog;
        private UiSheetView uiSheetView;
        /**
         * Layout mode for the rows, set together with them in setDataList and read by getView.
         */
        private int status;
        /**
         * Separate from the fragment's worker; it holds the one pending redemption status request.
         */
        private Worker worker;
        private User user;

        public InvestMonthUpRecordAdapter(Context context) {
            this.user = LoginHelper.getInstance()
                    .getCurrentUser();
            projectModelList = new ArrayList<>();
            mContext = context;
        }

        /**
         * Copies the given items into the adapter's own list; a null or empty list leaves the
         * adapter empty. The caller still has to call notifyDataSetChanged.
         */
        public void setDataList(List<InvestedMonthupModelList.MonthupItemModel> list, int status) {
            projectModelList.clear();
            if (!(list == null || list.isEmpty())) {
                projectModelList.addAll(list);
            }
            this.status = status;
        }

        @Override
        public int getCount() {
            return projectModelList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end rather than throwing.
            return !(projectModelList.isEmpty() || position >= projectModelList.size()) ? projectModelList.get
                    (position) :
                    null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = null;
            // For an empty list or a position past the end no row is built, and view stays null.
            if (!(projectModelList == null || projectModelList.isEmpty() || position >= projectModelList.size()
            )) {
                final InvestedMonthupModelList.MonthupItemModel project = projectModelList.get(position);
                ViewHolder holder;
                // A new row stores its ViewHolder as the view tag; a recycled row reads the holder
                // back instead of looking up the views again.
                if (convertView == null) {
                    holder = new ViewHolder();
                    view = View.inflate(mContext, R.layout.item_invest_monthup_record, null);
                    holder.myInvestedProject = (LinearLayout) view.findViewById(R.id.my_invested_project);
                    holder.tvMonthupMin = (TextView) view.findViewById(R.id.tv_monthup_min);
                    holder.tvMonthupMax = (TextView) view.findViewById(R.id.tv_monthup_max);
                    holder.tvNianhua = (TextView) view.findViewById(R.id.tv_nianhua);
                    holder.tvInvestNum = (TextView) view.findViewById(R.id.tv_invest_num);
                    holder.tvInvestTime = (TextView) view.findViewById(R.id.tv_invest_time);
                    holder.tvInvestShouyi = (TextView) view.findViewById(R.id.tv_invest_shouyi);
                    holder.llHuankuanTime = (LinearLayout) view.findViewById(R.id.ll_huankuan_time);
                    holder.tvHuankuanTitle = (TextView) view.findViewById(R.id.tv_huankuan_title);
                    holder.tvLastHuankuanTime = (TextView) view.findViewById(R.id.tv_last_huankuan_time);
                    holder.tvInvestedTime = (TextView) view.findViewById(R.id.tv_invested_time);
                    holder.tvShuhui = (TextView) view.findViewById(R.id.tv_shuhui);
                    holder.tvHuankuanTime = (TextView) view.findViewById(R.id.tv_huankuan_time);
                    holder.llShuhuiTime = (LinearLayout) view.findViewById(R.id.ll_shuhui_time);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    view = convertView;
                }


                if (project != null) {

                    System.out.println("----------------" + project.toString());
                    // With a voucher the amount is split into the paid part and the voucher and
                    // joined with "+", so amount 1000 with voucher 50 shows the parts for 950 and
                    // 50.
                    if (project.voucher > 0) {

                        String num1 = StringUtils.getAfterPoinrTwo((float) (project.amount - project.voucher));
                        String num2 = StringUtils.getAfterPoinrTwo((float) project.voucher);
                        spannableString = new SpannableString(num1 + "+" + num2 + "元");
                        StringUtils.highlightHotTitle(spannableString, num1, 1.0f);
                        StringUtils.getColorText(spannableString, new String[]{num1, num2}, R.color.colorPrimary);
                        holder.tvInvestNum.setText(spannableString);
                    } else {

                        String num1 = StringUtils.getAfterPoinrTwo((float) project.amount);
                        spannableString = new SpannableString(num1 + "元");
                        StringUtils.highlightHotTitle(spannableString, num1, 1.0f);
                        StringUtils.getColorText(spannableString, new String[]{num1}, R.color.colorPrimary);
                        holder.tvInvestNum.setText(spannableString);
                    }

                    // Row dates are shown as year-month-day; the long fields are taken as epoch
                    // milliseconds through new Date(long).
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");


                    // 当前年化收益
                    if ((int) project.mpr == project.mpr) {
                        int intMpr = (int) project.mpr;
                        spannableString = new SpannableString("当前年化收益：" + intMpr + "%");
                        String monthup = String.valueOf(intMpr + "%");
                        StringUtils.highlightHotTitle(spannableString, monthup, 1.0f);
                        StringUtils.getColorText(spannableString, new String[]{monthup}, R.color
                                .color_finance_blue);
                    } else {
                        double monthup = project.mpr;
                        spannableString = new SpannableString("当前年化收益：" + monthup + "%");
                        String notesnum = String.valueOf(monthup + "%");
                        StringUtils.highlightHotTitle(spannableString, notesnum, 1.0f);
                        StringUtils.getColorText(spannableString, new String[]{notesnum}, R.color
                                .color_finance_blue);
                    }
                    holder.tvNianhua.setText(spannableString);

                    String shenkuantime = simpleDateFormat.format(new Date(project.investTime));
                    holder.tvInvestTime.setText(shenkuantime);

                    String shouyi = StringUtils.getAfterPoinrTwo((float) project.interest);
                    spannableString = new SpannableString(shouyi + "元");
                    StringUtils.highlightHotTitle(spannableString, shouyi, 1.0f);
                    StringUtils.getColorText(spannableString, new String[]{shouyi}, R.color.colorPrimary);
                    holder.tvInvestShouyi.setText(spannableString);

                    // The period count is shown with the month suffix, so 6 reads "6月".
                    String investedTime = "" + project.periods;
                    spannableString = new SpannableString(investedTime + "月");
                    StringUtils.highlightHotTitle(spannableString, investedTime, 1.0f);
                    StringUtils.getColorText(spannableString, new String[]{investedTime}, R.color.colorPrimary);
                    holder.tvInvestedTime.setText(spannableString);


                    holder.tvMonthupMin.setText(project.beginMpr + "");

                    // Upper bound shown as twelve months of increments on top of the first month's
                    // rate, i.e. beginMpr + 11 × addMpr. With beginMpr 6 and addMpr 0.5 this gives
                    // 0.5 × 12 + 5.5 = 11.5, shown as "11.5%". The arithmetic runs before the
                    // "%" is appended.
                    holder.tvMonthupMax.setText(project.addMpr * 12 + (project.beginMpr - project.addMpr) + "%");

                    // Status 0 shows the next repayment date and the redemption button. Statuses 1
                    // and 2 show the apply date and the repayment date and hide the button with
                    // INVISIBLE, which keeps its space in the row.
                    switch (status) {
                        case 0://持有中
                            holder.tvShuhui.setVisibility(View.VISIBLE);
                            holder.llShuhuiTime.setVisibility(View.GONE);
                            holder.tvHuankuanTitle.setText("下一还款日：");
                            holder.tvLastHuankuanTime.setText(simpleDateFormat.format(new Date(project.repaymentNextDay)));
                            // nstatus 0 offers to apply for redemption, and nstatus 1 offers to
                            // cancel it.
                            if (project.nstatus == 0) {
                                holder.tvShuhui.setText("申请赎回");
                                holder.tvShuhui.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        View view = View.inflate(mContext, R.layout.layout_shuhui_dialog, null);
                                        TextView tvShuhuiMoney = (TextView) view.findViewById(R.id.tv_shuhui_money);
                                        TextView tvShuhuiDate = (TextView) view.findViewById(R.id.tv_shuhui_date);
                                        final EditText etShuhuiPaypasssword = (EditText) view.findViewById(R.id.et_shuhui_paypassword);
                                        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                                        TextView tvShuuhuiOk = (TextView) view.findViewById(R.id.tv_ok);
                                        // The dialog uses its own format with year, month and day
                                        // characters; format(Object) takes the long
                                        // repaymentNextDay as milliseconds.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");

                                        tvShuhuiDate.setText(simpleDateFormat.format(project.repaymentNextDay));


                                        // Kept in the adapter's field so doSetNstatus's success
                                        // path can dismiss it.
                                        dialog = new Dialog(mContext, R.style.MyDiyDialogStyle);
                                        dialog.setContentView(view);

                                        tvShuhuiMoney.setText(StringUtils.getAfterPoinrTwo((float) project.amount) + "元");
                                        tvCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        tvShuuhuiOk.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A password that is blank after trimming is refused
                                                // with a toast; otherwise the untrimmed text is
                                                // sent.
                                                if (!etShuhuiPaypasssword.getText().toString().trim().isEmpty()) {
                                                    doSetNstatus(1, etShuhuiPaypasssword.getText().toString(), project.investId);
                                                } else {
                                                    Toast.makeText(mContext, "请输入支付密码", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        dialog.show();

                                    }
                                });
                            }
                            if (project.nstatus == 1) {
                                holder.tvShuhui.setText("取消赎回");
                                holder.tvShuhui.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        uiSheetView = new UiSheetView((Activity) mContext, 0);
                                        uiSheetView.setMessage("确定取消赎回？");
                                        uiSheetView.setPositiveButton("确定", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancelling sends nstatus 0 with an empty password.
                                                doSetNstatus(0, "", project.investId);

                                            }
                                        });
                                        uiSheetView.setNegativeButton("返回", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                uiSheetView.dismiss();
                                            }
                                        });
                                        uiSheetView.show();
                                    }
                                });
                            }
                            break;

                        case 1://赎回中
                            holder.tvShuhui.setVisibility(View.INVISIBLE);
                            holder.llShuhuiTime.setVisibility(View.VISIBLE);
                            holder.tvHuankuanTitle.setText("申请赎回日：");
                            holder.tvLastHuankuanTime.setText(simpleDateFormat.format(new Date(project.applyReemDate)));
                            holder.tvHuankuanTime.setText(simpleDateFormat.format(new Date(project.repaymentNextDay)));
                            break;
                        case 2://已赎回
                            holder.tvShuhui.setVisibility(View.INVISIBLE);
                            holder.llShuhuiTime.setVisibility(View.VISIBLE);
                            holder.tvHuankuanTitle.setText("申请赎回日：");
                            holder.tvLastHuankuanTime.setText(simpleDateFormat.format(new Date(project.applyReemDate)));
                            holder.tvHuankuanTime.setText(simpleDateFormat.format(new Date(project.repaymentNextDay)));
                            break;
                    }
                }


                // Re-attached on every bind; it opens the detail screen only when the network is
                // available, and the intent carries no extras.
                holder.myInvestedProject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkHelper.isNetworkAvailable(mContext)) {
                            Intent intent = new Intent(mContext, MonthupDetailActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            showTip("网络请求错误");
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Dismisses any earlier sheet before replacing the field, so only the newest sheet is
         * kept; the sheet shows one button that only closes it.
         */
        private void showTip(String message) {
            if (uiSheetView != null) {
                uiSheetView.dismiss();
            }
            uiSheetView = new UiSheetView((Activity) mContext, 1);
            uiSheetView.setMessage(message);
            uiSheetView.setNegativeButton("确定", null);
            uiSheetView.show();
        }

        /**
         * Cancels only the adapter's own redemption worker, not the fragment's fetch.
         */
        private void stopLoadData() {
            if (worker != null) {
                worker.cancel();
                worker = null;
            }
        }

        // 申请或取消赎回
        private void doSetNstatus(final int nstatus, final String payPassword, final int investId) {
            // Any earlier redemption request is cancelled before the new one is submitted.
            stopLoadData();
            worker = new Worker() {
                // Created up front so the catch block has an object to write the error code and
                // message into.
                BaseModel mObject = new BaseModel();

                @Override
                protected void run() {
                    try {
                        mObject = OnlineDataHelper.doSetMonthUpInvestStatus(nstatus,
                                payPassword, investId);
                    } catch (HttpRequestException e) {
                        mObject.setErrorCode(e.getErrorCode());
                        mObject.setMessage(e.getMessage());
                    }

                }

                @Override
                protected void onPostRun() {
                    super.onPostRun();
                    // On success the dialog is closed, the server's message is shown and the
                    // fragment reloads the list. On failure only a toast appears and the dialog
                    // stays open for another try.
                    if (mObject.isAvailable()) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        showTip(mObject.getMessage());
                        startLoadData();

                    } else {
                        Toast.makeText(mContext, mObject.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            };
            WorkerManager.submit(worker);
        }


    }


    // 投资记录列表
    public static class ViewHolder {
        /**
         * Root of each row; its click handler opens the detail screen.
         */
        LinearLayout myInvestedProject;
        TextView tvInvestNum;

        TextView tvInvestTime;

        TextView tvInvestShouyi;
        TextView tvInvestedTime;
        LinearLayout llHuankuanTime;
        TextView tvHuankuanTitle;
        TextView tvLastHuankuanTime;
        TextView tvShuhui;
        TextView tvHuankuanTime;
        LinearLayout llShuhuiTime;


        TextView tvMonthupMin;
        TextView tvMonthupMax;
        TextView tvNianhua;


    }


}
