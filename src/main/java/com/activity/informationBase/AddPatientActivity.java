/*
 * Shows the phone's contacts, when contact permission is granted, as a pinyin-sorted list with
 * sticky letter headers and a letter side bar for jumping. The user checks one contact and saves.
 * The contact is sent to the server unless a local patient with that name already exists. After
 * server success it is written to Realm and the screen closes. The list is reloaded on every
 * resume, so contacts added through InputPatientActivity appear when returning. setData rebuilds
 * the letter-to-row map that onLetterChanged uses to scroll.
 */
package com.activity.informationBase;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.adapter.CityListAdapter;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.model.SortModel;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.util.CharacterParser;
import com.util.Installation;
import com.util.MainUtil;
import com.util.NetworkUtil;
import com.util.PinyinComparator;
import com.util.RealmUtil;
import com.util.ToastUtil;
import com.view.DividerDecoration;
import com.view.QuickSideBarView;
import com.torvitra.BaseActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import realm.manager.Patient;

//添加用药人
public class AddPatientActivity extends BaseActivity implements HttpRequestHandler, OnQuickSideBarTouchListener {
    RecyclerView recyclerView;
    CityListWithHeadersAdapter adapter;
    QuickSideBarView quickSideBarView;
    QuickSideBarTipsView quickSideBarTipsView;
    /**
     * Maps each sort letter to the row of its first contact; rebuilt by setData and read by
     * onLetterChanged.
     */
    HashMap<String, Integer> letters = new HashMap<>();
    /**
     * Distinct sort letters in the order they first appear, shown in the side bar.
     */
    ArrayList<String> customLetters;
    RealmUtil realmUtil;
    private SortModel choosePatient;
    Button save;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_patient);
        initView();
        realmUtil = new RealmUtil(this);
        setPageName("ztx_page_add_patient");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getData returns null without contact permission, and then the current list is left
        // unchanged.
        List<SortModel> data = getData();
        if (data != null)
            setData(data);
    }

    public void initView() {
        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        title = (TextView) findViewById(R.id.text_title);
        title.setText("添加用药人");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        quickSideBarView = (QuickSideBarView) findViewById(R.id.quickSideBarView);
        quickSideBarTipsView = (QuickSideBarTipsView) findViewById(R.id.quickSideBarTipsView);
        quickSideBarView.setOnQuickSideBarTouchListener(this);
        // The side bar starts empty until setData supplies the letters actually present.
        quickSideBarView.setLetters(new ArrayList<String>());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new CityListWithHeadersAdapter();
        recyclerView.setAdapter(adapter);
        // Groups rows under sticky headers using the adapter's getHeaderId.
        StickyRecyclerHeadersDecoration stickyRecyclerHeadersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(stickyRecyclerHeadersDecoration);
        recyclerView.addItemDecoration(new DividerDecoration(this));
    }

    public void setData(List<SortModel> contacts) {
        customLetters = new ArrayList<>();
        // i counts rows, so each letter is stored with the index of its first contact. For sorted
        // sort letters A, A, B, D this gives {A:0, B:2, D:3} and side bar letters [A, B, D]. This
        // relies on the list being sorted so each letter's rows are contiguous.
        int i = 0;
        letters = new HashMap<>();
        for (SortModel contact : contacts) {
            String letter = contact.getSortLetters();
            if (!letters.containsKey(letter)) {
                letters.put(letter, i);
                customLetters.add(letter);
            }
            i++;
        }
        adapter.setItems(contacts);
        adapter.notifyDataSetChanged();
        quickSideBarView.setLetters(customLetters);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.view_add_patient_input:
                Intent intent = new Intent(this, InputPatientActivity.class);
                startActivity(intent);
                break;
            case R.id.image_title_right:
                // The selection comes from the adapter's single checked position.
                choosePatient = adapter.getPatient();
                if (choosePatient != null) {
                    // Duplicates are detected by name only, against locally stored patients.
                    if (!realmUtil.isExistPatient(choosePatient.getName()))
                        addPatient();
                    else
                        MainUtil.makeShortToast(this, "所选用药人已存在");
                } else {
                    MainUtil.makeShortToast(this, "请选择联系人");
                }
                break;
        }
    }

    /**
     * Builds the local record from the checked contact with empty remarks, matching what
     * addPatient sent to the server.
     */
    void savePatient() {
        Patient patient = new Patient();
        patient.setMobile(choosePatient.getMobile());
        patient.setName(choosePatient.getName());
        patient.setRemarks("");
        realmUtil.writeToRealm(patient);
    }

    //添加病人
    public void addPatient() {
        // Without a network nothing is sent and the contact is not stored locally.
        if (NetworkUtil.isNetworkAvailable(this)) {
            RequestParams requestParams = Installation.getRequestParams();
            requestParams.put("name", choosePatient.getName());
            requestParams.put("remarks", "");
            requestParams.put("mobile", choosePatient.getMobile());
            NetworkManager.AddPatient(this, requestParams, this);
        } else {
            ToastUtil.show(this, "请检查网络");
        }
    }

    @Override
    public void onSuccess(String method, Object result) {
        MainUtil.makeShortToast(this, "添加成功！");
        // The local write happens only after the server accepted the patient.
        savePatient();
        finish();
    }

    @Override
    public void onFailure(String error) {
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        showLoginDialog(error, false);
    }

    public List<SortModel> getData() {
        CharacterParser characterParser = CharacterParser.getInstance();
        PinyinComparator pinyinComparator = new PinyinComparator();
        List<SortModel> sortModels = null;
        // Without READ_CONTACTS a toast explains why the list is empty and null is returned.
        if (MainUtil.hasPermission(this, "android.permission.READ_CONTACTS")) {
            sortModels = MainUtil.getContacts(this, characterParser);
            if (sortModels != null)
                Collections.sort(sortModels, pinyinComparator);
        } else {
            MainUtil.makeShortToast(this, "无法显示手机联系人，请给予相应操作权限");
        }
        return sortModels;
    }

    @Override
    public void onLetterChanged(String letter, int position, float y) {
        quickSideBarTipsView.setText(letter, position, y);
        // Letters with no contact only update the tip and do not scroll.
        if (letters.containsKey(letter))
            recyclerView.scrollToPosition(letters.get(letter));
    }

    @Override
    public void onLetterTouching(boolean touching) {
        // The large letter tip is visible only while the side bar is being touched.
        quickSideBarTipsView.setVisibility(touching ? View.VISIBLE : View.INVISIBLE);
    }

    private class CityListWithHeadersAdapter extends CityListAdapter<RecyclerView.ViewHolder> implements
            StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        /**
         * Adapter position of the checked contact, or -1 when none is checked.
         */
        int checkId = -1;

        public SortModel getPatient() {
            return checkId < 0 ? null : getItem(checkId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_remind_choose_medicine,
                    parent,
                    false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            View view = holder.itemView;
            TextView name = (TextView) view.findViewById(R.id.remind_choose_medicine_name);
            TextView phone = (TextView) view.findViewById(R.id.remind_choose_medicine_remarks);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.remind_choose_medicine_checkBox);
            SortModel patient = getItem(position);
            name.setText(patient.getName());
            phone.setText(patient.getMobile());
            // Checked state is always re-derived from checkId, so recycled rows do not keep a
            // stale tick.
            checkBox.setChecked(checkId == position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox) v.findViewById(R.id.remind_choose_medicine_checkBox);
                    // Unchecking clears the selection. Checking stores this row's position and
                    // rebinds every row, so any previously checked row loses its tick and at most
                    // one contact is selected.
                    if (box.isChecked()) {
                        box.setChecked(false);
                        checkId = -1;
                    } else {
                        box.setChecked(true);
                        checkId = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public long getHeaderId(int position) {
            // Rows share a header when their sort letters start with the same character; the id is
            // that character's code, e.g. 'A' gives 65.
            return getItem(position).getSortLetters().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_group, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.first_name);
            textView.setText(String.valueOf(getItem(position).getSortLetters()));
            // The header gets a new random colour each time it is bound, so colours change while
            // scrolling.
            holder.itemView.setBackgroundColor(getRandomColor());
        }

        private int getRandomColor() {
            // Picks a random hue from 0 to 358 at full saturation and brightness with alpha 150
            // out of 255, giving a vivid, partly transparent colour.
            SecureRandom rgen = new SecureRandom();
            return Color.HSVToColor(150, new float[]{
                    rgen.nextInt(359), 1, 1
            });
        }
    }
}
