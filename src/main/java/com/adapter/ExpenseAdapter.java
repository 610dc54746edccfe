/*
 * Groups expense score records by calendar day for an expandable list. Each distinct day string
 * from TimeUtil.getYearMonDay becomes a group header, and the records with that day become its
 * children in arrival order. setData rebuilds the grouping from scratch, while addData appends
 * into the existing groups; both then refresh the list. parent holds the day keys in first-seen
 * order and children maps each key to its records, so a group position indexes parent and the map
 * supplies that group's rows. Child rows are filled through a ChildTag holder cached on each
 * recycled view.
 */
package com.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.model.Expense;
import com.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseAdapter extends BaseExpandableListAdapter {
    Context context ;
    List<String> parent ;
    Map<String ,List<Expense.Score>> children ;



    /**
     * Builds new parent and children collections. A day key joins parent only the first time it
     * appears, so records on days A, B, A give groups [A, B], with A holding two records. Group
     * order follows input order, not date order.
     */
    private void createData(List<Expense.Score> scoreList){
        parent = new ArrayList<String>(); ;
        children = new HashMap<String, List<Expense.Score>>();

        for(Expense.Score s : scoreList){
            String key = TimeUtil.getYearMonDay(s.getSpendTime());
            // parent.contains is a linear scan, so grouping n records across d days costs about n
            // times d comparisons.
            if(parent.contains(key)){
                children.get(key).add(s);
            }else {   
                parent.add(key);
                List<Expense.Score> list = new ArrayList<Expense.Score>();
                list.add(s);
                children.put(key, list);
            }
        }
    }

    public void setData(List<Expense.Score> scoreList){
        if(scoreList == null){
            // A null list clears both structures, which getGroupCount reports as zero groups.
            parent = null ; 
            children = null ;
        }else {
            createData(scoreList);
        }
        notifyDataSetChanged();
    }

    public void addData(List<Expense.Score>  scoreList){
        if(scoreList != null){
            // With nothing loaded yet, appending is the same as a first load.
            if(parent == null){
                setData(scoreList);
            }else{
                // Uses the same grouping rule as createData. New records for a day that is already
                // shown join the end of that day's group instead of forming a second group.
                for(Expense.Score s : scoreList){
                    String key = TimeUtil.getYearMonDay(s.getSpendTime());
                    if(parent.contains(key)){
                        children.get(key).add(s);
                    }else {
                        parent.add(key);
                        List<Expense.Score> list = new ArrayList<Expense.Score>();
                        list.add(s);
                        children.put(key, list);
                    }
                }

                notifyDataSetChanged();

            }
        }
    }

    public ExpenseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return parent!=null?parent.size():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0 ;
        // groupPosition indexes parent, so this relies on data having been set first.
        String key = parent.get(groupPosition);
        Log.i("ExpenseAdapter" ,"key = " + key);
        List<Expense.Score>list = children.get(key);
        // A key with no list gives a count of zero rather than failing.
        if (list!=null) {
            Log.i("ExpenseAdapter" ,"size = " + list.size()) ;
            return list.size() ;
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parent.get(groupPosition);
    }

    @Override
    public Expense.Score getChild(int groupPosition, int childPosition) {
        String key = parent.get(groupPosition);
        List<Expense.Score>list = children.get(key);
        return list.get(childPosition);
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
        // Every group and child reports id 0, so stable ids are declared off and the list cannot
        // track rows by id across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if( convertView == null ) {
            convertView = View.inflate(context, R.layout.group_expense, null);
        }
        TextView tx = (TextView) convertView.findViewById(R.id.expense_group_time);
        // this.parent is needed because the method parameter named parent hides the field.
        tx.setText(this.parent.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildTag tag ;
        if(convertView == null ){
            convertView  = View.inflate(context , R.layout.child_expense , null );
            tag = new ChildTag() ;
            // The holder is stored as the new view's tag, so recycled views skip the three
            // findViewById lookups.
            tag.initView(convertView);

            convertView.setTag(tag);
        }else{
            tag = (ChildTag) convertView.getTag();
        }

        tag.setView(getChild(groupPosition,childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    class ChildTag{
        TextView what ;

        void initView(View v){
            what = (TextView)v.findViewById(R.id.expense_child_describe);
            time = (TextView)v.findViewById(R.id.expense_child_time);
            money = (TextView)v.findViewById(R.id.expense_child_money);
        }

        TextView time;
        TextView money;

        /**
         * objectType 1 is shown as spending with a minus sign, and every other type falls to the
         * default and is shown as a top-up with a plus sign. For example, score 5 shows "-5" with
         * type 1 and "+5" with type 2.
         */
        void setView(Expense.Score score){
            switch (score.getObjectType()){
                case 1:
                    what.setText("提醒消费");
                    money.setText("-"+score.getScore());
                    break;
                default:
                    what.setText("账户充值");
                    money.setText("+"+score.getScore());
                    break;
            }
            // Only hour and minute come from spendTime here, because the group header already
            // shows the day.
            time.setText(TimeUtil.getHourAndMin(score.getSpendTime()));
        }
    }

    class GroupTag{

    }
}
