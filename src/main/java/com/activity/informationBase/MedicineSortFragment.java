/*
 * Shows every stored Medicine in a list and opens DeleteInformationActivity for a tapped row,
 * passing type "medicine" and that row's name. refresh re-reads the Realm table on resume and
 * whenever the fragment is shown again. It replaces list with a fresh snapshot and hands that same
 * list to the adapter. onItemClick then reads the name from the list the adapter was last given.
 * The letter side bar of the shared layout is hidden.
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

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import realm.manager.Medicine;

/**
 * 药箱：列出保存的药品，点一行打开DeleteInformationActivity编辑或删除它
 */
public class MedicineSortFragment extends Fragment implements AdapterView.OnItemClickListener {
    ListView listView;
    InformationBaseAdapter adapter;
    /**
     * Starts empty so the adapter built in onCreateView has a list to hold before the first
     * refresh replaces it.
     */
    List<RealmObject> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_base, container, false);
        listView = (ListView) view.findViewById(R.id.info_base_listView);
        view.findViewById(R.id.info_base_sideBar).setVisibility(View.GONE);
        adapter = new InformationBaseAdapter(getActivity(), list, "medicine", null, null);
        listView.setAdapter(adapter);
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
        // Copies the query results into an ArrayList of RealmObject, the element type the adapter
        // takes.
        list = new ArrayList<RealmObject>(Realm.getDefaultInstance().where(Medicine.class).findAll());
        adapter.refresh(list, "medicine", null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), DeleteInformationActivity.class);
        intent.putExtra("type", "medicine");
        intent.putExtra("name", ((Medicine) list.get(position)).getName());
        startActivity(intent);
    }
}
