/*
 * Shows a list of chosen medicines and draws each row through a TwoChooseMedicineTag that holds
 * the row's views. setMedicineList replaces the data and asks the list to redraw. getView reuses
 * rows by reading the tag back from recycled views.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrozo.siping.TorviTra.R;
import com.milato.TwoChooseMedicineTag;

import java.util.List;

import realm.manager.MedicineUtil;

public class TwoChooseMedicineAdapter extends BaseAdapter {
    List<MedicineUtil> medicineList;
    Context context;

    /**
     * A null list gives zero rows; notifying afterwards makes visible rows rebind to the new data.
     */
    public void setMedicineList(List<MedicineUtil> medicineList) {
        this.medicineList = null;
        this.medicineList = medicineList;
        notifyDataSetChanged();
    }

    public TwoChooseMedicineAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return medicineList == null?0:medicineList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position and getItemId returns 0, so callers must read row data
        // from their own list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        TwoChooseMedicineTag tag;
        if (view == null){
            view = View.inflate(context, R.layout.listview_item_two_medicine,null);
            tag = new TwoChooseMedicineTag();
            tag.initView(view);
            view.setTag(tag);
        }
        else {
            tag = (TwoChooseMedicineTag) view.getTag();
        }
        MedicineUtil medicineUtil = medicineList.get(position);
        tag.setName(medicineUtil.getName());
        // The dose is the count followed by the linked Medicine's unit, so getMedicine must return
        // a Medicine for every entry.
        tag.setCountUnit(medicineUtil.getCount() + medicineUtil.getMedicine().getUnit());
        tag.setRemarks(medicineUtil.getMedicine().getRemarks());
        // Stored times are comma-separated and shown space-separated; for example, "8:00,20:00"
        // displays as "8:00 20:00".
        tag.setTime(medicineUtil.getTimes().replaceAll(",", " "));
        return view;
    }
}
