/*
 * Groups history records into days for an expandable list, keyed by TimeUtil.getYearMonDay of each
 * record's day. setHistoryRecords is the only loader. It replaces calendar, which holds the day
 * keys in first-seen order, and listMap, which holds the records for each key. The view callbacks
 * index calendar by group position and then read listMap by that key. Child rows show the record
 * name and a zero-padded hour:minute time built by getTime.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.util.HistoryObject;
import com.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseExpandableListAdapter {
    Context context ;

    List<String> calendar;

    List<HistoryObject> historyObjects;

    Map<String ,List<HistoryObject>> listMap;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public void setHistoryRecords( List<HistoryObject> records ){
        // historyObjects keeps the raw list, but the view callbacks read only calendar and
        // listMap.
        historyObjects = records;
        calendar = new ArrayList<String>();
        listMap = new HashMap<String ,List<HistoryObject>>();
        // The list is refreshed right after the collections are emptied, so a null records
        // argument leaves an empty list rather than the old groups.
        notifyDataSetChanged();
            if( records != null ){
                for(HistoryObject history : records ){
                    String k = TimeUtil.getYearMonDay(history.getDay());
                    // calendar and listMap are filled together in this loop, so every key in
                    // calendar has a list in listMap with at least one record.
                    if(!calendar.contains(k)){
                        calendar.add(k);
                    }
                    if(listMap.containsKey(k)){
                        listMap.get(k).add(history);
                    }else{
                        List<HistoryObject> list = new ArrayList<HistoryObject>();
                        list.add(history);
                        listMap.put(k , list);
                    }
                }
                notifyDataSetChanged();
            }
    }

    /**
     * Pads hour and minute to two digits and drops seconds. For example, 9:05 gives "时间09:05" and
     * 14:30 gives "时间14:30".
     */
    public String getTime(Date date){
        StringBuilder time = new StringBuilder();
        String hours ;
        String mms ;
        if(date.getHours() < 10){
            hours = "0" + date.getHours() ;
        }else{
            hours = "" + date.getHours() ;
        }

        if(date.getMinutes() < 10){
            mms = "0" + date.getMinutes();
        }else{
            mms = "" + date.getMinutes();
        }
        time.append("时间").append(hours).append(":").append(mms);

        return time.toString() ;
    }
    @Override
    public int getGroupCount() {
        return calendar==null? 0:calendar.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String key = calendar.get(groupPosition);
        // Relies on every calendar key having a list in listMap, which setHistoryRecords
        // guarantees.
        return listMap.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return calendar.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = calendar.get(groupPosition) ;
        return listMap.get(key).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // All ids are 0, so stable ids are declared off.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null ){
            convertView = View.inflate(context , R.layout.history_group, null);
        }
        TextView day = (TextView) convertView.findViewById(R.id.history_day);
        day.setText(calendar.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null ){
            // Child views are reused without a holder, so both TextViews are looked up again on
            // each bind.
            convertView  = View.inflate(context, R.layout.history_children, null );
        }

        TextView name = (TextView) convertView.findViewById(R.id.history_name);
        TextView time = (TextView) convertView.findViewById(R.id.history_time);

        String d = calendar.get(groupPosition);
        HistoryObject obiect = listMap.get(d).get(childPosition);
        name.setText(obiect.getName());
        time.setText(getTime(obiect.getTime()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable, so child clicks on the list can reach a click listener.
        return true;
    }



}
