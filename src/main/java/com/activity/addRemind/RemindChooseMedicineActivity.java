/*
 * Lists every stored medicine so the user can pick one, which is returned to the caller as name
 * with ResultCode.OK. The name passed in preselects that medicine. The list is re-queried on each
 * resume, so medicines added through AddMedicineActivity appear on return.
 */
package com.activity.addRemind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.informationBase.AddMedicineActivity;
import com.adapter.ChooseMedicineAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.torvitra.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import realm.manager.Medicine;

public class RemindChooseMedicineActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    /**
     * Row index of the chosen medicine in medicines, or -1 when nothing is chosen; onBackPressed
     * turns -1 into ResultCode.CANCEL and any other value into the name at that index.
     */
    int currentChecked = -1;
    String medicineName;
    ChooseMedicineAdapter chooseMedicineAdapter;
    RealmResults<Medicine> medicines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_choose_medicine);
        // May be null when the caller passes no name; then equals in onResume never matches and no
        // row starts checked.
        medicineName = getIntent().getStringExtra("name");
        listView = (ListView) findViewById(R.id.remind_choose_medicine_listView);
        chooseMedicineAdapter = new ChooseMedicineAdapter(this);
        listView.setAdapter(chooseMedicineAdapter);
        listView.setOnItemClickListener(this);
        ((TextView) findViewById(R.id.text_title)).setText("选择药品");
        Button button = (Button) findViewById(R.id.image_title_right);
        button.setBackgroundResource(R.drawable.home_add);
        button.setText("");
        this.setPageName("ztx_page_choose_medicine");
    }

    @Override
    protected void onResume() {
        super.onResume();
        medicines = Realm.getDefaultInstance().where(Medicine.class).findAll();
        // Marks the first medicine whose name equals the passed one: with stored names Aspirin and
        // Ibuprofen and name Ibuprofen, currentChecked becomes 1. The break keeps a later
        // duplicate name from taking over.
        for (int i = 0; i < medicines.size(); i++) {
            if (medicines.get(i).getName().equals(medicineName)) {
                currentChecked = i;
                chooseMedicineAdapter.setCurrentId(i);
                break;
            }
        }
        chooseMedicineAdapter.setMedicines(medicines);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A tap both marks the row and leaves at once; onBackPressed reads currentChecked to build
        // the result, so it must be set before that call.
        currentChecked = i;
        chooseMedicineAdapter.setCurrentId(i);
        chooseMedicineAdapter.notifyDataSetChanged();
        onBackPressed();
    }

    /**
     * Opens AddMedicineActivity without asking for a result; the new medicine is picked up by the
     * query in onResume.
     */
    public void click(View view) {
        if (view.getId() == R.id.image_title_right) {
            startActivity(new Intent(this, AddMedicineActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // The name is read from medicines only when leaving, using the index into the most recent
        // query from onResume.
        if (currentChecked != -1) {
            Intent intent = new Intent();
            intent.putExtra("name", medicines.get(currentChecked).getName());
            setResult(ResultCode.OK, intent);
        } else {
            setResult(ResultCode.CANCEL);
        }
        super.onBackPressed();
    }
}
