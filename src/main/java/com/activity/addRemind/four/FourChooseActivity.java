/*
 * Builds a one-off medication reminder. The user picks a patient, a delay from now, remarks and up
 * to ten medicines. Saving writes a MedicationRecord of type 4 in a Realm transaction, registers
 * one notification with NotificationHelper and arms an alarm for it. A handler message then closes
 * the screen. Patient and medicine choices come back through onActivityResult, and edits to a
 * listed medicine rely on the row position stored in changeId by onItemClick.
 */
package com.activity.addRemind.four;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.addRemind.RemindAddMedicineActivity;
import com.activity.addRemind.RemindAddPatientActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseMedicineAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.util.AlarmSetting;
import com.util.MeasureListView;
import com.util.RealmUtil;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.view.RemindSpacePicker;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MedicineUtil;
import realm.manager.NotificationId;
import realm.manager.Patient;

public class FourChooseActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher, Realm.Transaction, DoHandler, AdapterView.OnItemClickListener {
    TextView title;
    LinearLayout whenRemind;
    EditText remarks;
    Button addMedicine;
    TextView save;
    TextView choosePatient, whenText;
    ListView listView;

    /**
     * Created lazily on the first medicine result. It stays null until then, so getHaveMedicine
     * returns null while nothing has been added.
     */
    List<MedicineUtil> medicineList;

    OneChooseMedicineAdapter oneChooseMedicineAdapter;

    /**
     * Defaults to "我". checkData puts this default back if a patient result ever leaves the name
     * null or empty.
     */
    String patientName = "我";

    RemindSpacePicker remindSpacePicker;
    /**
     * Stays null until the space picker completes, and checkData blocks saving while it is null or
     * empty.
     */
    String remindTime;
    Realm realm;
    /**
     * Set in execute and read later in the same transaction by setNotificationList, so the record
     * and its notification share one creation stamp.
     */
    String createdAt;

    TextView textCount;
    /**
     * Parallel to spaceMinutes: the picker reports an index into options, and the same index
     * selects the delay in minutes. For example, index 4 gives 90.
     */
    String[] options = {"15分钟后", "30分钟后", "45分钟后", "1小时后", "1小时30分钟后", "2小时后"};
    int[] spaceMinutes = {15, 30, 45, 60, 90, 120};

    NotificationHelper notificationHelper;

    @Override
    public void removeAllHandlerNeed() {

    }

    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        // Setting the field to null afterwards makes initDialog build a new dialog the next time
        // it runs.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;
    }

    AlertDialog alertDialog;
    @Override
    public void initDialog() {
        super.initDialog();
        // The dialog cannot be cancelled, so its only exit is the positive button, which finishes
        // the activity.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(
                    "亲爱的用户，服药时间到点时，我们会自动发送短信，提醒用药人服药。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false);
            alertDialog = builder.create();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_four_choose);
        initView();
        setDoHandler(this);
        setPageName("ztx_page_mode_add_four");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    public void initView() {
        // This instance is used both for the save transaction and for the manual transactions in
        // processMedicine.
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);
        save = (TextView) findViewById(R.id.image_title_right);
        save.setText("保存");
        save.setOnClickListener(this);
        title = (TextView) findViewById(R.id.text_title);
        title.setText(getString(R.string.mode_four));
        choosePatient = (TextView) findViewById(R.id.four_choose_patient);
        choosePatient.setOnClickListener(this);
        whenRemind = (LinearLayout) findViewById(R.id.four_choose_when);
        whenRemind.setOnClickListener(this);
        whenText = (TextView) findViewById(R.id.four_choose_whenText);
        remarks = (EditText) findViewById(R.id.four_choose_remarks);
        remarks.addTextChangedListener(this);
        addMedicine = (Button) findViewById(R.id.four_choose_addMedicine);
        addMedicine.setOnClickListener(this);
        textCount = (TextView) findViewById(R.id.four_choose_count);
        listView = (ListView) findViewById(R.id.four_choose_listView);
        oneChooseMedicineAdapter = new OneChooseMedicineAdapter(this);
        listView.setAdapter(oneChooseMedicineAdapter);
        listView.setOnItemClickListener(this);

        remindSpacePicker = new RemindSpacePicker(this, options);
        remindSpacePicker.setOnComplete(new RemindSpacePicker.OnComplete() {
            @Override
            public void onComplete(int index, String option) {
                Calendar calendar = Calendar.getInstance();
                // The delay is counted from the moment the picker completes, not from save time.
                // At 09:50, choosing index 2 adds 45 minutes, so the reminder time becomes 10:35;
                // the date is kept, so a delay past midnight lands on the next day.
                calendar.add(Calendar.MINUTE, spaceMinutes[index]);
                remindTime = TimeUtil.getDateYearToM(calendar.getTimeInMillis());
                whenText.setText(remindTime);
            }
        });

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                // The dialog is shown before the record is written, and the write runs
                // synchronously on this thread.
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
            case R.id.four_choose_patient:
                intent.setClass(FourChooseActivity.this,
                        RemindAddPatientActivity.class);
                intent.putExtra("patientName", patientName);
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.four_choose_when:
                remindSpacePicker.show();
                break;
            case R.id.four_choose_addMedicine:
                // Caps the list at ten entries, counted through the adapter, before the medicine
                // picker opens.
                if (oneChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                    return;
                }
                // Passes the names already chosen, or null when the list is empty, to the medicine
                // picker.
                intent.putExtra("haveMedicine",getHaveMedicine());
                intent.setClass(FourChooseActivity.this,
                        RemindAddMedicineActivity.class);
                startActivityForResult(intent, RequestCode.MEDICINE);
                break;
            default:
                break;
        }
    }

    public String[] getHaveMedicine() {
        String[] names = null;
        // Returns null rather than an empty array when no medicine has been chosen.
        if (medicineList != null && medicineList.size() > 0) {
            names = new String[medicineList.size()];
            for (int i = 0; i < medicineList.size(); i++) {
                MedicineUtil medicineUtil = medicineList.get(i);
                names[i] = medicineUtil.getName();
            }
        }
        return names;
    }

    private void createMedicationRecord() {
        realm.executeTransaction(FourChooseActivity.this);
    }

    private boolean checkData() {
        if (patientName == null || "".equals(patientName)) {
            patientName = "我";
        }

        // This is the only hard requirement for saving; a missing patient falls back to the
        // default name instead of failing.
        if (remindTime == null || "".equals(remindTime)) {
            ToastUtil.show(this, "请设置提醒时间");
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current length against 140, so five typed characters display as "5/140".
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Runs inside realm.executeTransaction, so every createObject call here and in the helpers
     * belongs to one transaction.
     */
    @Override
    public void execute(Realm realm) {
        MedicationRecord medicationRecord = realm.createObject(MedicationRecord.class);
        // createdAt must be assigned before setNotificationList runs, because the notification
        // copies it.
        createdAt = TimeUtil.getDate();
        medicationRecord.setCreatedAt(createdAt);
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(4);
        // The record is linked from both sides: it is added to the patient's list and also points
        // back to the patient.
        Patient patient = RealmUtil.getPatient(realm, patientName);
        patient.getMedicationRecordRealmList().add(medicationRecord);
        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        // Must run before setAlarm, because setAlarm only walks the notification ids that this
        // call attaches to the record.
        setNotificationList(realm, medicationRecord);
        setAlarm(medicationRecord);
        // Message 1 is handled in doMessage, which shows a success toast and finishes the
        // activity.
        handlerMessage(1);
    }

    private void setNotificationList(Realm realm, MedicationRecord medicationRecord) {
        Notification notification = new Notification();
        notification.setContent(patientName + "该吃药啦~！" + getMedicineNames() + "医嘱：" + medicationRecord.getAdvice());
        // Appends ":00" seconds to the reminder's date and time.
        notification.setDate(remindTime + ":00");
        notification.setCreatedAt(createdAt);
        // The id returned by the helper is the link between the stored notification and the alarm.
        int id = notificationHelper.addNotification(notification);

        // Stores that id as a Realm object on the record, so later code can find the alarm it
        // belongs to.
        NotificationId notificationId = realm.createObject(NotificationId.class);
        notificationId.setId(id);
        medicationRecord.getNotificationIdRealmResults().add(notificationId);
    }

    public void setAlarm(MedicationRecord medicationRecord) {
        AlarmSetting alarmSetting = new AlarmSetting(this);
        // One ticker is started per stored notification id, and this screen always stores exactly
        // one.
        for (NotificationId notificationId : medicationRecord.getNotificationIdRealmResults()) {
            alarmSetting.startOneTicker(notificationId.getId(), notificationHelper);
        }

    }

    /**
     * Joins the chosen medicines as name(count unit) and ends with a full stop, e.g. A(2X)、B(1Y)。;
     * empty while none is chosen.
     */
    public String getMedicineNames() {
        String medicineNameString = "";
        if (medicineList != null) {
            for (MedicineUtil medicineUtil : medicineList) {
                medicineNameString += (medicineNameString.length() > 0 ? "、" : "") + medicineUtil.getName()
                        + "(" + medicineUtil.getCount() + medicineUtil.getUnit() + ")";
            }
        }
        return medicineNameString.length() > 0 ? medicineNameString + "。" : medicineNameString;
    }

    private RealmList<MedicineItem> getMedicineItemList(Realm realm) {

        RealmList<MedicineItem> medicineItemRealmList = new RealmList<MedicineItem>();

        // One item per chosen medicine, or one without a medicine while none is chosen; each
        // carries remindTime with seconds. They must be created in the transaction's realm.
        List<MedicineUtil> chosen = medicineList != null && medicineList.size() > 0
                ? medicineList : Collections.singletonList(new MedicineUtil());
        for (MedicineUtil medicineUtil : chosen) {
            MedicineItem item = realm.createObject(MedicineItem.class);
            item.setMedicine(medicineUtil.getMedicine());
            item.setCount(medicineUtil.getCount());
            item.setTimes(remindTime + ":00");
            medicineItemRealmList.add(item);
        }

        return medicineItemRealmList;
    }

    @Override
    public void doMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ToastUtil.show(this, "添加提醒成功");
                finish();
                break;
            default:
                break;
        }
    }

    private void processPatient(int changeStatus, Intent data) {
        switch (changeStatus) {
            // Result 30 means a patient was picked; both the name and the visible label change.
            case ResultCode.OK:// 得到选择的病人
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                    choosePatient.setText(patientName);
                }
                break;
            // Result 32 means a patient was added; only the stored name changes, and the label is
            // left as it was.
            case ResultCode.CHANGE:// 添加病人
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                }
                break;
            default:
                break;
        }
    }

    private void processMedicine(int changeStatus, Intent data) {
        switch (changeStatus) {
            case ResultCode.OK:// 得到选择的药
                if (data != null) {
                    // The list is created here so the first added medicine has somewhere to go.
                    if (medicineList == null)
                        medicineList = new ArrayList<MedicineUtil>();
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).contains("name", name).findFirst();
                    // A count missing from the result defaults to 1.
                    int count = data.getIntExtra("count", 1);
                    MedicineUtil medicineUtil = new MedicineUtil();
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
                    medicineList.add(medicineUtil);
                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    // After each change the adapter gets the whole list again, and the ListView
                    // height is recomputed from its rows.
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.CHANGE:// 修改已添加的药
                if (data != null) {
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).contains("name", name).findFirst();
                    int count = data.getIntExtra("count", 1);
                    // Result 32 edits the row whose position onItemClick saved in changeId.
                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.DELETE:// 删除药
                // Result 33 removes the row at changeId, so the adapter and the remaining
                // positions shift down by one.
                medicineList.remove(changeId);
                oneChooseMedicineAdapter.setMedicineList(medicineList);
                MeasureListView.setListViewHeightBasedOnChildren(listView);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode.PATIENT:// 选择病人
                // The request code picks the handler, and the result code is passed on as the kind
                // of change.
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:// 选择药物
                processMedicine(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Position of the row last tapped, read when result 32 or 33 returns.
     */
    int changeId;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Saved before launching so the returned result can be applied to this row. The intent
        // flags edit mode and carries the current name and count.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        intent.putExtra("name", medicineList.get(position).getName());
        intent.putExtra("count", medicineList.get(position).getCount());
        intent.setClass(FourChooseActivity.this, RemindAddMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

}
