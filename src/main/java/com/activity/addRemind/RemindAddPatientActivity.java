/*
 * Lists every stored patient so the user can pick one, which is returned to the caller as
 * patientName. The patientName passed in preselects the first patient with that name.
 * currentChecked holds the picked row's index into patients and is shared by item clicks, the back
 * handler and the hierarchy listener. The list is re-queried on each resume, so patients added
 * through AddPatientActivity appear on return.
 */
package com.activity.addRemind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.informationBase.AddPatientActivity;
import com.adapter.ChoosePatientAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.view.ChooseAddPopupWindow;
import com.torvitra.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import realm.manager.Patient;

public class RemindAddPatientActivity extends BaseActivity implements AdapterView.OnItemClickListener, ViewGroup.OnHierarchyChangeListener {
    ListView listView;
    TextView title;
    Button button;
    ChooseAddPopupWindow chooseAddPopupWindow;

    /**
     * -1 means nothing is picked. Any other value is an index into patients.
     */
    int currentChecked = -1;
    String patientName;
    ChoosePatientAdapter choosePatientAdapter;
    RealmResults<Patient> patients;
    Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_choose_patient);
        initView();
        Intent intent = getIntent();
        if (intent != null) {
            patientName = intent.getStringExtra("patientName");
        }
        this.setPageName("ztx_page_choose_patient");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPatientList();
    }

    /**
     * Picks the first patient whose name equals patientName. If none matches, currentChecked keeps
     * its earlier value. A patient with a null name would make equals throw.
     */
    private void getPatientList() {
        realm.beginTransaction();
        patients = realm.where(Patient.class).findAll();
        Patient patient;
        for (int i = 0; i < patients.size(); i++) {
            patient = patients.get(i);
            if (patient.getName().equals(patientName)) {
                currentChecked = i;
                choosePatientAdapter.setCurrentId(currentChecked);
                break;
            }
        }
        realm.commitTransaction();
        // The results are handed to the adapter after the transaction commits.
        choosePatientAdapter.setPatients(patients);
    }

    private void initView() {
        realm = Realm.getDefaultInstance();
        listView = (ListView) findViewById(R.id.remind_choose_patient_listView);
        choosePatientAdapter = new ChoosePatientAdapter(this);
        listView.setAdapter(choosePatientAdapter);
        title = (TextView) findViewById(R.id.text_title);
        title.setText("选择用药人");
        button = (Button) findViewById(R.id.image_title_right);
        button.setBackgroundResource(R.drawable.home_add);
        button.setText("");
        listView.setOnItemClickListener(this);
        listView.setOnHierarchyChangeListener(this);
        // The popup's patient action opens AddPatientActivity, and its medicine action does
        // nothing.
        chooseAddPopupWindow = new ChooseAddPopupWindow(this, ChooseAddPopupWindow.Function.PATIENT);
        chooseAddPopupWindow.setOnClickFor(new ChooseAddPopupWindow.OnClickFor() {
            @Override
            public void goToPatient() {
                RemindAddPatientActivity.this.startActivity(new Intent(RemindAddPatientActivity.this, AddPatientActivity.class));
            }

            @Override
            public void goToMedicine() {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (currentChecked != -1 && currentChecked != i) {
            // getChildAt indexes the attached row views, counted from the first visible row. A null
            // result means the picked row is scrolled away, and it is skipped.
            View v = listView.getChildAt(currentChecked - listView.getFirstVisiblePosition());
            if (v != null) {
                CheckBox check = (CheckBox) v.findViewById(R.id.remind_choose_patient_checkBox);
                check.setChecked(false);
            }
        }
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.remind_choose_patient_checkBox);
        // Tapping the checked row clears the choice. Tapping another row checks it and returns
        // right away through onBackPressed.
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            currentChecked = -1;
        } else {
            checkBox.setChecked(true);
            currentChecked = i;
            onBackPressed();
        }

    }

    /**
     * For the title-bar button id it opens AddPatientActivity, and other ids are ignored.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.image_title_right:
                startActivity(new Intent(this, AddPatientActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With a row picked, its name goes back with OK. Otherwise CANCEL is set. Either way the
        // result is set before super finishes.
        if (currentChecked != -1) {
            Intent intent = new Intent();
            intent.putExtra("patientName", patients.get(currentChecked).getName());
            setResult(ResultCode.OK, intent);
        } else {
            setResult(ResultCode.CANCEL);
        }
        super.onBackPressed();
    }

    @Override
    public void onChildViewAdded(View view, View view1) {
        // Re-checks the picked row each time a row view is attached, so a preselection made before
        // layout shows once rows exist.
        if (currentChecked != -1) {
            View v = listView.getChildAt(currentChecked - listView.getFirstVisiblePosition());
            if (v != null) {
                CheckBox check = (CheckBox) v.findViewById(R.id.remind_choose_patient_checkBox);
                if(!check.isChecked()) {
                    check.setChecked(true);
                }
            }
        }
    }

    @Override
    public void onChildViewRemoved(View view, View view1) {

    }

    @Override
    public void dismissAllDialog() {
        // The popup is dismissed only if it exists and is showing.
        if (chooseAddPopupWindow != null && chooseAddPopupWindow.isShowing()) {
            chooseAddPopupWindow.dismiss();
        }
    }
}
