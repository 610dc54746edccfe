/*
 * Lists stored medication history in a pull-to-refresh expandable list, with a name search box in
 * the list header and a date-range filter read from activity results. Each query (full reload,
 * name search, date range) runs inside a Realm transaction and posts its RealmResults to the
 * handler as an OK message. The handler flattens them into HistoryObject rows for HistoryAdapter
 * and toggles the empty view. A pull-down refresh ends only after both the data and a 3-second
 * TIME_UP timer have arrived. Tapping a child row opens HistoryDetailActivity, and scrolling keeps
 * the current group's header pinned in indicatorGroup.
 */
package com.activity.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapter.HistoryAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.library.PullToRefreshBase;
import com.library.PullToRefreshExpandableListView;
import com.umeng.analytics.MobclickAgent;
import com.util.HistoryObject;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseFragment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import realm.manager.History;
import realm.manager.MedicineHistory;
import realm.manager.PersonalInfo;

public class HistoryFragment extends BaseFragment implements ViewGroup.OnHierarchyChangeListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener,AbsListView.OnScrollListener{
    PullToRefreshExpandableListView listView;

    HistoryAdapter historyAdapter;

    Realm realm;

    /**
     * Holds the last result delivered through an OK message; every reload, search or date filter
     * replaces it.
     */
    RealmResults<History> historyRecords;

    LinearLayout emptyView,indicatorGroup;

    String startDate,endDate;

    EditText search;

    TextView hintLogin;

    @Override
    public void onResume() {
        super.onResume();
        initDialog();
        // Rechecked on every resume, so the login hint follows whether a PersonalInfo record
        // exists at that moment.
        setIsLogin();
        // Paired with onPageEnd in onPause, so the analytics page timing covers only the visible
        // period.
        MobclickAgent.onPageStart("ztx_page_history_list");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ztx_page_history_list");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        initView(view);
        getAll();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in initView; getAll opens a new one only while the field is
        // null.
        realm.close();
    }


    public void setIsLogin(){
        // The hint is shown only when no PersonalInfo record exists at all.
        PersonalInfo personalInfo = realm.where(PersonalInfo.class).findFirst();
        if(personalInfo == null){
            hintLogin.setVisibility(View.VISIBLE);
        }else{
            hintLogin.setVisibility(View.GONE);
        }
    }

    /**
     * isStart marks that query results have been applied and isReady that the 3-second timer has
     * fired; CLOSE needs both.
     */
    boolean isStart =false,isReady = false;

    /**
     * 刷新动画至少显示3秒，数据加载完且3秒已过后才结束刷新
     */
    final static int TIME_UP = 3,OK =1,CLOSE = 2;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, so the loading dialog shown by a search closes as soon as
            // results or the timer arrive.
            dismissAllDialog();
            switch (msg.what){
                // getAll posts this message after 3000 ms, the minimum spinner time the comment
                // above describes.
                case TIME_UP:
                    isReady = true;
                    handler.sendEmptyMessage(CLOSE);
                    break;
                case OK:
                    if(msg.obj instanceof RealmResults){
                        historyRecords = (RealmResults)msg.obj;
                        // Rows are rebuilt from scratch on each delivery; the adapter receives a
                        // new flattened list rather than the results themselves.
                        historyAdapter.setHistoryRecords(getHistoryList(historyRecords));
                        if(historyAdapter.getGroupCount() <= 0){
                            emptyView.setVisibility(View.VISIBLE);
                        }else{
                            emptyView.setVisibility(View.GONE);
                            // Every group is expanded, so all records are visible without tapping
                            // the group headers.
                            for(int i=0;i<historyAdapter.getGroupCount();i++){
                                listView.getRefreshableView().expandGroup(i);
                            }
                        }
                    }
                    isStart = true;
                    handler.sendEmptyMessage(CLOSE);
                    break;
                case CLOSE:
                    // Whichever of OK and TIME_UP arrives second completes the refresh. For
                    // example, data at 1 s waits for TIME_UP at 3 s, while data at 5 s ends the
                    // refresh at once. When the list is not refreshing, as after a search, the
                    // flags stay set and nothing happens.
                    if(isReady && isStart && listView.isRefreshing()){
                        isReady = isStart  = false;
                        listView.onRefreshComplete();
                    }
                    break;
            }
        }
    };

    /**
     *获所有用药记录，
     * sendEmptyMessageDelayed 设置3秒刷新时显示，
     * 查询结果通过消息发送给 handler
     */
    private void getAll(){
        if(getActivity() != null) {
            // Starts the minimum-display timer before querying, so the pull-down spinner stays up
            // for at least 3 s even when the query finishes instantly.
            handler.sendEmptyMessageDelayed(TIME_UP, 3000L);
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Newest records come first; the results are handed to the handler rather than
                    // applied here.
                    RealmResults<History> historyRecords = realm.where(History.class).findAllSorted("takingTime",Sort.DESCENDING);
                    Message message = new Message();
                    message.what = OK;
                    message.obj = historyRecords;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Produces one HistoryObject per MedicineHistory, copying the parent's patient name and its
     * takingTime in milliseconds as the day. For example, two History records holding 3 and 1
     * medicine entries give 4 rows, and a record with a null list contributes none. A null
     * argument yields an empty list.
     */
    public List<HistoryObject> getHistoryList(RealmResults<History> historyRecords){
        List<HistoryObject> historyObjects = new ArrayList<>();
        HistoryObject historyObject;
        if(historyRecords != null){
            for(History history : historyRecords){
                if(history.getMedicineItemRealmList() != null){
                    for(MedicineHistory medicineHistory : history.getMedicineItemRealmList()){
                        historyObject = new HistoryObject();
                        historyObject.setName(history.getPatientName());
                        historyObject.setDay(history.getTakingTime().getTime());
                        historyObject.setTime(medicineHistory.getDateTime());
                        historyObjects.add(historyObject);
                    }
                }

            }
        }
       return historyObjects;
    }


    public void initView(View view){
        realm = Realm.getDefaultInstance();
        // This header, holding the search box, becomes row 0 of the expandable list, which
        // onScroll relies on to hide the pinned group header near the top.
        View head = View.inflate(getActivity(),R.layout.head_history,null);
        initDialog();

        listView = (PullToRefreshExpandableListView) view.findViewById(R.id.history_listView);
        emptyView = (LinearLayout) view.findViewById(R.id.history_empty_linearLayout);
        hintLogin = (TextView) view.findViewById(R.id.history_hint_login);
        // The hierarchy listener rechecks the empty view whenever the list adds or removes child
        // views.
        listView.setOnHierarchyChangeListener(this);
        historyAdapter = new HistoryAdapter(getActivity());

        indicatorGroup = (LinearLayout)view.findViewById(R.id.indicatorGroup);
        // No built-in group indicator is drawn; group headers come only from the adapter's views.
        listView.getRefreshableView().setGroupIndicator(null);
        listView.getRefreshableView().setOnChildClickListener(this);
        listView.getRefreshableView().addHeaderView(head);
        listView.getRefreshableView().setOnScrollListener(this);
        listView.getRefreshableView().setAdapter(historyAdapter);

        search = (EditText) head.findViewById(R.id.history_search);
        search.setOnEditorActionListener(this);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setImeActionLabel("搜索",EditorInfo.IME_ACTION_SEARCH);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // Clearing both flags drops any earlier result and timer so the refresh waits for
                // this reload and its 3 s.
                isReady = isStart = false;
                // The reload is an unfiltered query, so the search text is cleared to match what
                // the list will show.
                search.setText("");
                getAll();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {

            }
        });
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Visibility follows the adapter's group count, not the child view being added.
        if(historyAdapter.getGroupCount() <= 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if(historyAdapter.getGroupCount() <= 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
    }

    public void goScreen(){
        Intent intent = new Intent(getActivity(),HistoryScreenActivity.class);
        // Request code 1 is the value onActivityResult checks first.
        startActivityForResult(intent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With request code 1 and any returned data, the full list is reloaded. The date extras
        // are read only for other request codes that return data.
        if(requestCode == 1 && data != null){
            getAll();
        }else {
            if (data != null) {
                startDate = data.getStringExtra("startDate");
                endDate = data.getStringExtra("endDate");
                // The strings are the year-month-day values built by HistoryScreenActivity,
                // converted to a millisecond count by TimeUtil for the Date constructor.
                final Date sd = new Date(TimeUtil.getStringToDateFromYMD(startDate));
                final Date ed = new Date(TimeUtil.getStringToDateFromYMD(endDate));
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Realm's between includes both ends, so records taken exactly at the
                        // start or end instant are kept; newest come first, as in getAll.
                        RealmResults<History> historyRecords = realm.where(History.class).between("takingTime", sd, ed).findAllSorted("takingTime",Sort.DESCENDING);
                        Message message = new Message();
                        message.what = OK;
                        message.obj = historyRecords;
                        handler.sendMessage(message);
                    }
                });

            }
        }

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if(actionId == EditorInfo.IME_ACTION_SEARCH) {

            final String patientName = search.getText().toString().trim();

            // An empty or whitespace-only entry shows a toast and runs no query, but the search
            // action still counts as handled.
            if("".equals(patientName)){
                ToastUtil.show(getActivity(),"请输入用药人姓名");
            }else {
                // The handler dismisses this dialog when the OK message arrives.
                showDialog();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Substring match on the name. Unlike getAll and the date filter, this
                        // sorts ascending, oldest first.
                        RealmResults<History> historyRecords = realm.where(History.class).contains("patientName", patientName).findAllSorted("takingTime");
                        Message message = new Message();
                        message.what = OK;
                        message.obj = historyRecords;
                        handler.sendMessage(message);
                    }
                });
            }
            return true;
        }
        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The HistoryObject fields become the extras HistoryDetailActivity reads: day as
        // takingTime milliseconds, name as patientName, and time as dateTime.
        HistoryObject object = (HistoryObject)historyAdapter.getChild(groupPosition,childPosition);

        Intent intent = new Intent(getActivity(),HistoryDetailActivity.class);
        intent.putExtra("takingTime",object.getDay());
        intent.putExtra("patientName",object.getName());
        intent.putExtra("dateTime",object.getTime());
        startActivity(intent);
        // Returning false leaves the click unconsumed by this listener.
        return false;
    }

    int indicatorGroupId;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final ExpandableListView listView = (ExpandableListView)view;
        // Position 0 is the search header, so the pinned group header stays hidden while that
        // header is the first visible row.
        if(firstVisibleItem < 1){
            indicatorGroup.setVisibility(View.GONE);
        }else {
            indicatorGroup.setVisibility(View.VISIBLE);
            // Finds the list row under the top-left pixel to learn which group sits at the top.
            int npos = view.pointToPosition(0, 0);
            if (npos == AdapterView.INVALID_POSITION) {
                return;
            }
            long pos = listView.getExpandableListPosition(npos);
            int groupPos=ExpandableListView.getPackedPositionGroup(pos);
            indicatorGroup.removeAllViews();
            // A new group view is inflated on each scroll event because no convertView is passed.
            View v =historyAdapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos),null, null);
            ViewGroup.LayoutParams params =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            indicatorGroup.addView(v);
            indicatorGroupId = groupPos;

            indicatorGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses the group whose header is pinned at the time of the click.
                    listView.collapseGroup(indicatorGroupId);
                }
            });

            int indicatorGroupHeight = indicatorGroup.getHeight();
            // Height is 0 until the pinned header has been laid out, so the push-up step waits for
            // a later scroll event.
            if (indicatorGroupHeight == 0 || indicatorGroupId == -1) {
                return;
            }
            int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);
            long endPos=listView.getExpandableListPosition(nEndPos);
            int endGroupPos=ExpandableListView.getPackedPositionGroup(endPos);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup.getLayoutParams();
            // When the row just below the pinned header belongs to a different group, the pinned
            // header is shifted up by the overlap. For example, a height of 60 and a next-row top
            // of 40 give a topMargin of -20, so the next group appears to push it off.
            if (endGroupPos != indicatorGroupId) {
                View viewNext=listView.getChildAt(nEndPos - listView.getFirstVisiblePosition());
                if(viewNext == null){
                    return;
                }
                int showHeight = viewNext.getTop();
                layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
            } else {
                layoutParams.topMargin = 0;
            }
            indicatorGroup.setLayoutParams(layoutParams);
        }

    }

}
