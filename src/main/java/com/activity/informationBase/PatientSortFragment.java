/*
 * Lists every stored Patient, builds the letter index for the side bar, and opens
 * DeleteInformationActivity with type "patient" for a tapped row. refresh runs on resume and
 * whenever the fragment is shown again. It gives each name its sort letter through CharacterParser
 * and sorts the names with PinyinComparator. It then rebuilds patientNameList and the static lists
 * in ListContactsUtil. Touching a letter asks the adapter for that letter's row and scrolls there.
 */
package com.activity.informationBase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adapter.InformationBaseAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.model.SortModel;
import com.util.CharacterParser;
import com.util.ListContactsUtil;
import com.util.PinyinComparator;
import com.view.MySideBar;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import realm.manager.Patient;

/**
 * 用药人：按姓名拼音首字母排列保存的用药人，侧边栏跳到字母处；点一行打开DeleteInformationActivity
 */
public class PatientSortFragment extends Fragment implements AdapterView.OnItemClickListener,
        MySideBar.OnTouchingLetterChangedListener {
    ListView listView;
    MySideBar mySideBar;
    InformationBaseAdapter adapter;
    /**
     * Patient names in sorted order; onItemClick takes the tapped name from here, so row positions
     * refer to this order.
     */
    List<String> patientNameList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_base, container, false);
        listView = (ListView) view.findViewById(R.id.info_base_listView);
        mySideBar = (MySideBar) view.findViewById(R.id.info_base_sideBar);
        mySideBar.setOnTouchingLetterChangedListener(this);
        adapter = new InformationBaseAdapter(getActivity(), new ArrayList<RealmObject>(), "patient",
                patientNameList, mySideBar);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    private void refresh() {
        List<RealmObject> list = new ArrayList<RealmObject>(Realm.getDefaultInstance().where(Patient.class).findAll());
        List<SortModel> sorted = new ArrayList<>();
        for (RealmObject patient : list) {
            SortModel model = new SortModel();
            model.setName(((Patient) patient).getName());
            model.setSortLetters(CharacterParser.getInstance().getSortLetter(model.getName()));
            sorted.add(model);
        }
        Collections.sort(sorted, new PinyinComparator());
        patientNameList = new ArrayList<>();
        // AbcList and indexPositionList are static and shared, so they are emptied before being
        // rebuilt; otherwise letters from an earlier refresh would remain.
        ListContactsUtil.AbcList.clear();
        ListContactsUtil.indexPositionList.clear();
        // Records each letter once, with the sorted position of its first name: sorted letters A,
        // A, B, # give AbcList A, B, # and indexPositionList 0, 2, 3.
        for (int i = 0; i < sorted.size(); i++) {
            patientNameList.add(sorted.get(i).getName());
            String letter = sorted.get(i).getSortLetters();
            if (!ListContactsUtil.AbcList.contains(letter)) {
                ListContactsUtil.AbcList.add(letter);
                ListContactsUtil.indexPositionList.add(i);
            }
        }
        adapter.refresh(list, "patient", patientNameList);
        // Asks the side bar to redraw now that the shared letter lists have been rebuilt.
        mySideBar.invalidate();
    }

    @Override
    public void onTouchingLetterChanged(int section) {
        int position = adapter.getPositionForSection(section);
        // A position of -1 is skipped, and the list stays where it is.
        if (position != -1) {
            listView.setSelection(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), DeleteInformationActivity.class);
        intent.putExtra("type", "patient");
        intent.putExtra("name", patientNameList.get(position));
        startActivity(intent);
    }
}
