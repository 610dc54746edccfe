/*
 * Builds a repeating medication reminder: the user picks a patient, up to ten medicines, a start
 * time, a repeat count and an interval, then saves. Saving validates the form and opens a Realm
 * transaction that builds a MedicationRecord linked to its medicines and patient, then sends it to
 * the server. The transaction stays open until the server reply is routed to doMessage, which
 * commits it and then schedules one local notification and alarm per computed time, or cancels it
 * on failure. The isCommit flag tracks that open transaction across callbacks, onStop and back
 * presses; the function field tells the shared picker callbacks which field to fill.
 */
package com.activity.addRemind.three;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.activity.addRemind.RemindAddMedicineActivity;
import com.activity.addRemind.RemindAddPatientActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseMedicineAdapter;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.util.AlarmSetting;
import com.util.HttpResultProcess;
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

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MedicineUtil;
import realm.manager.NotificationId;
import realm.manager.Patient;

/**
 * Screen that edits and saves a repeating reminder; it is its own click, picker, list-item, text,
 * toggle and message handler.
 */
public class ThreeChooseActivity extends BaseActivity
        implements View.OnClickListener, RemindTimePicker.OnComplete,
        AdapterView.OnItemClickListener, TextWatcher, DoHandler, ToggleButton.OnToggleChanged {

    /**
     * Record created inside the pending transaction; doMessage later reuses it to create
     * notifications and alarms once the server accepts it.
     */
    MedicationRecord medicationRecord;

    String createdAt;
    TextView title, save, choosePatient, startText, repeatText,
            spaceText, textCount, balance;
    EditText remarks;

    Realm realm;
    NotificationHelper notificationHelper;

    List<MedicineUtil> medicineList;

    /**
     * function is 0 after opening the start-time picker and 1 after opening the interval picker,
     * so each onComplete path only accepts its own picker; changeId is the list position being
     * edited or removed.
     */
    int function = 0, changeId;
    String patientName, startTime;
    LinearLayout start, repeat, space;
    RemindTimePicker remindTimePicker;
    RemindSpacePicker remindCountPicker;
    RemindSpacePicker remindSpacePicker;

    /**
     * Interval in minutes for each index the interval picker reports, e.g. index 2 gives 90
     * minutes between reminders.
     */
    final int[] spaceMinute = new int[]{30, 60, 90, 120, 150, 180};
    /**
     * Indexed in step with counts, so picking the label at index 10 stores a repeatTimes of 20.
     */
    final int[] times = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30};
    final String[] counts = new String[]{"1次", "2次", "3次", "4次", "5次",
            "6次", "7次", "8次", "9次", "10次", "20次", "30次"};

    /**
     * Zero means no count has been chosen yet, which checkData rejects.
     */
    int repeatTimes;
    /**
     * Minutes between consecutive reminders; it stays 0 until the interval picker reports a choice
     * while function is 1.
     */
    int spaceTime;

    ListView listView;
    OneChooseMedicineAdapter oneChooseMedicineAdapter;
    Button addMedicine;

    /**
     * Drops the reference after dismissing, so the next initDialog builds a fresh dialog.
     */
    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    @Override
    public void removeAllHandlerNeed() {

    }

    /**
     * Not cancelable; its only button closes the whole screen.
     */
    AlertDialog alertDialog;

    @Override
    public void initDialog() {
        super.initDialog();
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("亲爱的用户，服药时间到点时，我们会自动发送短信，提醒用药人服药。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ThreeChooseActivity.this.finish();
                        }
                    });
            builder.setCancelable(false);
            alertDialog = builder.create();
        }
    }

    ToggleButton isSms;

    /**
     * initView runs before setDoHandler and getBalance, so every view exists before any message or
     * balance reply can touch it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_three_choose);
        initView();
        setDoHandler(this);
        setPageName("ztx_page_mode_add_three");
        getBalance();
    }

    /**
     * Looks up the views, wires the listeners and creates the three pickers and the medicine
     * adapter; it also opens the Realm instance that every later transaction uses.
     */
    public void initView() {
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);

        save = (TextView) findViewById(R.id.image_title_right);
        save.setText("保存");
        save.setOnClickListener(this);

        balance = (TextView) findViewById(R.id.one_choose_balance);

        title = (TextView) findViewById(R.id.text_title);
        title.setText(getString(R.string.mode_three));

        choosePatient = (TextView) findViewById(R.id.three_choose_patient);
        choosePatient.setOnClickListener(this);

        start = (LinearLayout) findViewById(R.id.three_choose_startTime);
        start.setOnClickListener(this);
        startText = (TextView) findViewById(R.id.three_choose_startText);

        repeat = (LinearLayout) findViewById(R.id.three_choose_times);
        repeat.setOnClickListener(this);
        repeatText = (TextView) findViewById(R.id.three_choose_repeatText);

        space = (LinearLayout) findViewById(R.id.three_choose_space);
        space.setOnClickListener(this);
        spaceText = (TextView) findViewById(R.id.three_choose_spaceText);

        remarks = (EditText) findViewById(R.id.three_choose_remarks);
        remarks.addTextChangedListener(this);
        textCount = (TextView) findViewById(R.id.three_choose_count);

        addMedicine = (Button) findViewById(R.id.three_choose_addMedicine);
        addMedicine.setOnClickListener(this);

        remindTimePicker = new RemindTimePicker(this);
        remindTimePicker.setOnComplete(this);

        remindCountPicker = new RemindSpacePicker(this, counts);
        remindCountPicker.setOnComplete(new RemindSpacePicker.OnComplete() {
            @Override
            public void onComplete(int index, String option) {
                // index points into counts, so times maps it to the number of repeats and
                // option is the label shown.
                repeatTimes = times[index];
                repeatText.setText(option);
            }
        });

        remindSpacePicker = new RemindSpacePicker(this);
        remindSpacePicker.setOnComplete(new RemindSpacePicker.OnComplete() {
            @Override
            public void onComplete(int index, String option) {
                // This picker's callback only applies after the interval row was clicked, because
                // function is 1 only then.
                if (function == 1) {
                    spaceTime = spaceMinute[index];
                    spaceText.setText(option);
                }
            }
        });

        listView = (ListView) findViewById(R.id.three_choose_listView);
        oneChooseMedicineAdapter = new OneChooseMedicineAdapter(this);
        listView.setAdapter(oneChooseMedicineAdapter);
        // Resizes the list to its rows; the same call follows every change to the medicine list.
        MeasureListView.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(this);

        isSms = (ToggleButton) findViewById(R.id.one_choose_auto);
        isSms.setOnToggleChanged(this);
    }

    /**
     * Save validates the form and then builds and sends the record; request code 20 returns from
     * the patient screen and 22 from the medicine screen, and onActivityResult dispatches on those
     * codes.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
            case R.id.three_choose_patient:
                intent.setClass(this, RemindAddPatientActivity.class);
                intent.putExtra("patientName", patientName);
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.three_choose_startTime:
                remindTimePicker.show();
                // Records that the time picker was opened last so onComplete stores the time as
                // the start time.
                function = 0;
                break;
            case R.id.three_choose_space:
                remindSpacePicker.show();
                function = 1;
                break;
            case R.id.three_choose_times:
                remindCountPicker.show();
                break;
            case R.id.three_choose_addMedicine:
                // Enforces the ten-medicine limit per reminder before opening the medicine screen.
                if (oneChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                } else {
                    intent.putExtra("haveMedicine", getHaveMedicine());
                    intent.setClass(this, RemindAddMedicineActivity.class);
                    startActivityForResult(intent, RequestCode.MEDICINE);
                }
                break;
        }
    }

    /**
     * Returns the names already in the list so the medicine screen can see them; gives null, not
     * an empty array, when nothing has been added.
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

    /**
     * Realm does not allow nested transactions, so any transaction left open by an earlier
     * unanswered save is cancelled before a new one begins. The transaction is left open on
     * purpose; doMessage commits or cancels it once the server answers.
     */
    private void createMedicationRecord() {
        if (!isCommit) {
            realm.cancelTransaction();
        }
        realm.beginTransaction();
        isCommit = false;
        medicationRecord = realm.createObject(MedicationRecord.class);
        createdAt = TimeUtil.getDate();
        medicationRecord.setCreatedAt(createdAt);
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(3);
        medicationRecord.setAutoSMS(isSms.isToggleOn());

        // Links the new record back to each chosen medicine and, below, to the patient looked up
        // by name, so the links exist from both sides.
        for (MedicineUtil medicineUtil : medicineList) {
            medicineUtil.getMedicine().getMedicationRecordRealmList().add(medicationRecord);
        }
        Patient patient = RealmUtil.getPatient(realm, patientName);
        patient.getMedicationRecordRealmList().add(medicationRecord);
        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());

        // Without a network the same what 0 path as a server failure runs, which cancels the
        // transaction just opened.
        if (NetworkUtil.isNetworkAvailable(this)) {
            showDialog();
            RemindNetUtil.addNotification(getClient(), medicationRecord, httpResultProcess, true);
        } else {
            Message message = new Message();
            message.what = 0;
            message.obj = "请检查网络";
            handlerMessage(message);
        }
    }

    /**
     * Checks run in a fixed order and only the first missing field is reported; the interval is
     * judged by its label text rather than by spaceTime.
     */
    private boolean checkData() {
        boolean value = false;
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
            value = true;
        }
        return value;
    }

    /**
     * Result codes 30 and 32 are handled the same way: both take the returned patient name and
     * show it.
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
                    choosePatient.setText(patientName);
                }
                break;
        }
    }

    /**
     * Result 30 appends a new medicine, 32 replaces the entry at changeId and 33 removes it; 32
     * and 33 only come back after onItemClick has set changeId, so medicineList already exists
     * then.
     */
    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    if (medicineList == null) {
                        medicineList = new ArrayList<>();
                    }
                    String name = data.getStringExtra("name");
                    realm.beginTransaction();
                    // The medicine is looked up by the name the add screen returned; a missing
                    // count extra defaults to 1.
                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();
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
                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();
                    int count = data.getIntExtra("count", 1);
                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setCount(count);
                    medicineUtil.setMedicine(medicine);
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
        }
    }

    /**
     * Routes results by the request codes used in onClick and onItemClick; other codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so processMedicine knows which entry a change or removal result refers to.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        intent.putExtra("name", medicineList.get(position).getName());
        intent.putExtra("count", medicineList.get(position).getCount());
        intent.setClass(this, RemindAddMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the remark length against a 140 limit, e.g. 12 characters gives 12/140.
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onComplete(String time) {
        // Only the start-time picker reports here, and function 0 confirms it was the one opened;
        // the label prefixes today's date.
        if (function == 0) {
            startTime = time;
            startText.setText(TimeUtil.getYearMonDay() + " " + startTime);
        }
    }

    /**
     * Runs in its own transaction, so it must come after the record's transaction is committed. It
     * splits the same time list stored in each MedicineItem and adds one Notification per time
     * through notificationHelper. The id it returns is kept as a NotificationId on the record,
     * which setAlarm then reads.
     */
    private void setNotificationList(Realm realmInstance, MedicationRecord medicationRecord) {
        realmInstance.beginTransaction();
        String[] date = getTimes().split(",");
        for (int i = 0; i < date.length; i++) {
            Notification notification = new Notification();
            notification.setContent(patientName + "该吃药啦~！"
                    + getMedicineNames() + "医嘱：" + medicationRecord.getAdvice());
            notification.setDate(date[i]);
            notification.setCreatedAt(createdAt);
            int id = notificationHelper.addNotification(notification);
            NotificationId notificationId = realmInstance.createObject(NotificationId.class);
            notificationId.setId(id);
            medicationRecord.getNotificationIdRealmResults().add(notificationId);
        }
        realmInstance.commitTransaction();
    }

    /**
     * Joins each medicine as name(count unit) and ends the list with a full stop, e.g. two entries
     * give A(2X)、B(1Y)。
     */
    public String getMedicineNames() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < medicineList.size(); i++) {
            MedicineUtil medicineUtil = medicineList.get(i);
            if (i != 0)
                stringBuilder.append("、");
            stringBuilder.append(medicineUtil.getName())
                    .append("(").append(String.valueOf(medicineUtil.getCount()))
                    .append(medicineUtil.getUnit()).append(")");
        }
        stringBuilder.append("。");
        return stringBuilder.toString();
    }

    /**
     * Starts one alarm per notification id stored on the record, so it depends on
     * setNotificationList having run first.
     */
    public void setAlarm(MedicationRecord medicationRecord) {
        AlarmSetting alarmSetting = new AlarmSetting(this);
        for (NotificationId id : medicationRecord.getNotificationIdRealmResults()) {
            alarmSetting.startOneTicker(id.getId(), notificationHelper);
        }
    }

    /**
     * Creates a MedicineItem for each chosen medicine inside the open transaction; every item gets
     * the same comma-separated time list.
     */
    private RealmList<MedicineItem> getMedicineItemList(Realm realmInstance) {
        RealmList<MedicineItem> medicineItems = new RealmList<>();
        for (MedicineUtil medicineUtil : medicineList) {
            MedicineItem medicineItem = realmInstance.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(getTimes());
            medicineItems.add(medicineItem);
        }
        return medicineItems;
    }

    /**
     * startTime is expected as hour:minute. The first entry is today's date with the start time
     * and seconds 00, followed by repeatTimes more entries, one per interval. So the list always
     * holds repeatTimes + 1 times: start 08:00, interval 30, 2 repeats gives 08:00, 08:30 and
     * 09:00.
     */
    private String getTimes() {
        StringBuilder builder = new StringBuilder();
        builder.append(TimeUtil.getYearMonDay()).append(" ").append(startTime).append(":00");
        String str[] = startTime.split(":");
        int hour = Integer.parseInt(str[0]);
        int minute = Integer.parseInt(str[1]);
        int addMinute = spaceTime;
        for (int i = 0; i < repeatTimes; i++) {
            builder.append(",").append(getTimes(i + 1, hour, minute, addMinute));
        }
        return builder.toString();
    }

    /**
     * Sets today's calendar to the start time and adds i intervals of minutes; Calendar.add
     * carries past midnight, so start 23:30 with a 60-minute interval gives 00:30 the next day for
     * i = 1.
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
     * False only while a transaction opened by createMedicationRecord is waiting for the server;
     * every path that ends it sets this back to true.
     */
    boolean isCommit = true;

    /**
     * Turns save-request results into message codes handled in doMessage: failed and error give 0,
     * succeed gives 1 with message as the toast text, and noLogin gives -1.
     */
    HttpResultProcess httpResultProcess = new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message messages = new Message();
            messages.what = 0;
            messages.obj = message;
            handlerMessage(messages);
        }

        @Override
        public void succeed(String message, String data) {
            Message messages = new Message();
            messages.what = 1;
            messages.obj = message;
            handlerMessage(messages);
        }

        @Override
        public void error(String message) {
            Message messages = new Message();
            messages.what = 0;
            messages.obj = "请检查网络";
            handlerMessage(messages);
        }

        @Override
        public void noLogin(String message) {
            Message messages = new Message();
            messages.what = -1;
            messages.obj = message;
            handlerMessage(messages);
        }
    };

    /**
     * Same code mapping as the save callbacks except success, which reads the score field into a
     * what 3 message (if parsing fails, obj is left null), and failed and error, which give 4.
     */
    HttpResultProcess balanceProcess = new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message messages = new Message();
            messages.what = 4;
            messages.obj = message;
            handlerMessage(messages);
        }

        @Override
        public void succeed(String url, String message) {
            Message messages = new Message();
            messages.what = 3;
            try {
                JSONObject jsonObject = new JSONObject(message);
                String score = jsonObject.getString("score");
                messages.obj = score;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlerMessage(messages);
        }

        @Override
        public void error(String message) {
            Message messages = new Message();
            messages.what = 4;
            messages.obj = "请检查网络";
            handlerMessage(messages);
        }

        @Override
        public void noLogin(String message) {
            Message messages = new Message();
            messages.what = -1;
            messages.obj = message;
            handlerMessage(messages);
        }
    };

    /**
     * Codes -1 and 0 cancel any pending record transaction; code 1 commits it before creating
     * notifications, because setNotificationList opens a transaction of its own. The screen closes
     * after code 1 even when nothing was pending. Code 3 shows the balance in smaller text, code 4
     * a balance failure.
     */
    @Override
    public void doMessage(Message message) {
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
                // A failed balance request only shows its message; a pending save is left to
                // its own reply.
                ToastUtil.show(this, (String) message.obj);
                break;
            case 1:
                ToastUtil.show(this, (String) message.obj);
                if (!isCommit) {
                    realm.commitTransaction();
                    isCommit = true;
                    setNotificationList(realm, medicationRecord);
                    setAlarm(medicationRecord);
                }
                this.finish();
                break;
            case 3:
                String content = "自动短信提醒" + "<small>(余额" + message.obj + ")</small>";
                balance.setText(Html.fromHtml(content));
                break;
        }
    }

    /**
     * Leaving the screen discards an unanswered save; if the success reply then arrives, isCommit
     * is already true, so code 1 only closes the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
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

    /**
     * Cancels any pending record before leaving so the Realm instance is not left mid-transaction.
     */
    @Override
    public void onBackPressed() {
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        super.onBackPressed();
    }

    boolean showSms = true;

    /**
     * Only switching on asks for confirmation; choosing the negative button turns the toggle back
     * off, and the toggle state is read when the record is built.
     */
    @Override
    public void onToggle(boolean on) {
        this.showSms = true;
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
                    })
                    .show();
        }
    }

    /**
     * Requests the account balance with no parameters; the reply reaches balanceProcess and is
     * shown through doMessage code 3.
     */
    public void getBalance() {
        Map<String, String> map = new HashMap<>();
        RechargeUtil.getBalance(getClient(), map, balanceProcess);
    }
}
