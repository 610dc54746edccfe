/*
 * Shows paged expense records in a pull-to-refresh expandable list. Every group is kept open, and
 * the group at the top is copied into a pinned header. getData requests one page of 20 through
 * RechargeUtil. The HttpResultProcess callbacks wrap each outcome in a Message passed to
 * handlerMessage. doMessage, registered through setDoHandler, applies that Message to the list.
 * isUpdate and page are shared state: onResume and pull-down reset to page 1 and replace the data,
 * while pull-up appends the next page.
 */
package com.activity.user;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapter.ExpenseAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrozo.siping.TorviTra.R;
import com.library.PullToRefreshBase;
import com.library.PullToRefreshExpandableListView;
import com.model.Expense;
import com.util.HttpResultProcess;
import com.util.RechargeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ExpenseActivity extends BaseActivity implements AbsListView.OnScrollListener, DoHandler {
    ExpenseAdapter adapter;
    LinearLayout indicatorGroup;
    PullToRefreshExpandableListView listView;
    /**
     * Group index currently copied into indicatorGroup; its click listener collapses this group.
     */
    int indicatorGroupId;

    /**
     * True when the next response replaces the list, false when it is appended.
     */
    boolean isUpdate = true;
    /**
     * Page number sent by getData; it advances only after a response that doMessage accepts.
     */
    int page = 1;
    final String PAGE_NUMBER = "20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);

        ((TextView) findViewById(R.id.text_title)).setText("消费记录");
        ((Button) findViewById(R.id.image_title_right)).setVisibility(View.GONE);
        indicatorGroup = (LinearLayout) findViewById(R.id.indicatorGroup);
        listView = (PullToRefreshExpandableListView) findViewById(R.id.expense_listView);
        adapter = new ExpenseAdapter(this);
        listView.getRefreshableView().setAdapter(adapter);
        // Null removes the default expand/collapse arrow.
        listView.getRefreshableView().setGroupIndicator(null);
        View header = View.inflate(this, R.layout.header_payment, null);
        listView.getRefreshableView().addHeaderView(header);
        // Returning true consumes group clicks, so tapping a group never collapses it.
        listView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnScrollListener(this);
        listView.setOnRefreshListener(refreshListener);

        setPageName("ztx_page_expense_list");
        setDoHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads from page 1 and replaces the current list.
        showDialog();
        isUpdate = true;
        page = 1;
        getData();
    }

    public void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(page));
        map.put("pageSize", PAGE_NUMBER);
        RechargeUtil.getExpenseList(getClient(), map, process);
    }

    @Override
    public void doMessage(Message message) {
        // Stops the refresh indicator for every outcome, including errors.
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
        switch (message.what) {
            // Message codes: -1 not logged in, 0 error text, 1 parsed Expense.
            case -1:
                showLoginDialog((String) message.obj);
                break;

            case 0:
                ToastUtil.show(this, (String) message.obj);
                break;
            case 1:
                Expense expense = (Expense) message.obj;
                // On refresh, a non-null Expense replaces the data and page goes from 1 to 2, even
                // if its list is empty. On load-more, only a non-empty list is appended; otherwise
                // the "no more data" toast is shown.
                if (isUpdate) {
                    if (expense != null) {
                        adapter.setData(expense.getScoreList());
                        page++;
                    }
                } else if (expense != null && expense.getScoreList().size() > 0) {
                    adapter.addData(expense.getScoreList());
                    page++;
                } else {
                    ToastUtil.show(this, "没有更多数据了");
                }
                if (isUpdate)
                    listView.getRefreshableView().setAdapter(adapter);
                if (adapter.getGroupCount() > 0) {
                    // Re-expands every group after each update, so newly loaded groups also open.
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        listView.getRefreshableView().expandGroup(i);
                    }
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final ExpandableListView listView = (ExpandableListView) view;
        // While the first list row is at the top, the pinned group is hidden.
        if (firstVisibleItem < 1) {
            indicatorGroup.setVisibility(View.GONE);
            return;
        } else {
            indicatorGroup.setVisibility(View.VISIBLE);
        }
        //设置指示group
        int npos = view.pointToPosition(0, 0);

        if (npos == AbsListView.INVALID_POSITION)
            return;

        // Converts the flat position to a packed position and extracts its group index.
        long pos = listView.getExpandableListPosition(npos);
        int groupPos = ExpandableListView.getPackedPositionGroup(pos);

        //获取较顶端的group的view
        indicatorGroup.removeAllViews();
        // A new group view is built on every scroll callback, with no view to reuse, and placed in
        // the pinned container.
        View v = adapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos), null, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        indicatorGroup.addView(v);
        indicatorGroupId = groupPos;
        indicatorGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.collapseGroup(indicatorGroupId);
            }
        });

        int indicatorGroupHeight = indicatorGroup.getHeight();
        // The height is 0 until the container has been laid out, so the push-up offset is skipped
        // then.
        if (indicatorGroupHeight == 0 || indicatorGroupId == -1) {
            return;
        }
        //设置该view偏移头部
        int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);
        long endPos = listView.getExpandableListPosition(nEndPos);
        int endGroupPos = ExpandableListView.getPackedPositionGroup(endPos);

        //重新绘制indicatorGroup的偏移，造成一种被顶出去的假象
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup.getLayoutParams();

        if (endGroupPos != indicatorGroupId) {
            View viewNext = listView.getChildAt(nEndPos - listView.getFirstVisiblePosition());
            if (viewNext == null)
                return;
            int showHeight = viewNext.getTop();
            // Example: pinned height 40 and next header top 25 give topMargin -15, so the pinned
            // view slides up by the 15-pixel overlap.
            layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
        } else
            layoutParams.topMargin = 0;
        indicatorGroup.setLayoutParams(layoutParams);
    }

    PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            isUpdate = true;
            page = 1;
            getData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Load-more keeps the current page, which already points at the next unread page.
            isUpdate = false;
            getData();
        }
    };

    HttpResultProcess process = new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Log(data);
            Type type = new TypeToken<Expense>() {
            }.getType();
            Gson gson = new Gson();
            // Gson returns null for empty data; doMessage checks for a null Expense.
            Expense expense = gson.fromJson(data, type);

            Message msg = new Message();
            msg.what = 1;
            msg.obj = expense;
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            Message msg = new Message();
            msg.what = 0;
            // Network errors show a fixed prompt instead of the raw error text.
            msg.obj = "请检查网络";
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = message;
            handlerMessage(msg);
        }
    };
}
