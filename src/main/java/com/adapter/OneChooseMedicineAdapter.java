/*
 * Lists MedicineUtil entries as rows showing the name, the remarks, and the count joined to its
 * unit. setMedicineList replaces the list and refreshes it. Rows are bound through an
 * OneChooseMedicineTag holder cached as each view's tag.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrozo.siping.TorviTra.R;
import com.milato.OneChooseMedicineTag;

import java.util.List;

import realm.manager.MedicineUtil;

public class OneChooseMedicineAdapter extends BaseAdapter {
    Context context;
    List<MedicineUtil> medicineList;
    public OneChooseMedicineAdapter(Context context) {
        this.context = context;
    }
    @Override
    public int getCount() {
        return medicineList == null ? 0 : medicineList.size();
    }

    public void setMedicineList(List<MedicineUtil> medicineList ){
        this.medicineList = null ;
        this.medicineList = medicineList;
        // A null list shows as zero rows through getCount.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; getView reads medicineList directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OneChooseMedicineTag tag ;
        if(convertView == null ){
            convertView = View.inflate(context , R.layout.listview_item_one_medicine , null);
            tag = new OneChooseMedicineTag();
            tag.initView(convertView);
            // Caching the holder lets recycled views skip setting up the tag again.
            convertView.setTag(tag);
        }else{
            tag = (OneChooseMedicineTag) convertView.getTag();
        }
        MedicineUtil medicine = medicineList.get(position);

        tag.setName(medicine.getName());
        tag.setRemarks(medicine.getRemarks());
        // Count and unit are joined with no separator; for example, 2 and "片" show as "2片".
        tag.setCountUnit(medicine.getCount()+medicine.getUnit());
        return convertView;
    }
}
