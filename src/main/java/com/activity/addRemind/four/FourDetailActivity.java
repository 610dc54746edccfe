/*
 * Shows and edits one stored medication reminder, found by the "createdAt" intent extra. onCreate
 * reads the extras, and initView binds the views and loads the record from Realm into the fields
 * patientName, remindTime, mobile and the remarks box. Changes to the patient and the medicine
 * rows come back from child activities through onActivityResult. Saving runs this activity as a
 * Realm transaction (execute), which rewrites the record from those fields. Deleting cancels the
 * record's alarms and removes it. Both paths send message 1 to doMessage, which dismisses dialogs
 * and finishes.
 */
package com.activity.addRemind.four;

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

import com.activity.HomeActivity;
import com.activity.addRemind.RemindAddMedicineActivity;
import com.activity.addRemind.RemindAddPatientActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseMedicineAdapter;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.util.AlarmSetting;
import com.util.MeasureListView;
import com.util.RealmUtil;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.view.RemindSpacePicker;
import com.view.RemindTimePicker;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MedicineUtil;
import realm.manager.NotificationId;
import realm.manager.Patient;

/**
 * The activity is its own listener for clicks, text changes, list taps, handler messages and the
 * save transaction, so these callbacks share state only through the fields below.
 */
public class FourDetailActivity extends BaseActivity implements RemindTimePicker.OnComplete, View.OnClickListener, TextWatcher, Realm.Transaction, AdapterView.OnItemClickListener, DoHandler {

    /**
     * Key used by every MedicationRecord query here; when it is null or empty, setMedicineRecord
     * loads nothing.
     */
    String createdAt;
    String patientName;
    /**
     * Holds the stored times string after loading, or the date-time the interval picker gives;
     * save writes it into the new MedicineItem and the notification date.
     */
    String remindTime;
    RemindSpacePicker remindSpacePicker;
    EditText remarks;

    Realm realm;
    NotificationHelper notificationHelper;

    Button save;
    LinearLayout whenRemind;
    ListView listView;
    Button addMedicine;
    Button delete;
    CustomAlertDialog customAlertDialog;
    /**
     * Filled from the loaded patient's mobile; stays empty when no record was loaded.
     */
    String mobile = "";

    OneChooseMedicineAdapter oneChooseMedicineAdapter;

    /**
     * Backing rows for the medicine adapter; onItemClick and processMedicine index it by changeId.
     */
    List<MedicineUtil> medicineList;
    TextView textCount;
    TextView choosePatient;
    TextView whenText;
    TextView title;
    /**
     * Position of the last tapped medicine row, kept until its edit result returns under request
     * code 22.
     */
    int changeId;
    /**
     * Set from the "goMain" extra; when true, back navigation routes through HomeActivity.
     */
    boolean goMain = false;

    private void initView() {
        // The default Realm instance opened here serves all later queries and transactions, so it
        // must exist before setMedicineRecord runs at the end of this method.
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);

        save = findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");

        choosePatient = findViewById(R.id.four_detail_patient);
        choosePatient.setOnClickListener(this);
        whenText = findViewById(R.id.four_detail_whenText);
        textCount = findViewById(R.id.four_detail_count);
        title = findViewById(R.id.text_title);
        remarks = findViewById(R.id.four_detail_remarks);
        remarks.addTextChangedListener(this);
        whenRemind = findViewById(R.id.four_detail_when);
        whenRemind.setOnClickListener(this);
        addMedicine = findViewById(R.id.four_detail_addMedicine);
        addMedicine.setOnClickListener(this);
        delete = findViewById(R.id.four_detail_delete);
        delete.setOnClickListener(this);
        // Field initializers run before onCreate, so options and spaceMinutes are already set when
        // the picker is built.
        remindSpacePicker = new RemindSpacePicker(FourDetailActivity.this, options);
        remindSpacePicker.setOnComplete(new RemindSpacePicker.OnComplete() {

            @Override
            public void onComplete(int index, String option) {
                // The chosen index selects an offset from now, e.g. index 3 gives spaceMinutes[3]
                // = 60, so 14:20 becomes 15:20 (on the next day past midnight), and the label
                // shows that date and time.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, spaceMinutes[index]);
                remindTime = TimeUtil.getDate(c.getTimeInMillis());
                whenText.setText(remindTime.substring(0, 16));
            }
        });

        listView = findViewById(R.id.four_detail_listView);
        oneChooseMedicineAdapter = new OneChooseMedicineAdapter(this);
        listView.setAdapter(oneChooseMedicineAdapter);
        listView.setOnItemClickListener(this);

        // Called last because it writes into choosePatient, title, whenText and remarks, which
        // must already be bound.
        setMedicineRecord();
    }

    /**
     * Copies the stored record into the fields and views inside a Realm transaction. The record
     * must exist, must have a patient and at least one MedicineItem, and the first item's times
     * string must have at least 16 characters; otherwise these calls throw.
     */
    public void setMedicineRecord() {
        if (createdAt == null || "".equals(createdAt)) {
            ToastUtil.show(this,"获取数据失败");
        } else {
            realm.beginTransaction();
            MedicationRecord medicationRecord = RealmUtil.getMedicationRecord(realm, createdAt);
            patientName = medicationRecord.getPatient().getName();
            choosePatient.setText(patientName);
            title.setText(patientName + "的服药");
            mobile = medicationRecord.getPatient().getMobile();
            remindTime = medicationRecord.getMedicineItemRealmList().get(0).getTimes();
            whenText.setText(remindTime.substring(0,16));
            remarks.setText(medicationRecord.getAdvice());

            // Copies the stored medicines into rows; the item of a reminder without medicines holds
            // none and gives no row.
            medicineList = new ArrayList<>();
            for (MedicineItem medicineItem : medicationRecord.getMedicineItemRealmList()) {
                if (medicineItem.getMedicine() == null) continue;
                MedicineUtil medicineUtil = new MedicineUtil();
                medicineUtil.setMedicine(medicineItem.getMedicine());
                medicineUtil.setCount(medicineItem.getCount());
                medicineList.add(medicineUtil);
            }
            oneChooseMedicineAdapter.setMedicineList(medicineList);
            MeasureListView.setListViewHeightBasedOnChildren(listView);
            realm.commitTransaction();
        }
    }

    /**
     * Builds the delete confirmation only once because of the null check; onClick shows it only if
     * it was created here.
     */
    @Override
    public void initDialog() {
        super.initDialog();
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(this);
            customAlertDialog.setTitle("提示");
            customAlertDialog.setMessage(getString(R.string.dialog_delete_remind));
            customAlertDialog.setPositive(getString(R.string.sure), new CustomAlertDialog.OnClickListener() {
                @Override
                public void onClick(View dialog) {
                    // Delete runs before finish so the record and its alarms are removed while the
                    // activity and its Realm are still open.
                    delete();
                    finish();
                }
            });
            customAlertDialog.setNegative(getString(R.string.cancel),null);
        }
    }

    /**
     * Cancels alarms and deletes the notification rows while the NotificationId list is still
     * filled, and only then clears the id list and deletes the record, all in one transaction. showDialog and message 1 then
     * lead doMessage to dismiss and finish.
     */
    public void delete() {
        realm.beginTransaction();
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        AlarmSetting alarmSetting = new AlarmSetting(this);
        cancelAlarm(medicationRecord, alarmSetting);
        medicationRecord.getMedicineItemRealmList().clear();
        notificationHelper.deleteNotification(medicationRecord.getNotificationIdRealmResults());
        medicationRecord.getNotificationIdRealmResults().clear();
        RealmUtil.deleteMedicationRecord(realm, createdAt);
        realm.commitTransaction();
        showDialog();
        handlerMessage(1);
    }

    /**
     * Each stored notification id is passed to AlarmSetting.stopTicker; an empty list cancels
     * nothing.
     */
    public void cancelAlarm(MedicationRecord medicationRecord,AlarmSetting alarmSetting){
        for (NotificationId n : medicationRecord.getNotificationIdRealmResults()) {
            alarmSetting.stopTicker(n.getId());
        }
    }

    /**
     * The extras are read before initView because setMedicineRecord depends on createdAt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_four_detail);
        Intent intent = getIntent();
        if (intent != null) {
            createdAt = intent.getStringExtra("createdAt");
            goMain = intent.getBooleanExtra("goMain",false);
        }
        initView();
        // Registers this activity so that handlerMessage calls reach doMessage.
        setDoHandler(this);
        handlerMessage(COUNT_DOWN);
        setPageName("ztx_page_remind_detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onComplete(String time) {
    }

    /**
     * Parallel arrays: the label at index i matches spaceMinutes[i], so both must keep the same
     * length and order.
     */
    String[] options = new String[]{"15分钟后", "30分钟后", "45分钟后", "1小时后", "1小时30分钟后", "2小时后"};
    int[] spaceMinutes = {15, 30, 45, 60, 90, 120};

    /**
     * An empty patient name defaults to "我" rather than blocking the save; only a missing
     * remindTime stops it, with a toast.
     */
    private boolean checkData() {
        if (patientName == null || "".equals(patientName)) {
            patientName = "我";
        }
        if (remindTime == null || "".equals(remindTime)) {
            ToastUtil.show(this,"请设置提醒时间");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                if (checkData()) {
                    saveMedicationRecord();
                }
                break;
            case R.id.four_detail_when:
                remindSpacePicker.show();
                break;
            case R.id.four_detail_patient:
                intent.setClass(this, RemindAddPatientActivity.class);
                intent.putExtra("patientName", patientName);
                // Request code 20 routes the result to processPatient.
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.four_detail_addMedicine:
                // Caps the list at 10 adapter rows; at the limit the picker is not opened.
                if (oneChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this,"一个提醒最多添加10种药");
                    break;
                }
                // Passes the names already chosen, or null when there are none.
                intent.putExtra("haveMedicine", getHaveMedicine());
                intent.setClass(this, RemindAddMedicineActivity.class);
                startActivityForResult(intent, RequestCode.MEDICINE);
                break;
            case R.id.four_detail_delete:
                if (customAlertDialog != null) {
                    customAlertDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null, not an empty array, when medicineList is null or empty; names keep list order.
     */
    public String[] getHaveMedicine() {
        String medicineName[] = null;
        if (medicineList != null && medicineList.size() > 0) {
            medicineName = new String[medicineList.size()];
            for (int i = 0; i < medicineList.size(); i++) {
                MedicineUtil medicineUtil = medicineList.get(i);
                medicineName[i] = medicineUtil.getName();
            }
        }
        return medicineName;
    }

    private void saveMedicationRecord() {
        showDialog();
        // executeTransaction runs execute(Realm) on this thread and commits when it returns, so
        // the wait dialog is up for the whole write.
        realm.executeTransaction(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current length against 140, e.g. 25 characters shows "25/140"; the length is
        // not limited here.
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Runs inside the save transaction. It replaces the record's items with new ones holding the
     * listed medicines and remindTime. It unlinks the record from its former patient and links the
     * patient both ways, and the contains check stops a second entry in the patient's list. When no
     * patient matches patientName, the record's patient is set to null. The notification's alarm is
     * armed again for remindTime. Message 1 is queued and is handled after the commit.
     */
    @Override
    public void execute(Realm realm) {
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        medicationRecord.getMedicineItemRealmList().clear();
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        Patient patient = RealmUtil.getPatient(realm, patientName);
        if (medicationRecord.getPatient() != null && medicationRecord.getPatient() != patient) {
            medicationRecord.getPatient().getMedicationRecordRealmList().remove(medicationRecord);
        }
        if (patient != null && !patient.getMedicationRecordRealmList().contains(medicationRecord)) {
            patient.getMedicationRecordRealmList().add(medicationRecord);
        }
        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        setNotificationList(medicationRecord);
        new AlarmSetting(this).startOneTicker(medicationRecord.getNotificationIdRealmResults().get(0).getId(), notificationHelper);
        handlerMessage(1);
    }

    /**
     * Does nothing for status 0. Otherwise it needs at least one stored NotificationId. If the
     * helper still has that notification, its content and date are rewritten. If not, a new one is added,
     * dated remindTime, and its returned id is stored as a new NotificationId in place of the stale one.
     */
    private void setNotificationList(MedicationRecord medicationRecord){
        if(medicationRecord.getStatus()!=0){
            NotificationId notificationId = medicationRecord.getNotificationIdRealmResults().get(0);
            Notification notification = notificationHelper.getNotification(notificationId.getId());
            if(notification!=null){
                notification.setContent(patientName+"该吃药啦~！" + getMedicineNames()+"医嘱："+medicationRecord.getAdvice());
                notification.setDate(remindTime);
                notificationHelper.updateNotification(notification);
            }else {
                Notification newNotification = new Notification();
                newNotification.setContent(patientName + "吃" + getMedicineNames());
                newNotification.setDate(remindTime);
                newNotification.setCreatedAt(createdAt);
                int id = notificationHelper.addNotification(newNotification);
                NotificationId nId = realm.createObject(NotificationId.class);
                nId.setId(id);
                medicationRecord.getNotificationIdRealmResults().remove(notificationId);
                medicationRecord.getNotificationIdRealmResults().add(nId);
            }
        }
    }

    /**
     * Joins the listed medicines as name(count unit) and ends with a full stop, e.g. A(2X)、B(1Y)。;
     * empty while the list is.
     */
    public String getMedicineNames(){
        String names = "";
        for (MedicineUtil medicineUtil : medicineList) {
            names += (names.length() > 0 ? "、" : "") + medicineUtil.getName()
                    + "(" + medicineUtil.getCount() + medicineUtil.getUnit() + ")";
        }
        return names.length() > 0 ? names + "。" : names;
    }

    /**
     * createObject needs an open transaction, which execute supplies; the list holds one item per
     * listed medicine, or one without a medicine while none is listed, each carrying remindTime.
     */
    private RealmList<MedicineItem> getMedicineItemList(Realm realm) {
        RealmList<MedicineItem> medicineItemRealmList = new RealmList<>();
        List<MedicineUtil> chosen = medicineList.size() > 0 ? medicineList : Collections.singletonList(new MedicineUtil());
        for (MedicineUtil medicineUtil : chosen) {
            MedicineItem medicineItem = realm.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(remindTime);
            medicineItemRealmList.add(medicineItem);
        }
        return medicineItemRealmList;
    }

    /**
     * Result 30 updates both the name and its label, while 32 updates only the name; any other
     * code, or null data, changes nothing.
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
            default:
                break;
        }
    }

    /**
     * Result 30 appends a new row with the returned count (default 1). Result 32 sets the count of
     * row changeId, and 33 removes that row. Each case hands the list back to the adapter and
     * recomputes the ListView height through MeasureListView.
     */
    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    if(medicineList == null){
                        medicineList = new ArrayList<>();
                    }
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).contains("name", name).findFirst();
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
            case ResultCode.CHANGE:
                if (data != null) {
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).contains("name", name).findFirst();
                    int count = data.getIntExtra("count", 1);
                    // medicineList must already hold row changeId, which is true when the edit was
                    // opened from onItemClick.
                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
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
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode.PATIENT:
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:
                processMedicine(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Remembers the tapped row and opens the medicine editor in change mode with its current name
     * and count; the result returns under request code 22.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        intent.putExtra("name", medicineList.get(position).getName());
        intent.putExtra("count", medicineList.get(position).getCount());
        intent.setClass(this, RemindAddMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    /**
     * Message 1 closes the screen. COUNT_DOWN shows the minutes left until remindTime as
     * zero-padded hours and minutes, e.g. 75 minutes gives hour 1 and min 15, shown as "01:15后提醒".
     * Zero or fewer minutes shows the already-rung text. It then reposts itself every 10000 ms.
     */
    @Override
    public void doMessage(Message msg) {
        switch (msg.what){
            case 1:
                dismissAllDialog();
                finish();
                break;
            case COUNT_DOWN:
                Date date = new Date(TimeUtil.getStringToDate(remindTime));
                try {
                    int mins = TimeUtil.minutesBetween(date);
                    if(mins>0){
                        int hour = mins/60;
                        int min = mins%60;
                        whenText.setText((hour>=10?hour:"0"+hour)+":"+(min>=10?min:"0"+min)+"后提醒");
                    }else {
                        whenText.setText("已经响过啦");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // If the minute count can't be parsed, the label falls back to the first five
                    // characters of TimeUtil.getTime(remindTime).
                    whenText.setText(TimeUtil.getTime(remindTime).substring(0,5));
                }
                handlerMessage(COUNT_DOWN,10000L);
                break;
        }
    }

    /**
     * Message code for the countdown tick, distinct from 1, which closes the activity.
     */
    public static final int COUNT_DOWN = 100;

    @Override
    public void onBackPressed() {
        // When this activity was opened with goMain, it first brings up HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, then the normal back handling finishes this activity.
        if(goMain){
            Intent intent = new Intent(this,HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
