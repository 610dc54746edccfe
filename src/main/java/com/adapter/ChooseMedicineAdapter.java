/*
 * Lists Realm Medicine results as single-choice rows showing each medicine's name and remarks,
 * with the box checked only at currentId. setMedicines replaces the results and redraws.
 * setCurrentId only stores the position, so the caller must refresh the list for the change to
 * show.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrozo.siping.TorviTra.R;
import com.milato.ChooseMedicineTag;

import io.realm.RealmResults;

import realm.manager.Medicine;

public class ChooseMedicineAdapter extends BaseAdapter {

    Context context;

    RealmResults<Medicine> medicines;

    /**
     * -1 means no medicine is checked.
     */
    int currentId = -1;

    public ChooseMedicineAdapter(Context context) {
        this.context = context;
    }


    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public void setMedicines(RealmResults<Medicine> medicines) {
        this.medicines = null;
        this.medicines = medicines;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return medicines == null ? 0 : medicines.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ChooseMedicineTag viewTag;

        if (view == null) {
            view = View.inflate(context, R.layout.listview_item_remind_choose_medicine, null);
            viewTag = new ChooseMedicineTag();
            viewTag.initView(view);
            view.setTag(viewTag);
        } else {
            viewTag = (ChooseMedicineTag) view.getTag();
        }
        // Rows are bound by position in the current results, so currentId names a position, not a
        // particular medicine. A new result set in a different order moves the check to another
        // medicine.
        viewTag.setName(medicines.get(position).getName());
        viewTag.setRemarks(medicines.get(position).getRemarks());
        viewTag.setCheckBox(currentId == position ? true : false);
        return view;
    }
}
