/*
 * Lists today's medication reminders in a pull-to-refresh list, loaded from
 * RealmUtil.getTodayMedicineRecord and sorted with MainUtil.sortTimes. Data is reloaded on every
 * resume and on each pull, while a handler message every 10000 ms only redraws the current rows.
 * Tapping a row hands its OrderDetail to RemindDetailActivity through the application object. A
 * hierarchy listener on the inner ListView keeps the empty-state text in line with the adapter's
 * count.
 */
package com.activity.remind;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.MyApplication;
import com.adapter.OrderTimeAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.util.CalendarUtil;
import com.util.MainUtil;
import com.util.RealmUtil;

import java.util.ArrayList;

import torvitra.model.OrderDetail;

public class TodayRemindFragment extends Fragment implements ViewGroup.OnHierarchyChangeListener {
    private TextView empty;
    private PullToRefreshListView mListView;
    private OrderTimeAdapter orderTimeAdapter;
    private RealmUtil realmUtil;
    private ArrayList<OrderDetail> orderDetailList;
    private MyApplication myApplication;
    /**
     * Sunday appears at both index 0 and index 7, so any day index from 0 to 7 resolves to a
     * label.
     */
    String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    TextView date;
    /**
     * Message 1 is the periodic redraw and message 3 ends the pull-to-refresh animation. Removing
     * pending message 1s before re-sending keeps a single tick queued, even when onResume has
     * queued another.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    removeMessages(1);
                    refresh();
                    sendEmptyMessageDelayed(1, 10000);
                    break;
                case 3:
                    if (mListView.isRefreshing()) {
                        mListView.onRefreshComplete();
                    }
                    break;
            }
        }
    };

    /**
     * realmUtil and myApplication are set after initView. They are first used in onResume and in
     * item clicks, which come later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_remind, null);
        initView(view);
        realmUtil = new RealmUtil(getActivity());
        myApplication = (MyApplication) getActivity().getApplication();
        return view;
    }

    public void initView(View view) {
        mListView = (PullToRefreshListView) view.findViewById(R.id.lv_today_fragment_order_time);
        empty = (TextView) view.findViewById(R.id.today_remind_empty);
        date = (TextView) view.findViewById(R.id.today_date);
        mListView.setOnItemClickListener(itemClickListener);
        mListView.getRefreshableView().setOnHierarchyChangeListener(this);

        View head = View.inflate(getActivity(), R.layout.today_remind_head, null);
        mListView.getRefreshableView().addHeaderView(head);

        // A pull reloads the data at once, and message 3 closes the refreshing indicator 1500 ms
        // later rather than when loading ends.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getMedicineRecord();
                refreshHandler.sendEmptyMessageDelayed(3, 1500);
            }
        });
        // The adapter starts with no data; the first rows arrive from getMedicineRecord in
        // onResume.
        orderTimeAdapter = new OrderTimeAdapter(getActivity(), null);
        mListView.setAdapter(orderTimeAdapter);
    }

    /**
     * Sorting happens only for a non-empty list. A null or empty result leaves the adapter cleared
     * by refreshOrderAdapter.
     */
    public void getMedicineRecord() {
        orderDetailList = realmUtil.getTodayMedicineRecord();
        if (orderDetailList != null && orderDetailList.size() > 0) {
            orderDetailList = MainUtil.sortTimes(orderDetailList);
            empty.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.VISIBLE);
        }
        refreshOrderAdapter();
    }

    /**
     * Redraws the existing rows without reloading from Realm.
     */
    public void refresh() {
        orderTimeAdapter.notifyDataSetChanged();
    }

    public void refreshOrderAdapter() {
        if (orderDetailList == null || orderDetailList.size() == 0) {
            orderTimeAdapter.refresh(null);
            empty.setVisibility(View.VISIBLE);
        } else {
            orderTimeAdapter.refresh(orderDetailList);
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ztx_page_today_remind_list");
        getMedicineRecord();
        date.setText(CalendarUtil.getMonth() + "月" + CalendarUtil.getDayOfMonth() + "日" + week[CalendarUtil.getDayOfWeek()]);
        // Starts the 10000 ms redraw cycle, which onPause cancels by removing message 1.
        refreshHandler.sendEmptyMessageDelayed(1, 10000);

    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeMessages(1);
        MobclickAgent.onPageEnd("ztx_page_today_remind_list");
    }

    /**
     * Header rows added with addHeaderView carry a null data item, so the null check makes taps on
     * them do nothing. The detail screen starts without extras, which makes it read the
     * OrderDetail stored here.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            OrderDetail detail = (OrderDetail) parent.getItemAtPosition(position);
            if (detail != null) {
                Intent intent = new Intent(getActivity(), RemindDetailActivity.class);
                myApplication.setOrderDetail(detail);
                startActivity(intent);
            }
        }
    };

    /**
     * 监听列表中view的添加和移除，如果orderTimeAdapter为空或其为空，则显示无用药信息的背景
     *
     * @param parent
     * @param child
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        //add view
        if (orderTimeAdapter == null || orderTimeAdapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        //remove view
        if (orderTimeAdapter == null || orderTimeAdapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }
}
