/*
 * Lists Realm Patient results as rows showing each patient's name and mobile, with the choose mark
 * only at currentId. setPatients replaces the results and redraws. setCurrentId only stores the
 * position.
 */
package com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrozo.siping.TorviTra.R;
import com.milato.ChoosePatientTag;

import io.realm.RealmResults;

import realm.manager.Patient;

/**
 * 类的作用:添加提醒时选择病人
 */
public class ChoosePatientAdapter extends BaseAdapter {

    Context context;

    RealmResults<Patient> patients;

    /**
     * -1 marks no patient; any other value is a row position in the current results.
     */
    int currentId = -1;

    public ChoosePatientAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    @Override
    public int getCount() {
        return patients == null ? 0 : patients.size();
    }


    public void setPatients(RealmResults<Patient> patients) {
        this.patients = null;
        this.patients = patients;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Patient at that position from the current results, so click handlers can
        // read the chosen patient.
        return patients.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ChoosePatientTag viewTag;
        if (view == null) {
            view = View.inflate(context, R.layout.listview_item_remind_choose_patient, null);
            viewTag = new ChoosePatientTag();
            viewTag.initView(view);
            view.setTag(viewTag);

        } else {
            viewTag = (ChoosePatientTag) view.getTag();
        }
        viewTag.setName(patients.get(position).getName());
        viewTag.setMobile(patients.get(position).getMobile());
        // Set on every bind so a recycled row drops the mark of the position it showed before.
        viewTag.setChoose(currentId == position ? true : false);

        return view;
    }
}
