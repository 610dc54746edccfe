/*
 * Shows a flat list of SortModel patients as an expandable list, grouped by each patient's sort
 * letters, and lets one patient be picked at a time. setList builds an ordered list of group keys
 * and a map from each key to the patients under it. The group view, child view and getChild
 * methods all index through that list and map. The picked row is held as a group and child
 * position pair: onChildClick sets it, getChildView draws it and getCheckedPatient reads it back.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.model.SortModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPatientAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {


    private LayoutInflater mInflater;
    private List<SortModel> patientList;
    private Context context;
    /**
     * Group keys in the order they first appear in the input; group position i is the key at index
     * i here.
     */
    List<String> groups;
    /**
     * Patients under each group key, kept in input order.
     */
    Map<String, List<SortModel>> children;

    /**
     * The checked row is kept as positions, not as a SortModel; -1 in either field means no row is
     * checked.
     */
    int checkedGroupId = -1;
    int checkedChildId = -1;

    public AddPatientAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds groups and children from scratch each call and clears the check, so a null list
     * leaves an empty adapter rather than stale data.
     */
    public void setList(List<SortModel> patientList) {
        this.patientList = patientList;
        checkedGroupId = -1;
        checkedChildId = -1;
        groups = new ArrayList<>();
        children = new HashMap<String, List<SortModel>>();
        if (patientList == null) {
            notifyDataSetChanged();
            return;
        }
        // Example: sort letters B, A, B give groups [B, A], with both B patients under B in input
        // order, so getChild(0, 1) is the second B patient.
        for (SortModel person : patientList) {
            String firstName = person.getSortLetters();
            if (!groups.contains(firstName)) {
                groups.add(firstName);
            }
            if (children.containsKey(firstName)) {
                children.get(firstName).add(person);
            } else {
                List<SortModel> list = new ArrayList<SortModel>();
                list.add(person);
                children.put(firstName, list);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is checked; setList clears the stored positions, so they always
     * refer to the current list.
     */
    public SortModel getCheckedPatient() {
        if (checkedGroupId == -1 || checkedChildId == -1) {
            return null;
        } else {
            return (SortModel) getChild(checkedGroupId, checkedChildId);
        }
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String firstName = groups.get(groupPosition);
        List<SortModel> personList = null;
        if (children != null) {
            personList = children.get(firstName);
        }
        // A key missing from the map gives 0 children rather than failing.
        return personList == null ? 0 : personList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Goes through the same key list and map as getChildView, so a position pair means the
        // same patient here as on screen.
        return children.get(groups.get(groupPosition)).get(childPosition);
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
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled group rows are reused, so only the text and its fixed grey colour are set
            // on each call.
            convertView = View.inflate(context, R.layout.patient_group, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.first_name);
        tv.setText(groups.get(groupPosition));
        tv.setTextColor(Color.rgb(0x99, 0x99, 0x99));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Uses the medicine picker row layout; its remarks text view carries the patient's
            // phone number here.
            convertView = mInflater.inflate(R.layout.listview_item_remind_choose_medicine, null);
            holder.name = (TextView) convertView.findViewById(R.id.remind_choose_medicine_name);
            holder.phone = (TextView) convertView.findViewById(R.id.remind_choose_medicine_remarks);
            holder.check = (CheckBox) convertView.findViewById(R.id.remind_choose_medicine_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String firstName = groups.get(groupPosition);
        SortModel person = children.get(firstName).get(childPosition);
        holder.name.setText(person.getName());
        holder.phone.setText(person.getMobile());
        // The box is set on every bind because a recycled row keeps the box state of the patient
        // it showed before.
        if (groupPosition == checkedGroupId && childPosition == checkedChildId) {
            holder.check.setChecked(true);
        } else {
            holder.check.setChecked(false);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CheckBox check = (CheckBox) v.findViewById(R.id.remind_choose_medicine_checkBox);
        // Clicking the checked row clears it directly. Clicking another row records its positions
        // and redraws the list, so getChildView clears the box on the row that was checked before.
        if (check.isChecked()) {
            check.setChecked(false);
            checkedGroupId = -1;
            checkedChildId = -1;
        } else {
            check.setChecked(true);
            checkedGroupId = groupPosition;
            checkedChildId = childPosition;
            notifyDataSetChanged();
        }
        // Returns false, reporting the click as not consumed.
        return false;
    }

    /**
     * Holds the three views of a child row in its tag, so findViewById runs only when a row is
     * first inflated.
     */
    class ViewHolder {
        TextView name;
        TextView phone;
        CheckBox check;
    }
}
