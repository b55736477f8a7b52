/*
 * Shows a two-tab screen of the user's messages (type 0) and notices (type 1), each a paged
 * pull-down list filled by background workers. initData builds both pages and starts the first
 * load for each through startLoadData and startLoadGGData. It also wires a ViewPager to a tab
 * strip; pulling a list bumps a static page counter and loads the next page, which the adapter
 * appends. Tab changes, load results and read requests all update shared state: messageType, the
 * unread counts, the "new" badges and whether the "mark all read" toolbar text is clickable. Each
 * kind of worker lives in one field and is cancelled before it is replaced and in onDestroy, which
 * also resets both page counters to 1.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.BaseModel;
import cn.dravinia.maoapplication.model.MessageModel;
import cn.dravinia.maoapplication.model.MessageModelList;
import cn.dravinia.maoapplication.model.MessageTotal;
import cn.dravinia.maoapplication.views.OnlinePullListView;
import cn.dravinia.maoapplication.views.PullListLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Page size for both lists; the request offset for page n is (n - 1) * LIMIT_NUM, so page 3
     * asks for 20 rows starting at offset 40.
     */
    private static final int LIMIT_NUM = 20;

    private LinearLayout llMyMsg;
    private ImageView ivMsg;
    private TextView tvMsg;
    private ImageView ivNewMsg;
    private LinearLayout llMyGonggao;
    private ImageView ivGonggao;
    private TextView tvGonggao;
    private ImageView ivNewGonggao;
    private TextView rightTextView;

    private LinearLayout llNoMsg;
    private LinearLayout llNoGonggao;
    private MessageAdapter gonggaoAdapter;
    private MessageAdapter msgAdapter;
    private PullListLayout gonggaoPullListLayout;
    private View gonggaoEmptyView;
    private PullListLayout msgPullListLayout;
    private View msgEmptyView;

    private View msgLoading;
    private OnlinePullListView msgOnlinePullListView;

    private View gonggaoLoading;
    private OnlinePullListView gonggaoOnlinePullListView;

    /**
     * 1-based page numbers, raised by the pull listeners before each load. They are static, so
     * they outlive this instance until onDestroy sets them back to 1.
     */
    private static int msgPagerSize = 1;
    private static int ggPagerSize = 1;

    /**
     * Index 0 holds the message page and index 1 the notice page; the index is both the ViewPager
     * position and the messageType value sent to the server.
     */
    private List<View> typePagers = new ArrayList<>();

    /**
     * Only the latest message load is kept here: startLoadData cancels the previous worker, and
     * stopLoadData cancels it and sets the field to null.
     */
    private Worker msgWorker;

    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    /**
     * Written only in onPageSelected; setAllMessageRead reads it to choose which list to mark, and
     * list rows pass it to setMessageRead.
     */
    private int messageType = 0;//0 消息   1 公告
    /**
     * Unread counts from the last successful load of each list, set to 0 by a successful read
     * request; onPageSelected uses them to enable or grey out the toolbar text.
     */
    private int noReadMsg = 0;
    private int noReadGg = 0;

    private Worker ggWorker;
    private Worker readWorker;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_message, null);
        setTitle("我的消息");

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate because it looks views up by id.
        init();
    }

    private void init() {

        llMyMsg = (LinearLayout) findViewById(R.id.ll_my_msg);
        ivMsg = (ImageView) findViewById(R.id.iv_msg);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        ivNewMsg = (ImageView) findViewById(R.id.iv_new_msg);

        llMyGonggao = (LinearLayout) findViewById(R.id.ll_my_gonggao);
        ivGonggao = (ImageView) findViewById(R.id.iv_gonggao);
        tvGonggao = (TextView) findViewById(R.id.tv_gonggao);
        ivNewGonggao = (ImageView) findViewById(R.id.iv_new_gonggao);

        // The toolbar text slot becomes the "mark all read" button for the current tab.
        rightTextView = getToolbarTextView(2);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText("全部标为已读");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // initData needs viewPager and viewPagerTab already found, since it sets the pager's
        // adapter and binds the tab strip to it.
        initData();

        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllMessageRead();
            }
        });

        // Both tab headers route to onClick, which switches the pager page.
        llMyMsg.setOnClickListener(this);
        llMyGonggao.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    public void initData() {

        // The first message page is requested before its views are built; its onPostRun uses
        // msgEmptyView, llNoMsg and msgLoading, which are assigned further down in this method.
        startLoadData();
        View viewMsg = View.inflate(this, R.layout.layout_listview, null);
        View viewGonggao = View.inflate(this, R.layout.layout_listview, null);
        ViewGroup msgContainer = (ViewGroup) viewMsg.findViewById(R.id.container);
        ViewGroup gonggaoContainer = (ViewGroup) viewGonggao.findViewById(R.id.container);
        llNoMsg = (LinearLayout) viewMsg.findViewById(R.id.ll_no_msg);
        llNoGonggao = (LinearLayout) viewGonggao.findViewById(R.id.ll_no_msg);
        // Setting a listener makes these layouts clickable, so taps on the "no messages" area are
        // consumed and do nothing.
        llNoMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        llNoGonggao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Two separate adapters, each keeping its own appended rows for one tab.
        msgAdapter = new MessageAdapter();
        gonggaoAdapter = new MessageAdapter();

        msgLoading = viewMsg.findViewById(R.id.loading);
        msgEmptyView = viewMsg.findViewById(R.id.empty);
        // Clicks on the empty view go to onClick, where only the two tab header ids act.
        msgEmptyView.setOnClickListener(this);

        msgOnlinePullListView = (OnlinePullListView) View.inflate(this, R.layout.online_pull_listview, null);
        final ListView msgListView = msgOnlinePullListView.getListView();
        msgPullListLayout = msgOnlinePullListView.getPullListLayout();
        // A pull first raises the page counter and then loads. For example, going from 1 to 2
        // requests offset 20, and the adapter appends those rows to the first 20.
        msgOnlinePullListView.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                msgPagerSize++;
                startLoadData();
            }
        });
        msgListView.setAdapter(msgAdapter);
        // Inserted at index 0, ahead of the children already in the container, such as the loading
        // and empty views.
        msgContainer.addView(msgOnlinePullListView, 0);

        // The notice list is built the same way, with its own worker, page counter and views.
        startLoadGGData();

        gonggaoLoading = viewGonggao.findViewById(R.id.loading);
        gonggaoEmptyView = viewGonggao.findViewById(R.id.empty);
        gonggaoEmptyView.setOnClickListener(this);

        gonggaoOnlinePullListView = (OnlinePullListView) View.inflate(this, R.layout.online_pull_listview, null);
        ListView gonggaoListView = gonggaoOnlinePullListView.getListView();
        gonggaoPullListLayout = gonggaoOnlinePullListView.getPullListLayout();
        gonggaoOnlinePullListView.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                ggPagerSize++;
                startLoadGGData();
            }
        });
        gonggaoListView.setAdapter(gonggaoAdapter);
        gonggaoContainer.addView(gonggaoOnlinePullListView, 0);

        typePagers.add(viewMsg);
        typePagers.add(viewGonggao);

        // Serves the two fixed views: instantiateItem adds the stored view and returns it as the
        // page key, so isViewFromObject is a plain identity check. destroyItem detaches the view,
        // but typePagers keeps it for reuse.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return typePagers.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = typePagers.get(position);
                container.addView(view);
                return view;
            }
        });
        // The tab strip is bound only after the adapter is set, because it builds its tabs from
        // the pager's pages.
        viewPagerTab.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Restyles the two headers and enables the toolbar text only when the selected tab
                // has unread items. For example, moving to notices while noReadGg is 3 makes it
                // dark and clickable; with 0 it is greyed and not clickable.
                messageType = position;
                if (position == 0) {
                    ivMsg.setImageResource(R.mipmap.msg_true);
                    tvMsg.setTextColor(getResources().getColor(R.color.colorPrimary));

                    ivGonggao.setImageResource(R.mipmap.gonggao_false);
                    tvGonggao.setTextColor(getResources().getColor(R.color.text_false));

                    if (noReadMsg == 0) {
                        rightTextView.setTextColor(getResources().getColor(R.color.color_black_50));
                        rightTextView.setClickable(false);
                    } else {
                        rightTextView.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        rightTextView.setClickable(true);
                    }

                } else if (position == 1) {
                    ivMsg.setImageResource(R.mipmap.msg_false);
                    tvMsg.setTextColor(getResources().getColor(R.color.text_false));

                    ivGonggao.setImageResource(R.mipmap.gonggao_true);
                    tvGonggao.setTextColor(getResources().getColor(R.color.colorPrimary));
                    if (noReadGg == 0) {
                        rightTextView.setTextColor(getResources().getColor(R.color.color_black_50));
                        rightTextView.setClickable(false);
                    } else {
                        rightTextView.setTextColor(getResources().getColor(R.color.color_text_dark2));
                        rightTextView.setClickable(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Cancels the message load and clears the field, so a second call does nothing.
     */
    private void stopLoadData() {
        if (msgWorker != null) {
            msgWorker.cancel();
            msgWorker = null;
        }
    }

    private void stopLoadGGData() {
        if (ggWorker != null) {
            ggWorker.cancel();
            ggWorker = null;
        }
    }

    private void stopReadWork() {
        if (readWorker != null) {
            readWorker.cancel();
            readWorker = null;
        }
    }

    /**
     * The network call runs in run(), and the views are updated in onPostRun. An
     * HttpRequestException becomes an empty list carrying the error code, so onPostRun takes the
     * failure branch instead of seeing an exception.
     */
    private void startLoadData() {
        stopLoadData();
        msgWorker = new Worker() {
            MessageModelList modelList = null;

            @Override
            protected void run() {
                try {
                    // Type 0 selects messages; the offset comes from the page counter, so page 1
                    // asks for rows 0 to 19.
                    modelList = OnlineDataHelper.getMyMessage(0,
                            (msgPagerSize - 1) * LIMIT_NUM, LIMIT_NUM);
                } catch (HttpRequestException e) {
                    modelList = new MessageModelList();
                    modelList.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // On success the unread count updates the badge in any case, but changes the
                // toolbar text only while the message tab is shown.
                if (modelList.isAvailable()) {
                    noReadMsg = modelList.noRead;
                    if (modelList.noRead == 0) {
                        if (viewPager.getCurrentItem() == 0) {
                            rightTextView.setTextColor(getResources().getColor(R.color.color_black_50));
                            rightTextView.setClickable(false);
                        }
                        ivNewMsg.setVisibility(View.GONE);
                    } else {
                        if (viewPager.getCurrentItem() == 0) {
                            rightTextView.setTextColor(getResources().getColor(R.color.color_text_dark2));
                            rightTextView.setClickable(true);
                        }
                        ivNewMsg.setVisibility(View.VISIBLE);
                    }

                    llNoMsg.setVisibility(View.GONE);

                    if (msgAdapter == null) {
                        msgAdapter = new MessageAdapter();
                    }
                    msgAdapter.setDataList(modelList.messageModelList);
                    msgAdapter.notifyDataSetChanged();

                    // The adapter only appends, so its count is every row loaded so far; once that
                    // reaches the server total the footer is set to FOOT_REFRESH_NOTHING, otherwise
                    // to FOOT_REFRESH_NORMAL so another page can be pulled.
                    if (modelList.total <= msgAdapter.getCount()) {
                        // Example: with a total of 45, loads leave 20, 40 and then 45 rows in the
                        // adapter, so only the third load sets the footer to FOOT_REFRESH_NOTHING.
                        if (msgPullListLayout != null) {
                            msgPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NOTHING);
                        }
                    } else {
                        if (msgPullListLayout != null) {
                            msgPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NORMAL);
                        }
                    }
                    msgEmptyView.setVisibility(View.GONE);
                } else {
                    // On failure the empty view and the "no messages" layout are shown, while rows
                    // already in the adapter stay; the loading view is hidden in both cases.
                    msgEmptyView.setVisibility(View.VISIBLE);
                    llNoMsg.setVisibility(View.VISIBLE);
                }
                msgLoading.setVisibility(View.GONE);
            }
        };


        WorkerManager.submit(msgWorker);
    }

    /**
     * Same as startLoadData but for type 1 with ggPagerSize. When a successful load reports unread
     * notices, it can also change the selected tab.
     */
    private void startLoadGGData() {
        stopLoadGGData();
        ggWorker = new Worker() {
            MessageModelList modelList = null;

            @Override
            protected void run() {
                try {
                    // Type 1 selects notices, paged by ggPagerSize with the same offset rule as
                    // the message list.
                    modelList = OnlineDataHelper.getMyMessage(1,
                            (ggPagerSize - 1) * LIMIT_NUM, LIMIT_NUM);
                } catch (HttpRequestException e) {
                    modelList = new MessageModelList();
                    modelList.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (modelList.isAvailable()) {
                    noReadGg = modelList.noRead;
                    if (modelList.noRead == 0) {
                        if (viewPager.getCurrentItem() == 1) {
                            rightTextView.setTextColor(getResources().getColor(R.color.color_black_50));
                            rightTextView.setClickable(false);
                        }
                        ivNewGonggao.setVisibility(View.GONE);
                    } else {
                        // When unread notices exist and their count equals
                        // MainActivity.getNoRead(), the pager jumps to the notice tab without
                        // animation; otherwise the first page goes back to the message tab.
                        if (MainActivity.getNoRead() != 0 && MainActivity.getNoRead() == modelList.noRead) {
                            viewPager.setCurrentItem(1, false);
                            rightTextView.setTextColor(getResources().getColor(R.color.color_text_dark2));
                            rightTextView.setClickable(true);
                        } else if (ggPagerSize == 1) {
                            viewPager.setCurrentItem(0, false);
                        }
                        ivNewGonggao.setVisibility(View.VISIBLE);
                    }
                    // Success hides the notice empty view and "no notices" layout, and failure
                    // shows them, matching the message path.
                    gonggaoEmptyView.setVisibility(View.GONE);

                    if (gonggaoAdapter == null) {
                        gonggaoAdapter = new MessageAdapter();
                    }
                    gonggaoAdapter.setDataList(modelList.messageModelList);
                    gonggaoAdapter.notifyDataSetChanged();
                    if (modelList.total <= gonggaoAdapter.getCount()) {
                        if (gonggaoPullListLayout != null) {
                            gonggaoPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NOTHING);
                        }
                    } else {
                        if (gonggaoPullListLayout != null) {
                            gonggaoPullListLayout.setFootRefreshState(PullListLayout.FOOT_REFRESH_NORMAL);
                        }
                    }
                    llNoGonggao.setVisibility(View.GONE);
                } else {
                    llNoGonggao.setVisibility(View.VISIBLE);
                    gonggaoEmptyView.setVisibility(View.VISIBLE);
                }
                gonggaoLoading.setVisibility(View.GONE);
            }
        };


        WorkerManager.submit(ggWorker);
    }

    /**
     * 调用接口，设置我的消息为已读
     */
    private void setMessageRead(final int messageId, final int messageType) {
        // Read requests run on their own worker, so a message page load still in flight goes on.
        stopReadWork();
        // stopReadWork cancels any earlier read worker, so after a quick second tap only the
        // newest request's result reaches the views. The messageType parameter shadows the field,
        // so onPostRun acts on the type captured when the row was tapped, even if the tab has
        // changed since.
        readWorker = new Worker() {
            MessageTotal object = null;

            @Override
            protected void run() {
                try {
                    object = OnlineDataHelper.getModifyMessage(messageId, messageType);
                } catch (HttpRequestException e) {
                    object = new MessageTotal();
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // A zero total from the server means nothing is left unread for this type; the
                // button is greyed out and the badge for that tab is hidden. A failed request
                // leaves the badge up.
                if (object.isAvailable() && object.total == 0) {
                    // These toolbar changes apply whichever tab is currently shown.
                    rightTextView.setTextColor(getResources().getColor(R.color.color_black_50));
                    rightTextView.setClickable(false);
                    if (messageType == 0) {
                        noReadMsg = 0;
                        ivNewMsg.setVisibility(View.GONE);
                    } else {
                        noReadGg = 0;
                        ivNewGonggao.setVisibility(View.GONE);
                    }

                } else {
                    if (messageType == 0) {
                        ivNewMsg.setVisibility(View.VISIBLE);
                    } else {
                        ivNewGonggao.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        WorkerManager.submit(readWorker);
    }

    /**
     * 调用接口，设置全部消息为已读
     */
    private void setAllMessageRead() {
        // This replaces any pending read request; the reload on success replaces a page load.
        stopReadWork();
        // The field messageType is read when run executes and again in onPostRun, so both use the
        // tab that is current at those moments, not when the button was pressed.
        readWorker = new Worker() {
            BaseModel object = null;

            @Override
            protected void run() {
                try {
                    object = OnlineDataHelper.getModifyAllMessage(messageType);
                } catch (HttpRequestException e) {
                    // A MessageTotal is stored in a BaseModel variable here; success is judged by
                    // an error code of 0 rather than by isAvailable.
                    object = new MessageTotal();
                    object.setErrorCode(e.getErrorCode());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // The list is only reloaded on success, from its first page. The adapter is
                // cleared right after the reload is started; the clear happens before the
                // worker's result comes back, so the fresh rows are not added to the old ones.
                if (object.getErrorCode() == 0) {
                    if (messageType == 0) {
                        // Resetting the counter to 1 makes the reload request offset 0.
                        msgPagerSize = 1;
                        startLoadData();
                        msgAdapter.clearData();
                        msgAdapter.notifyDataSetChanged();
                    } else {
                        ggPagerSize = 1;
                        startLoadGGData();
                        gonggaoAdapter.clearData();
                        gonggaoAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        WorkerManager.submit(readWorker);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The workers are cancelled so no onPostRun touches the views of a destroyed screen.
        stopLoadData();
        stopLoadGGData();
        stopReadWork();
        // The counters are static, so resetting them here makes the next opening of the screen
        // start from the first page.
        msgPagerSize = 1;
        ggPagerSize = 1;
    }

    @Override
    public void onClick(View v) {
        // Changing the page fires onPageSelected, which restyles the headers and the toolbar text;
        // other ids fall through to default.
        switch (v.getId()) {
            case R.id.ll_my_msg:
                viewPager.setCurrentItem(0);
                break;
            case R.id.ll_my_gonggao:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }

    }

    /**
     * Caches a row's child views in the row view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private static class MessageHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvMsgInfo;
        TextView tvMsgTime;
        LinearLayout llShowHide;
        LinearLayout llMsgInfo;
    }

    /**
     * An inner class, so rows can reach setMessageRead, the messageType field and the activity's
     * resources.
     */
    class MessageAdapter extends BaseAdapter {
        private List<MessageModel> messageModelList = new ArrayList<>();

        public MessageAdapter() {
        }

        /**
         * Appends rather than replaces, so each pulled page adds to the rows before it. A null or
         * empty list leaves the rows as they are, and only clearData empties them.
         */
        public void setDataList(List<MessageModel> list) {
            if (list != null && !list.isEmpty()) {
                messageModelList.addAll(list);
            }
        }

        public void clearData() {
            if (messageModelList != null) {
                messageModelList.clear();
            }
        }

        @Override
        public int getCount() {
            return messageModelList.size();
        }

        /**
         * Rows are read straight from messageModelList in getView; getItem and getItemId give no
         * per-row data.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, so every field below is reset on each call; otherwise
            // a recycled row would keep the previous row's colour, text and expansion.
            final MessageHolder holder;
            if (convertView == null) {
                holder = new MessageHolder();
                convertView = View.inflate(MessageActivity.this, R.layout.item_message, null);
                holder.llShowHide = (LinearLayout) convertView.findViewById(R.id.ll_show_hide);
                holder.llMsgInfo = (LinearLayout) convertView.findViewById(R.id.ll_msg_info);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvMsgTitle);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvMsgTime);
                holder.tvMsgInfo = (TextView) convertView.findViewById(R.id.tv_msg_info);
                holder.tvMsgTime = (TextView) convertView.findViewById(R.id.tv_msg_info_time);
                convertView.setTag(holder);
            } else {
                holder = (MessageHolder) convertView.getTag();
            }

            final MessageModel messageModel = messageModelList.get(position);
            // isRead 0 marks an unread row, shown in the msg_false colour with fake bold; any
            // other value is shown as read.
            if (messageModel.isRead == 0) {
                holder.tvTitle.setTextColor(getResources().getColor(R.color.msg_false));
                holder.tvTitle.getPaint().setFakeBoldText(true);
            } else {
                holder.tvTitle.setTextColor(getResources().getColor(R.color.msg_true));
                holder.tvTitle.getPaint().setFakeBoldText(false);
            }
            holder.tvTitle.setText(messageModel.subject);
            // sendTime is taken as milliseconds since the epoch. The collapsed row shows the date
            // only, and the expanded part shows date and time in the default time zone.
            holder.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(messageModel.sendTime)));
            // The content is shown after a fixed indent string.
            holder.tvMsgInfo.setText("　　" + messageModel.content);
            holder.tvMsgTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(messageModel.sendTime)));
            // Expansion is stored on the model, so it survives recycling and scrolling.
            if (messageModel.isOpen) {
                holder.llMsgInfo.setVisibility(View.VISIBLE);
                holder.tvTime.setVisibility(View.GONE);
            } else {
                holder.llMsgInfo.setVisibility(View.GONE);
                holder.tvTime.setVisibility(View.VISIBLE);
            }

            final MessageHolder holderRef = holder;
            // The first tap on an unread row sends a read request for it. isRead is set to 1
            // before toggling, so later taps send nothing. Each tap flips the expanded part,
            // records isOpen and restyles the title as read.
            holder.llShowHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageModel.isRead == 0) {
                        setMessageRead(messageModel.messageId, messageType);
                    }
                    messageModel.setIsRead(1);
                    if (holderRef.llMsgInfo.getVisibility() == View.GONE) {
                        holderRef.llMsgInfo.setVisibility(View.VISIBLE);
                        holderRef.tvTime.setVisibility(View.GONE);
                        messageModel.isOpen = true;
                    } else {
                        holderRef.llMsgInfo.setVisibility(View.GONE);
                        holderRef.tvTime.setVisibility(View.VISIBLE);
                        messageModel.isOpen = false;
                    }
                    holderRef.tvTitle.setTextColor(getResources().getColor(R.color.msg_true));
                    holderRef.tvTitle.getPaint().setFakeBoldText(false);
                }
            });

            return convertView;
        }
    }
}
