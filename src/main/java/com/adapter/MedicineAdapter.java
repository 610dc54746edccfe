/*
 * Shows Realm Medicine query results as rows with the name and the remarks prefixed "禁忌：", using
 * "无" when the remarks are null or empty. setList swaps in new results and refreshes the list.
 * getCount reports zero when there are no results or when the first result object is null or no
 * longer valid.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

import io.realm.RealmResults;

import realm.manager.Medicine;

public class MedicineAdapter extends BaseAdapter {

    Context context;
    RealmResults<Medicine> list;
    public MedicineAdapter(Context context ) {
        this.context = context;
    }


    public void setList(RealmResults<Medicine> realmResults ){
        this.list = realmResults;
        // The results are read live on each getCount and getView call.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(list == null ){
            return 0  ;
        }
        // an invalidated first entry means the results are no longer usable
        if(list.size() > 0 ){
            Medicine medicine = list.get(0);
            // Checking only the first object keeps the test constant-time; a null first object
            // also counts as zero rows.
            if(medicine == null || !medicine.isValid() ){
                return 0 ;
            }
        }

        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All ids are 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses the patient row layout and writes the remarks into its mobile-number field.
            convertView = View.inflate(context, R.layout.patient_children, null);
        }

        Medicine medicine = list.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.patient_name);
        name.setText(medicine.getName());
        TextView marks = (TextView) convertView.findViewById(R.id.patient_mobile);
        String info = medicine.getRemarks();
        if (info == null || info.length() == 0) {
            info = "无";
        }
        marks.setText("禁忌："+info);
        return convertView;
    }
}
