/*
 * Lets the user add or edit one medicine in a medication reminder: choose the medicine on another
 * screen, enter a dose count, and pick one to four doses a day. The dose times appear in a list
 * adapter. onCreate calls initView, then initPopupWindow, then initData. initData fills in the
 * fields in edit mode, picker choices reset the adapter to default times, and the save button
 * checks the input before returning name, count and times through setResult. The Realm instance
 * opened in initView supplies the selected medicine and is closed in onDestroy.
 */
package com.activity.addRemind.two;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.addRemind.RemindChooseMedicineActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseTimeAdapter;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.view.RemindCountPicker;
import com.torvitra.BaseActivity;

import io.realm.Realm;

import realm.manager.Medicine;

import torvitra.model.TorviTraModel;

/**
 * /添加用药提醒
 */
public class TwoChooseMedicineActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,RemindCountPicker.OnComplete {

    TextView title;
    Button save;

    TextView chooseMedicine;

    TextView name;
    TextView unit;

    TextView textTimes;

    LinearLayout times;
    RemindCountPicker remindCountPicker;
    /**
     * Zero-based choice of how many doses a day, so index i means i+1 doses; the picker sets it,
     * and so does the length of the times passed in for editing.
     */
    int currentIndex;
    /**
     * Labels for the dose-count index, matched position by position with the default schedules in
     * TorviTraModel.TIME.
     */
    String[] TIMES = {"1次", "2次", "3次", "4次",};

    EditText count;

    ListView listView;
    OneChooseTimeAdapter oneChooseTimeAdapter;
    Button delete;


    /**
     * Names already in the reminder, read from the "haveMedicine" extra; checkedMedicine uses them
     * to block adding the same medicine twice.
     */
    String[] medicines;

    /**
     * Opened in initView and closed in onDestroy; the medicine field is always queried from this
     * instance.
     */
    Realm realm;
    Medicine medicine;

    boolean isChange;//是否修改

    /**
     * Returns true only when the selected medicine's name appears in the "haveMedicine" list the
     * caller passes when adding. It returns false when that list is null or empty, and it expects
     * medicine to be non-null.
     */
    public boolean checkedMedicine() {
        boolean result = false;
        if (medicines == null || medicines.length == 0) {
            return result;
        }
        for (String tag : medicines) {
            if (tag.equals(medicine.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Must run before initData, which writes to title, delete, count and the adapter created here.
     */
    public void initView() {
        realm = Realm.getDefaultInstance();
        save = (Button) findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");
        title = (TextView) findViewById(R.id.text_title);
        title.setText("添加药品");
        chooseMedicine = (TextView) findViewById(R.id.two_add_medicine_choose);
        chooseMedicine.setOnClickListener(this);
        name = (TextView) findViewById(R.id.two_add_medicine_name);
        unit = (TextView) findViewById(R.id.two_add_medicine_unit);
        textTimes = (TextView) findViewById(R.id.two_add_medicine_times);
        times = (LinearLayout) findViewById(R.id.two_add_medicine_time);
        times.setOnClickListener(this);
        count = (EditText) findViewById(R.id.two_add_medicine_count);
        listView = (ListView) findViewById(R.id.two_add_medicine_listView);
        listView.setOnItemClickListener(this);
        // currentIndex is still 0 here, so the adapter starts with the one-dose schedule from
        // TorviTraModel.TIME[0]. initData may replace it later.
        oneChooseTimeAdapter = new OneChooseTimeAdapter(TorviTraModel.TIME[currentIndex], this);
        listView.setAdapter(oneChooseTimeAdapter);
        delete = (Button) findViewById(R.id.two_add_medicine_delete);
        delete.setOnClickListener(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_add_medicine);
        initView();
        initPopupWindow();
        initData();
        setPageName("ztx_page_remind_add_medicine");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in initView, so medicine should not be read after this point.
        realm.close();
    }


    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Null when the caller omits the extra; checkedMedicine then accepts any medicine.
        medicines = intent.getStringArrayExtra("haveMedicine");
        if (intent.getBooleanExtra("isChange", false)) {
            isChange = true;
            title.setText("修改药品");
            delete.setVisibility(View.VISIBLE);
            // Uses a count of 1 when the extra is missing; appending "" turns the int into text
            // for the EditText.
            count.setText(intent.getIntExtra("count", 1) + "");
            String medicineName = intent.getStringExtra("name");
            realm.beginTransaction();
            medicine = realm.where(Medicine.class).equalTo("name", medicineName).findFirst();
            name.setText(medicineName);
            unit.setText("(单位" + medicine.getUnit() + ")");
            realm.commitTransaction();
            String[] medicineTimes = intent.getStringArrayExtra("times");
            if (medicineTimes != null && medicineTimes.length > 0) {
                // The index comes from the length of the passed times: {"08:00","12:00","18:00"}
                // has length 3, giving index 2 and the label "3次". The array needs 1 to 4 entries
                // to stay within TIMES.
                currentIndex = medicineTimes.length - 1;
                // The adapter shows the stored times instead of the default schedule.
                oneChooseTimeAdapter.setTimer(medicineTimes);
                textTimes.setText(TIMES[currentIndex]);
            }
        }

    }

    public void initPopupWindow() {
        // Offers four choices, matching the four TIMES labels; the chosen index comes back through
        // onComplete.
        remindCountPicker = new RemindCountPicker(this, 4);
        remindCountPicker.setOnComplete(this);
    }

    @Override
    public void onClick(View v) {
        // One Intent per click: save uses it as the result, and the choose case uses it to start
        // the chooser.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                // Save checks run in order (medicine chosen, count not blank, no duplicate, times
                // in order); the first failure shows a toast and keeps the screen open.
                if (medicine == null) {
                    ToastUtil.show(this, "请选择药品");
                    return;
                }
                if (count.getText().toString().trim().equals("")) {
                    ToastUtil.show(this, "请输入用量");
                    return;
                }
                if (checkedMedicine()) {
                    ToastUtil.show(this, "请不要选择已经添加的药品");
                    return;
                }
                if (!checkedTime()) {
                    ToastUtil.show(this, "时间设置错误");
                    return;
                }
                intent.putExtra("name", medicine.getName());
                try {
                    // The count is parsed after the other checks; text such as "2a" fails here, so
                    // no result is set and the screen stays open.
                    intent.putExtra("count", Integer.parseInt(count.getText().toString().trim()));
                } catch (Exception e) {
                    ToastUtil.show(this, "请输入合法数字");
                    return;
                }
                intent.putExtra("times", TimeUtil.getRemindTimes(oneChooseTimeAdapter.getTimer()));
                // Returning CHANGE or OK tells the caller whether an existing entry was edited or
                // a new one added.
                if (isChange) {
                    setResult(ResultCode.CHANGE, intent);
                } else {
                    setResult(ResultCode.OK, intent);
                }
                finish();
                break;
            case R.id.two_add_medicine_choose:
                intent.setClass(this, RemindChooseMedicineActivity.class);
                // The current name is sent only after a medicine has been picked; the first choice
                // sends none.
                if (medicine != null) {
                    intent.putExtra("name", medicine.getName());
                }
                startActivityForResult(intent, RequestCode.CHOOSE_MEDICINE);
                break;
            case R.id.two_add_medicine_time:
                remindCountPicker.show();
                break;
            case R.id.two_add_medicine_delete:
                // Only the confirm button returns the DELETE result and closes the screen; cancel
                // has no listener and just dismisses.
                new CustomAlertDialog(this)
                        .setPositive("确定", new CustomAlertDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("medicineId", 2);
                                setResult(ResultCode.DELETE, intent);
                                finish();
                            }
                        }).setNegative("取消", null)
                        .setMessage("是否删除已添加药品")
                        .show();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so every returned result goes to processMedicine.
        processMedicine(resultCode, data);
    }

    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            // Only an OK result with data replaces the medicine; any other result code leaves the
            // previous choice and labels as they were.
            case ResultCode.OK:
                if (data != null) {
                    String medicineName = data.getStringExtra("name");
                    realm.beginTransaction();
                    medicine = realm.where(Medicine.class).equalTo("name", medicineName).findFirst();
                    name.setText(medicineName);
                    unit.setText("(单位" + medicine.getUnit() + ")");
                    realm.commitTransaction();
                }
                break;
        }
    }

    @Override
    public void onComplete(int index) {
        // The index must stay within 0..3, because it indexes TIMES and is used to pick the
        // default schedule from TorviTraModel.TIME.
        currentIndex = index;
        textTimes.setText(TIMES[currentIndex]);
        oneChooseTimeAdapter.setTimer(TorviTraModel.TIME[currentIndex]);
    }

    /**
     * Adjacent times must not go backwards, and equal neighbours pass: ["08:00","07:30"] fails
     * because compare returns true, while a single time or an empty array passes.
     */
    public boolean checkedTime() {
        boolean result = true;
        String[] times = oneChooseTimeAdapter.getTimer();
        if (times.length == 1) return result;
        for (int i = 0; i < times.length - 1; i++) {
            if (compare(times[i], times[i + 1])) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true only when head is strictly later than foot, comparing hours first and then
     * minutes. For "12:30" and "12:15" the hours are equal and 30 > 15, so it returns true. Both
     * strings need the "hours:minutes" digit form, or parseInt throws.
     */
    public boolean compare(String head, String foot) {
        String[] heads = head.split(":");
        String[] foots = foot.split(":");
        int hh = Integer.parseInt(heads[0]), fh = Integer.parseInt(foots[0]);
        int hm = Integer.parseInt(heads[1]), fm = Integer.parseInt(foots[1]);
        if (hh > fh) {
            return true;
        } else if (hh == fh) {
            if (hm > fm) {
                return true;
            }
        }
        return false;
    }
}
