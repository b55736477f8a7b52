/*
 * Loads the user's account records once per creation and lists them. onCreate wires FlowAdapter
 * and the empty view, then calls loadData. In loadData, a Worker fetches from OnlineDataHelper in
 * run(), and in onPostRun() it either hands the rows to the adapter or writes the error into the
 * empty view. onDestroy cancels that worker.
 */
package cn.dravinia.maoapplication.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravinia.maoapplication.R;
import cn.dravinia.maoapplication.activity.base.BaseActivity;
import cn.dravinia.maoapplication.common.task.Worker;
import cn.dravinia.maoapplication.common.task.WorkerManager;
import cn.dravinia.maoapplication.exception.HttpRequestException;
import cn.dravinia.maoapplication.logic.OnlineDataHelper;
import cn.dravinia.maoapplication.model.MountModelList;
import cn.dravinia.maoapplication.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 资金流水：当前用户的账户记录（名称、金额、时间），没有记录时显示空视图
 */
public class CapitalFlowActivity extends BaseActivity {
    private ListView lvCapitalFlow;
    //空视图，加载中也用它提示
    private TextView tvCapitalFlowEmpty;
    private FlowAdapter adapter;
    private Worker worker;

    @Override
    public View onViewCreat() {
        View view = View.inflate(this, R.layout.activity_capital_flow, null);
        setTitle("资金流水");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lvCapitalFlow = (ListView) findViewById(R.id.lv_capital_flow);
        tvCapitalFlowEmpty = (TextView) findViewById(R.id.tv_capital_flow_empty);
        adapter = new FlowAdapter();
        lvCapitalFlow.setAdapter(adapter);
        // The empty view shows whenever the adapter has zero rows, that is while loading, after an
        // empty result and after a failure, so only its text tells these cases apart.
        lvCapitalFlow.setEmptyView(tvCapitalFlowEmpty);
        loadData();
    }

    private void loadData() {
        worker = new Worker() {
            // Carries the result from run() to onPostRun(); both branches of run() assign it.
            MountModelList list = null;

            @Override
            protected void run() {
                try {
                    list = OnlineDataHelper.getInvestedHistroy();
                } catch (HttpRequestException e) {
                    // An HTTP failure becomes an empty list carrying the error code and message,
                    // so onPostRun() reads it like any server reply.
                    list = new MountModelList();
                    list.setErrorCode(e.getErrorCode());
                    list.setMessage(e.getMessage());
                }
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (list.isAvailable()) {
                    // Set before the rows arrive, so an empty result reads "暂无资金流水" rather than
                    // the loading prompt.
                    tvCapitalFlowEmpty.setText("暂无资金流水");
                    // Swaps the adapter's list reference outright; notifyDataSetChanged then
                    // redraws the rows.
                    adapter.dataList = list.dataList;
                    adapter.notifyDataSetChanged();
                } else {
                    // Uses the server or exception message when there is one, otherwise "加载失败".
                    tvCapitalFlowEmpty.setText(list.getMessage() == null ? "加载失败" : list.getMessage());
                }
            }
        };
        WorkerManager.submit(worker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            worker.cancel();
        }
    }

    private class FlowAdapter extends BaseAdapter {
        List<MountModelList.MountModel> dataList = new ArrayList<MountModelList.MountModel>();
        /**
         * One formatter per adapter, used only from getView; createTime goes through Date(long),
         * which reads it as epoch milliseconds.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView has no recycled row to hand back.
            if (convertView == null) {
                convertView = View.inflate(CapitalFlowActivity.this, R.layout.item_capital_flow, null);
            }
            MountModelList.MountModel model = dataList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_flow_name)).setText(model.logName);
            ((TextView) convertView.findViewById(R.id.tv_flow_time)).setText(format.format(new Date(model.createTime)));
            ((TextView) convertView.findViewById(R.id.tv_flow_amount)).setText(StringUtils.getAfterPoinrTwo(model.amount) + "元");
            return convertView;
        }
    }
}
