/*
 * Loads one stored interval-type medication reminder, selected by the "createdAt" extra, and lets
 * the user edit or delete it. onCreate opens Realm and fills the form from the stored record:
 * patient, first dose time, interval, repeat count, advice and medicines. It also requests the
 * account balance. Pickers and child activities then change only in-memory fields and the medicine
 * list. Saving or deleting opens a Realm write transaction and leaves it open; doMessage later
 * commits it when the server or offline path reports success, or cancels it on failure. The
 * isCommit flag marks whether such a transaction is pending, and every exit path cancels a pending
 * one.
 */
package com.activity.addRemind.three;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.addRemind.RemindAddMedicineActivity;
import com.activity.addRemind.RemindAddPatientActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseMedicineAdapter;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.util.AlarmSetting;
import com.util.HttpResultProcess;
import com.util.MapJsonReverse;
import com.util.MeasureListView;
import com.util.NetworkUtil;
import com.util.RealmUtil;
import com.util.RechargeUtil;
import com.util.RemindNetUtil;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.view.RemindSpacePicker;
import com.view.RemindTimePicker;
import com.view.togglebutton.zcw.togglebutton.ToggleButton;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import realm.manager.FailureRequest;
import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MedicineUtil;
import realm.manager.NotificationId;
import realm.manager.Patient;

/**
 * One instance receives clicks, remark text changes, start-time picks, medicine row taps, handler
 * messages and SMS toggle changes, so all UI state lives in these fields.
 */
public class ThreeDetailActivity extends BaseActivity implements
        View.OnClickListener, TextWatcher, RemindTimePicker.OnComplete,
        AdapterView.OnItemClickListener, DoHandler, ToggleButton.OnToggleChanged {

    /**
     * function 0表示起始时间的选择框，1为间隔的选择框
     */
    int function = 0;

    TextView title, save, choosePatient, startTimeText, spaceText, timesText,
            textCount;
    EditText remarks;
    ListView listView;
    Button delete, addMedicine;
    CustomAlertDialog customAlertDialog;
    Realm realm;
    ToggleButton isSms;


    /**
     * Position of the medicine row last tapped in onItemClick. processMedicine uses it to replace
     * (result 32) or remove (result 33) that entry when the edit screen returns.
     */
    int changeId;

    /**
     * createdAt is the record key for every Realm query, for the delete request and for each
     * rebuilt notification.
     */
    String createdAt, mobile;

    /**
     * Managed record loaded by createMedicationRecord. doMessage case 1 reuses it after committing
     * to rebuild alarms, so it must be assigned before a success message arrives.
     */
    MedicationRecord medicationRecord;

    String patientName;
    LinearLayout startLayout, spaceLayout, repeatLayout;

    /**
     * 选择时间和间隔
     */
    RemindTimePicker remindTimePicker;
    RemindSpacePicker remindSpacePicker, remindCountPicker;

    /**
     * Parallel to options and to the interval picker's own list: picker index i means
     * spaceMinute[i] minutes, so index 3 selects "120分钟" and 120 minutes.
     */
    final int[] spaceMinute = new int[]{30, 60, 90, 120, 150, 180};
    /**
     * Picked start time in "HH:mm" form. getTimes splits it on ':' and parses both halves, so it
     * must keep that shape.
     */
    String startTime;

    String[] options = {"30分钟", "60分钟", "90分钟", "120分钟", "150分钟", "180分钟"};
    /**
     * Parallel to counts: picker index 10 shows "20次" and sets repeatTimes to 20.
     */
    final int[] times = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30};
    final String[] counts = new String[]{"1次", "2次", "3次", "4次", "5次", "6次", "7次", "8次", "9次", "10次", "20次", "30次"};

    /**
     * repeatTimes counts the doses after the first one; spaceTime is the gap between doses in
     * minutes.
     */
    int repeatTimes, spaceTime;

    /**
     * Turns network callbacks into handler messages that reach doMessage. Code 1 commits the
     * pending save, 0 cancels it with a toast, and -1 cancels it and shows the login dialog.
     * error() replaces the server content with a fixed network-check text.
     */
    HttpResultProcess httpResultProcess = new HttpResultProcess() {
        @Override
        public void failed(String msg) {
            Message message = new Message();
            message.what = 0;
            message.obj = msg;
            handlerMessage(message);
        }

        @Override
        public void succeed(String msg, String data) {
            Message message = new Message();
            message.what = 1;
            message.obj = msg;
            handlerMessage(message);
        }

        @Override
        public void error(String content) {
            Message message = new Message();
            message.what = 0;
            message.obj = "请检查网络";
            handlerMessage(message);
        }

        @Override
        public void noLogin(String msg) {
            Message message = new Message();
            message.what = -1;
            message.obj = msg;
            handlerMessage(message);
        }

    };

    /**
     * Same routing as httpResultProcess except on success, which posts code 2. That code commits
     * the pending deletion without rebuilding alarms, because the record no longer exists.
     */
    HttpResultProcess deleteProcess = new HttpResultProcess() {
        @Override
        public void failed(String msg) {
            httpResultProcess.failed(msg);
        }

        @Override
        public void succeed(String msg, String data) {
            Message message = new Message();
            message.what = 2;
            message.obj = msg;
            handlerMessage(message);
        }

        @Override
        public void error(String content) {
            httpResultProcess.error(content);
        }

        @Override
        public void noLogin(String msg) {
            httpResultProcess.noLogin(msg);
        }

    };

    /**
     * 关闭所有对话框
     */
    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        // The dialog is both dismissed and nulled, so the next delete click builds a fresh
        // confirmation dialog.
        if (customAlertDialog != null && customAlertDialog.isShowing()) {
            customAlertDialog.dismiss();
        }
        customAlertDialog = null;
    }

    /**
     * 不需要取消handler中的东西
     */
    @Override
    public void removeAllHandlerNeed() {

    }

    @Override
    public void initDialog() {
        super.initDialog();
    }

    public void showLoading() {
        showDialog();
    }

    /**
     * Deletes the reminder locally inside a new transaction, then asks the server to delete it.
     * The local deletion stays uncommitted until doMessage commits it (code 2) or rolls it back
     * (codes 0 and -1).
     */
    public void delete() {
        // Any transaction still open from an earlier unanswered save or delete is cancelled first,
        // because Realm rejects a nested beginTransaction.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        realm.beginTransaction();
        isCommit = false;
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class)
                .equalTo("createdAt", createdAt).findFirst();
        // Alarms and notification rows stay until the server confirms (code 2), so a refused
        // delete keeps a reminder that still rings.
        medicationRecord.getMedicineItemRealmList().clear();
        medicationRecord.getNotificationIdRealmResults().clear();
        // The patient name and mobile are copied into locals because the record is removed from
        // Realm below, yet the delete request still needs them.
        String patientName = medicationRecord.getPatient().getName();
        String mobile = medicationRecord.getPatient().getMobile();
        RealmUtil.deleteMedicationRecord(realm, createdAt);

        showLoading();
        RemindNetUtil.delNotification(getClient(), createdAt, mobile, patientName,
                deleteProcess, NetworkUtil.isNetworkAvailable(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_three_detail);
        Intent intent = getIntent();
        // goMain decides whether onBackPressed reopens HomeActivity.
        if (intent != null) {
            createdAt = intent.getStringExtra("createdAt");
            goMain = intent.getBooleanExtra("goMain", false);
        }
        initView();
        setDoHandler(this);
        setPageName("ztx_page_remind_detail");
        // The balance reply arrives as message code 3 and fills the SMS balance label.
        getBalance();
    }

    /**
     * Reads the stored record into the form. The transaction opened here wraps only reads and view
     * updates, and it is committed at the end.
     */
    public void setMedicineRecord() {
        if (createdAt != null && !"".equals(createdAt)) {
            realm.beginTransaction();
            notificationHelper = new NotificationHelper(this);
            MedicationRecord medicationRecord = RealmUtil.getMedicationRecord(realm, createdAt);
            patientName = medicationRecord.getPatient().getName();
            choosePatient.setText(patientName);
            title.setText(patientName + "的服药");
            isSms.setToggle(medicationRecord.isAutoSMS());
            mobile = medicationRecord.getPatient().getMobile();
            // Every medicine item shares one comma-separated time list, so the first item's list
            // describes the whole schedule. At least two entries are expected, because times[1] is
            // read.
            String[] times = medicationRecord.getMedicineItemRealmList().get(0)
                    .getTimes().split(",");
            // The first five characters are kept as the "HH:mm" value that getTimes later splits.
            startTime = TimeUtil.getTime(times[0]).substring(0, 5);

            // The label keeps the first 16 characters of the first dose.
            startTimeText.setText(times[0].substring(0, 16));

            // The interval comes from the first two doses. It is then treated as minutes by
            // getChooseIndex and getTimes.
            spaceTime = getSpaceTime(times[0], times[1]);

            spaceText.setText(options[getChooseIndex(spaceTime)]);
            // The list holds the first dose plus the repeats, so a list of 4 entries gives
            // repeatTimes 3. This matches getTimes, which writes repeatTimes + 1 entries.
            repeatTimes = times.length - 1;

            timesText.setText(repeatTimes + "次");

            remarks.setText(medicationRecord.getAdvice());
            // Managed items are copied into plain MedicineUtil objects, so edits stay in memory
            // until a save writes new MedicineItems.
            medicineList = new ArrayList<MedicineUtil>();
            for (MedicineItem medicineItem : medicationRecord
                    .getMedicineItemRealmList()) {
                MedicineUtil medicineUtil = new MedicineUtil();
                medicineUtil.setCount(medicineItem.getCount());
                medicineUtil.setMedicine(medicineItem.getMedicine());
                medicineUtil.setTimes(medicineItem.getTimes());
                medicineList.add(medicineUtil);
            }
            oneChooseMedicineAdapter.setMedicineList(medicineList);
            MeasureListView.setListViewHeightBasedOnChildren(listView);

            realm.commitTransaction();
        } else {
            ToastUtil.show(this, "获取数据失败");
        }
    }

    /**
     * Linear search for an interval in spaceMinute. A value missing from the table returns index
     * 0; for example, 45 minutes shows "30分钟".
     */
    private int getChooseIndex(int space) {
        int k = 0;
        for (int i = 0; i < spaceMinute.length; i++) {
            if (spaceMinute[i] == space) {
                k = i;
                break;
            }
        }
        return k;
    }

    public int getSpaceTime(String time1, String time2) {
        return TimeUtil.minutesBetween(time1, time2);
    }

    List<MedicineUtil> medicineList;
    OneChooseMedicineAdapter oneChooseMedicineAdapter;


    NotificationHelper notificationHelper;

    TextView balance;

    public void initView() {
        // This Realm instance serves every later query and transaction. It must be opened before
        // setMedicineRecord runs at the end of this method.
        realm = Realm.getDefaultInstance();
        save = (TextView) findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");
        choosePatient = (TextView) findViewById(R.id.three_detail_patient);
        choosePatient.setOnClickListener(this);
        startTimeText = (TextView) findViewById(R.id.three_detail_startTime_text);
        spaceText = (TextView) findViewById(R.id.three_detail_space_text);
        timesText = (TextView) findViewById(R.id.three_detail_repeat_text);
        textCount = (TextView) findViewById(R.id.three_detail_count);
        title = (TextView) findViewById(R.id.text_title);
        balance = (TextView) findViewById(R.id.one_choose_balance);
        remarks = (EditText) findViewById(R.id.three_detail_remarks);
        remarks.addTextChangedListener(this);
        addMedicine = (Button) findViewById(R.id.three_detail_addMedicine);
        addMedicine.setOnClickListener(this);
        delete = (Button) findViewById(R.id.three_detail_delete);
        delete.setOnClickListener(this);
        startLayout = (LinearLayout) findViewById(R.id.three_detail_startTime);
        startLayout.setOnClickListener(this);
        spaceLayout = (LinearLayout) findViewById(R.id.three_detail_space);
        spaceLayout.setOnClickListener(this);
        repeatLayout = (LinearLayout) findViewById(R.id.three_detail_repeat);
        repeatLayout.setOnClickListener(this);
        remindTimePicker = new RemindTimePicker(this);
        remindTimePicker.setOnComplete(this);
        remindCountPicker = new RemindSpacePicker(this,
                counts);
        remindCountPicker.setOnComplete(new RemindSpacePicker.OnComplete() {
            @Override
            public void onComplete(int index, String option) {
                // The label shows the picked text, while repeatTimes takes the numeric value at
                // the same index from times.
                timesText.setText(option);
                repeatTimes = times[index];
            }
        });
        remindSpacePicker = new RemindSpacePicker(this);
        remindSpacePicker.setOnComplete(new RemindSpacePicker.OnComplete() {

            @Override
            public void onComplete(int index, String option) {
                // The function flag limits this callback to the interval picker; onClick sets the
                // flag to 1 when that picker opens.
                if (function == 1) {
                    spaceTime = spaceMinute[index];
                    spaceText.setText(option);
                }
            }
        });

        listView = (ListView) findViewById(R.id.three_detail_listView);
        oneChooseMedicineAdapter = new OneChooseMedicineAdapter(this);
        listView.setAdapter(oneChooseMedicineAdapter);
        listView.setOnItemClickListener(this);

        isSms = (ToggleButton) findViewById(R.id.one_choose_auto);
        // The toggle listener is attached only after setMedicineRecord has applied the stored SMS
        // state, so loading the form does not go through onToggle.
        setMedicineRecord();
        isSms.setOnToggleChanged(this);
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                // checkData shows a toast for the first missing field. On success the loading
                // dialog stays up until doMessage dismisses it.
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
            case R.id.three_detail_patient:
                intent.setClass(this, RemindAddPatientActivity.class);
                intent.putExtra("patientName", patientName);
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.three_detail_startTime:
                remindTimePicker.show();
                function = 0;
                break;
            case R.id.three_detail_space:
                remindSpacePicker.show();
                function = 1;
                break;
            case R.id.three_detail_repeat:
                remindCountPicker.show();
                break;
            case R.id.three_detail_addMedicine:
                // Caps a reminder at 10 medicines, using the adapter's count.
                if (oneChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                } else {
                    // getHaveMedicine returns null when no medicine is chosen, so the extra may be
                    // null.
                    intent.putExtra("haveMedicine", getHaveMedicine());
                    intent.setClass(this, RemindAddMedicineActivity.class);
                    startActivityForResult(intent, RequestCode.MEDICINE);
                }
                break;
            case R.id.three_detail_delete:
                // The confirmation dialog is built once and reused until dismissAllDialog clears
                // it.
                if (customAlertDialog == null) {
                    customAlertDialog = new CustomAlertDialog(this);
                    customAlertDialog.setTitle("提示");
                    customAlertDialog.setMessage(getString(R.string.dialog_delete_remind));
                    customAlertDialog.setPositive(getString(R.string.sure), new CustomAlertDialog.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            delete();
                        }
                    });
                    customAlertDialog.setNegative(getString(R.string.cancel),
                            null);
                }
                customAlertDialog.show();
                break;
        }
    }

    /**
     * Returns the chosen medicine names in list order, or null rather than an empty array when the
     * list is missing or empty.
     */
    public String[] getHaveMedicine() {
        String[] haveMedicine = null;
        if (medicineList != null && medicineList.size() > 0) {
            haveMedicine = new String[medicineList.size()];
            for (int i = 0; i < medicineList.size(); i++) {
                MedicineUtil medicineUtil = medicineList.get(i);
                haveMedicine[i] = medicineUtil.getName();
            }
        }
        return haveMedicine;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current remark length against 140; no length limit is enforced in this method.
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onComplete(String time) {
        // Only the start-time picker sets function to 0. The label gets today's date from
        // TimeUtil.getYearMonDay, while startTime keeps just the picked time for getTimes.
        if (function == 0) {
            startTimeText.setText(TimeUtil.getYearMonDay() + " " + time);
            startTime = time;
        }
    }

    /**
     * Rewrites the stored record inside a transaction that is deliberately left open. The network
     * result, handled in doMessage, decides whether the changes are committed or rolled back.
     */
    private void createMedicationRecord() {
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        realm.beginTransaction();
        isCommit = false;
        medicationRecord = realm.where(MedicationRecord.class)
                .equalTo("createdAt", createdAt).findFirst();
        // Fresh MedicineItems are created from medicineList, and each one carries the full
        // schedule string built by getTimes.
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(3);
        medicationRecord.setAutoSMS(isSms.isToggleOn());
        Patient patient = RealmUtil.getPatient(realm, patientName);
        // The record leaves its former patient's list. The contains checks stop repeated saves
        // from adding duplicate back-links on the patient or on each medicine.
        if (medicationRecord.getPatient() != null && medicationRecord.getPatient() != patient) {
            medicationRecord.getPatient().getMedicationRecordRealmList().remove(medicationRecord);
        }
        if (patient != null
                && !patient.getMedicationRecordRealmList().contains(
                medicationRecord)) {
            patient.getMedicationRecordRealmList().add(medicationRecord);
        }
        for (MedicineUtil medicineUtil : medicineList) {
            Medicine medicine = medicineUtil.getMedicine();
            if (!medicine.getMedicationRecordRealmList().contains(
                    medicationRecord)) {
                medicine.getMedicationRecordRealmList().add(medicationRecord);
            }
        }

        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());

        // Online, the change waits for httpResultProcess. Offline, the edit request is stored as a
        // FailureRequest inside the same transaction, and code 1 is posted at once so the local
        // save commits as a success.
        if (NetworkUtil.isNetworkAvailable(this)) {
            RemindNetUtil.changeNotification(getClient(), medicationRecord, httpResultProcess,
                    true);
        } else {
            FailureRequest failureRequest = realm.createObject(FailureRequest.class);
            Map<String, String> map = RemindNetUtil.getMedicationRecordMap(medicationRecord);
            failureRequest.setJson(MapJsonReverse.toJson(map));
            failureRequest.setUrl("/Record/editRecord");
            handlerMessage(1);
        }

    }

    /**
     * Validates in a fixed order and reports only the first problem. For example, with no patient
     * and no medicines, only the patient toast appears.
     */
    private boolean checkData() {
        boolean isFinish = false;
        if (patientName == null || "".equals(patientName)) {
            ToastUtil.show(this, "请选择用药人");
        } else if (repeatTimes == 0) {
            ToastUtil.show(this, "请选择重复次数");
        } else if (medicineList == null || medicineList.size() == 0) {
            ToastUtil.show(this, "请选择药品");
        } else if (startTime == null || "".equals(startTime)) {
            ToastUtil.show(this, "请设置起始时间");
        } else if (TextUtils.isEmpty(spaceText.getText().toString())) {
            ToastUtil.show(this, "请设置间隔时间");
        } else {
            isFinish = true;
        }
        return isFinish;
    }

    /**
     * Result 30 updates both the name and its label; result 32 updates only the name. Other result
     * codes leave the patient unchanged.
     */
    private void processPatient(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                    choosePatient.setText(patientName);
                }
                break;
            case ResultCode.CHANGE:
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                }
                break;
        }
    }

    /**
     * Result 30 appends a new medicine, 33 removes the row at changeId, and 32 replaces the row at
     * changeId. Medicines are looked up in Realm by the returned name, and the count defaults to
     * 1.
     */
    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    if (medicineList == null) {
                        medicineList = new ArrayList<>();

                    }
                    String name = data.getStringExtra("name");
                    // Each transaction here wraps only a lookup and list changes in memory; it is
                    // committed at the end of its branch.
                    realm.beginTransaction();

                    Medicine medicine = realm.where(Medicine.class)
                            .equalTo("name", name).findFirst();

                    int count = data.getIntExtra("count", 1);
                    MedicineUtil medicineUtil = new MedicineUtil();
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
                    medicineList.add(medicineUtil);

                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.DELETE:
                medicineList.remove(changeId);
                oneChooseMedicineAdapter.setMedicineList(medicineList);
                MeasureListView.setListViewHeightBasedOnChildren(listView);
                break;
            case ResultCode.CHANGE:
                if (data != null) {
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();

                    Medicine medicine = realm.where(Medicine.class)
                            .equalTo("name", name).findFirst();

                    int count = data.getIntExtra("count", 1);

                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setCount(count);
                    medicineUtil.setMedicine(medicine);

                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 is the patient picker and 22 the medicine screen; both onClick and
        // onItemClick use 22.
        switch (requestCode) {
            case RequestCode.PATIENT:
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:
                processMedicine(resultCode, data);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position is remembered so the edit result can target the same row. The isChange
        // extra tells the medicine screen that this is an edit.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        intent.putExtra("name", medicineList.get(position).getName());
        intent.putExtra("count", medicineList.get(position).getCount());
        intent.setClass(this, RemindAddMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    /**
     * Stops one alarm per stored notification id. It must run before those ids are cleared or
     * replaced.
     */
    public void cancelAlarm(MedicationRecord medicationRecord,
                            AlarmSetting alarmSetting) {
        for (NotificationId notificationId : medicationRecord
                .getNotificationIdRealmResults()) {
            alarmSetting.stopTicker(notificationId.getId());
        }
    }

    /**
     * Replaces the record's notifications with one per dose time from getTimes, storing each new
     * id as a NotificationId. It opens its own transaction, so it may only run after any save
     * transaction has been committed.
     */
    private void setNotificationList(Realm realm,
                                     MedicationRecord medicationRecord) {
        realm.beginTransaction();
        notificationHelper.deleteNotification(medicationRecord
                .getNotificationIdRealmResults());
        medicationRecord.getNotificationIdRealmResults().clear();
        String[] date = getTimes().split(",");
        for (int i = 0; i < date.length; i++) {
            Notification notification = new Notification();
            // Each text combines the patient name, the medicine summary from getMedicineNames and
            // the record's advice.
            notification.setContent(patientName + "该吃药啦~！"
                    + getMedicineNames() + "医嘱："
                    + medicationRecord.getAdvice());
            notification.setDate(date[i]);
            notification.setCreatedAt(createdAt);
            int id = notificationHelper.addNotification(notification);

            NotificationId notificationId = realm.createObject(NotificationId.class);
            notificationId.setId(id);
            medicationRecord.getNotificationIdRealmResults().add(
                    notificationId);

        }
        realm.commitTransaction();
    }

    /**
     * Joins the medicines as name(countunit) separated by "、" and ends with "。". With two
     * medicines the result is "name(countunit)、name(countunit)。".
     */
    public String getMedicineNames() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < medicineList.size(); i++) {
            MedicineUtil medicineUtil = medicineList.get(i);
            if (i != 0) {
                builder.append("、");
            }
            builder.append(medicineUtil.getName()).append("(")
                    .append(String.valueOf(medicineUtil.getCount()))
                    .append(medicineUtil.getUnit()).append(")");
        }
        builder.append("。");
        return builder.toString();
    }

    /**
     * Starts one alarm per notification id, so setNotificationList must have refreshed the ids
     * first.
     */
    public void setAlarm(MedicationRecord medicationRecord,
                         AlarmSetting alarmSetting) {
        for (NotificationId notificationId : medicationRecord
                .getNotificationIdRealmResults()) {
            alarmSetting
                    .startOneTicker(notificationId.getId(), notificationHelper);
        }
    }

    private RealmList<NotificationId> getNotificationList(Realm realm) {
        return null;
    }

    private RealmList<MedicineItem> getMedicineItemList(Realm realm) {
        RealmList<MedicineItem> realmList = new RealmList<MedicineItem>();
        for (MedicineUtil medicineUtil : medicineList) {
            MedicineItem medicineItem = realm.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(getTimes());
            realmList.add(medicineItem);
        }
        return realmList;
    }

    /**
     * Builds the comma-separated dose schedule. The first entry is today at startTime with ":00",
     * followed by repeatTimes later doses. For example, with startTime "08:00", spaceTime 30 and
     * repeatTimes 3, the later doses fall today at 08:30, 09:00 and 09:30, each formatted by
     * TimeUtil.getDate.
     */
    private String getTimes() {
        StringBuilder builder = new StringBuilder();
        builder.append(TimeUtil.getYearMonDay()).append(" ").append(startTime).append(":00");
        String[] times = startTime.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        int addMinute = spaceTime;
        for (int i = 0; i < repeatTimes; i++) {
            builder.append(",");
            builder.append(getTimes(i + 1, hour, minute, addMinute));
        }
        return builder.toString();
    }

    /**
     * Dose i is today's date at the start hour and minute, plus i * addMinute minutes.
     * Calendar.add rolls into the next day when needed, so 23:30 plus 60 minutes becomes 00:30 on
     * the following day.
     */
    private String getTimes(int i, int hour, int minute, int addMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.MINUTE, i * addMinute);
        return TimeUtil.getDate(calendar.getTimeInMillis());
    }

    /**
     * isCommit is true when no write transaction from delete or createMedicationRecord is pending;
     * both methods set it to false after opening one.
     */
    boolean isCommit = true;
    boolean showSms = true;
    /**
     * Set from the "goMain" extra in onCreate and read only by onBackPressed.
     */
    boolean goMain = false;

    @Override
    public void doMessage(Message message) {
        // Dialogs are dismissed first, so the loading dialog closes for every reply.
        dismissAllDialog();
        switch (message.what) {
            case -1:
                showLoginDialog((String) message.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 0:
                ToastUtil.show(this, (String) message.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 4:
                // A failed balance request only shows its message; a pending save or delete
                // is left to its own reply.
                ToastUtil.show(this, (String) message.obj);
                break;
            case 1:
                ToastUtil.show(this, (String) message.obj);
                // The save is committed first, because setNotificationList opens its own
                // transaction. Then the old alarms are stopped, the notifications rebuilt from the
                // new schedule, and the new alarms started. The screen finishes even when no
                // transaction was pending.
                if (!isCommit) {
                    realm.commitTransaction();
                    isCommit = true;
                    AlarmSetting alarmSetting = new AlarmSetting(this);
                    cancelAlarm(medicationRecord, alarmSetting);
                    setNotificationList(realm, medicationRecord);
                    setAlarm(medicationRecord, alarmSetting);
                }
                finish();
                break;
            case 2:
                ToastUtil.show(this, (String) message.obj);
                if (!isCommit) {
                    realm.commitTransaction();
                    isCommit = true;
                    for (Notification n : notificationHelper.getNotification(createdAt)) new AlarmSetting(this).stopTicker(n.getId());
                    notificationHelper.deleteNotification(createdAt);
                }
                finish();
                break;
            case 3:
                // Shows the balance in a smaller font through Html.fromHtml. obj is null if the
                // balance JSON could not be parsed.
                String content = "自动短信提醒<small>(余额" + message.obj + ")</small>";
                balance.setText(Html.fromHtml(content));
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen rolls back any save or delete that has not yet been answered.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onBackPressed() {
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity to the front and clears the
        // activities above it.
        if (goMain) {
            Intent in = new Intent(this,HomeActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        }
        super.onBackPressed();
    }


    @Override
    public void onToggle(boolean on) {
        showSms = true;
        // Only switching on asks for confirmation. Choosing "不要" turns the toggle back off, while
        // "确定" keeps it on.
        if (on) {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("是否开启自动短信提醒\n每条短信0.09元，如果账户\n没有余额会自动关闭")
                    .setPositive("确定", null)
                    .setNegative("不要", new CustomAlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isSms.setToggle(false);
                        }
                    }).show();
        }
    }

    public void getBalance() {
        // The balance request sends an empty parameter map; its reply goes to balanceProcess.
        Map<String, String> map = new HashMap<>();
        RechargeUtil.getBalance(getClient(), map, balanceProcess);
    }

    /**
     * Balance replies use the same message codes as httpResultProcess, except success posts code 3
     * with the "score" field and failures post code 4, which only shows a toast.
     */
    HttpResultProcess balanceProcess = new HttpResultProcess() {
        @Override
        public void failed(String msg) {
            Message message = new Message();
            message.what = 4;
            message.obj = msg;
            handlerMessage(message);
        }

        @Override
        public void succeed(String msg, String data) {
            Message message = new Message();
            message.what = 3;
            try {
                JSONObject jsonObject = new JSONObject(data);
                String score = jsonObject.getString("score");
                message.obj = score;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlerMessage(message);
        }

        @Override
        public void error(String content) {
            Message message = new Message();
            message.what = 4;
            message.obj = "请检查网络";
            handlerMessage(message);
        }

        @Override
        public void noLogin(String msg) {
            Message message = new Message();
            message.what = -1;
            message.obj = msg;
            handlerMessage(message);
        }

    };

}
