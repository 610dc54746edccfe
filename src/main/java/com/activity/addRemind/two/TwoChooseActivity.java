/*
 * Builds a medication reminder of record type 2. The user picks a patient, up to ten medicines
 * with their times, remarks, a repeat switch and an auto-SMS switch, then saves. Saving opens a
 * Realm transaction that stays open while the reminder is sent to the server. The network
 * callbacks turn the outcome into Message objects for handlerMessage, and doMessage acts on their
 * what codes: on success it commits, then builds local notifications and alarms; otherwise it
 * cancels. isCommit records whether that transaction is still open, and leaving the screen cancels
 * it. The SMS balance is fetched once at creation and shown in the SMS label.
 */
package com.activity.addRemind.two;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.addRemind.RemindAddPatientActivity;
import com.activity.addRemind.RequestCode;
import com.activity.addRemind.ResultCode;
import com.activity.addRemind.one.OneUtil;
import com.adapter.TwoChooseMedicineAdapter;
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
import com.view.togglebutton.zcw.togglebutton.ToggleButton;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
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

public class TwoChooseActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        AdapterView.OnItemClickListener, DoHandler, ToggleButton.OnToggleChanged {
    TextView title, choosePatient, save, textCount,balance;
    EditText remarks;
    Button addMedicine;
    ListView listView;
    ToggleButton toggleButton, isSms;
    TwoChooseMedicineAdapter twoChooseMedicineAdapter;
    /**
     * Stays null until the first medicine is added. Its order matches the adapter rows, so a row
     * position can be used as an index here.
     */
    List<MedicineUtil> medicineList;
    String patientName;
    /**
     * Position of the row being edited; set in onItemClick and read by processMedicine for result
     * codes 32 and 33.
     */
    int changeId;
    /**
     * Default Realm instance; every transaction in this screen, including the one spanning the
     * save request, runs on it.
     */
    Realm realm;
    /**
     * Timestamp of the current save; together with a time it is the key used to look up
     * notifications, so medicines due at the same time share one.
     */
    String createdAt;
    MedicationRecord medicationRecord;
    NotificationHelper notificationHelper;
    /**
     * False only while a save transaction begun in createMedicationRecord is neither committed nor
     * cancelled.
     */
    boolean isCommit = true;
    boolean showSms = true;
    /**
     * Built once by initDialog; its only button closes the screen.
     */
    AlertDialog alertDialog;

    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        // Cleared so that the next initDialog builds a fresh dialog.
        alertDialog = null;
    }

    @Override
    public void removeAllHandlerNeed() {

    }

    @Override
    public void initDialog() {
        super.initDialog();
        // Reused across calls and rebuilt only after dismissAllDialog has cleared it.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("亲爱的用户，服药时间到点时，我们会自动发送短信，" +
                    "提醒用药人服药。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
        setContentView(R.layout.fragment_two_choose);
        initView();
        // Registered before getBalance so the balance reply has a handler to reach.
        setDoHandler(this);
        setPageName("ztx_page_mode_add_two");
        getBalance();
    }

    public void initView() {
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);
        save = (TextView) findViewById(R.id.image_title_right);
        save.setText("保存");
        save.setOnClickListener(this);
        title = (TextView) findViewById(R.id.text_title);
        title.setText(getString(R.string.mode_two));
        choosePatient = (TextView) findViewById(R.id.two_choose_addPatient);
        choosePatient.setOnClickListener(this);
        remarks = (EditText) findViewById(R.id.two_choose_remarks);
        remarks.addTextChangedListener(this);
        textCount = (TextView) findViewById(R.id.two_choose_count);
        toggleButton = (ToggleButton) findViewById(R.id.two_choose_toggleButton);
        addMedicine = (Button) findViewById(R.id.two_choose_addMedicine);
        addMedicine.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.two_choose_listView);
        twoChooseMedicineAdapter = new TwoChooseMedicineAdapter(this);
        listView.setAdapter(twoChooseMedicineAdapter);
        // Called again after every change to the list so the view is re-measured for the current
        // row count.
        MeasureListView.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(this);
        isSms = (ToggleButton) findViewById(R.id.one_choose_auto);
        isSms.setOnToggleChanged(this);
        balance = (TextView)findViewById(R.id.one_choose_balance);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.image_title_right:
                // checkData needs a patient and at least one medicine; otherwise it shows a toast
                // and nothing is created.
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
            case R.id.two_choose_addPatient:
                intent.putExtra("patientName", patientName);
                intent.setClass(this, RemindAddPatientActivity.class);
                // Request code 20 is routed to processPatient.
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.two_choose_addMedicine:
                // A reminder holds at most 10 medicines; at a count of 10 the chooser is not
                // opened.
                if (twoChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                    return;
                }
                // Names already chosen are passed to the chooser; this is null rather than an
                // empty array when nothing is chosen yet.
                intent.putExtra("haveMedicine", getHaveMedicine());
                intent.setClass(this, TwoChooseMedicineActivity.class);
                startActivityForResult(intent, RequestCode.MEDICINE);
                break;
        }
    }

    public String[] getHaveMedicine() {
        String[] haveMedicine = null;
        if (medicineList != null && medicineList.size() > 0) {
            haveMedicine = new String[medicineList.size()];
            for (int i = 0; i < medicineList.size(); i++) {
                MedicineUtil medicineUtil = medicineList.get(i);
                haveMedicine[i] = medicineUtil.getName();
            }
        }
        // Names are in list order, one per chosen medicine.
        return haveMedicine;
    }

    private void createMedicationRecord() {
        // Realm rejects a nested beginTransaction on the same thread, so a transaction left open
        // by an earlier unresolved save is cancelled first.
        if (!isCommit) {
            realm.cancelTransaction();
        }
        realm.beginTransaction();
        // The transaction now stays open until doMessage, onStop or onBackPressed resolves it.
        isCommit = false;
        medicationRecord = realm.createObject(MedicationRecord.class);
        createdAt = TimeUtil.getDate();
        medicationRecord.setCreatedAt(createdAt);
        // getMedicineItemList creates Realm objects, so it must run after beginTransaction.
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(2);
        medicationRecord.setAutoSMS(isSms.isToggleOn());
        // The patient is looked up by the chosen name, and the record is linked from both sides.
        Patient patient = RealmUtil.getPatient(realm, patientName);
        patient.getMedicationRecordRealmList().add(medicationRecord);
        medicationRecord.setPatient(patient);
        // Each chosen medicine also gets a back-link to the new record.
        for (MedicineUtil medicineUtil : medicineList) {
            medicineUtil.getMedicine().getMedicationRecordRealmList().add(medicationRecord);
        }
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        medicationRecord.setIsRepeat(toggleButton.isToggleOn());

        // Without a network the same what-0 path as a server failure is used, which cancels the
        // open transaction.
        if (NetworkUtil.isNetworkAvailable(this)) {
            showDialog();
            // The request is asynchronous; the record is written only when a what-1 message
            // commits the still-open transaction.
            RemindNetUtil.addNotification(getClient(), medicationRecord, httpResultProcess, true);
        } else {//添加失败
            Message msg = new Message();
            msg.what = 0;
            msg.obj = "请检查网络";
            handlerMessage(msg);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Shows the current length against 140, e.g. 25 characters give "25/140"; nothing here
        // stops longer input.
        textCount.setText(charSequence.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The editor gets the row's current values plus isChange, and its result returns under
        // request code 22.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        MedicineUtil medicineUtil = medicineList.get(position);
        intent.putExtra("name", medicineUtil.getName());
        intent.putExtra("count", medicineUtil.getCount());
        // The stored times string is split on single spaces, so two space-separated entries become
        // a two-element array.
        intent.putExtra("times", medicineUtil.getTimes().split(" "));
        intent.setClass(this, TwoChooseMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 is the patient picker and 22 the medicine editor; both answer with result
        // codes 30, 32 or 33.
        switch (requestCode) {
            case RequestCode.PATIENT:
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:
                processMedicine(resultCode, data);
                break;
        }
    }

    private void processPatient(int resultCode, Intent data) {
        switch (resultCode) {
            // Result 30 sets the patient and shows the name; result 32 updates only the stored
            // name and leaves the label as it was.
            case ResultCode.OK://添加患者
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                    choosePatient.setText(patientName);
                }
                break;
            case ResultCode.CHANGE://编辑并返回
                if (data != null) {
                    patientName = data.getStringExtra("patientName");
                }
                break;
        }
    }

    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            // Appends a new row. The medicine is found by name with findFirst, and the count
            // defaults to 1 when it is absent. No save transaction is open at this point because
            // onStop cancels it when the chooser covers this screen.
            case ResultCode.OK://添加药
                if (data != null) {
                    if (medicineList == null)
                        medicineList = new ArrayList<>();
                    String name = data.getStringExtra("name");
                    String times = data.getStringExtra("times");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();
                    int count = data.getIntExtra("count", 1);
                    MedicineUtil medicineUtil = new MedicineUtil();
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
                    medicineUtil.setTimes(times);
                    medicineList.add(medicineUtil);
                    twoChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            // Changes the row at changeId in place rather than appending.
            case ResultCode.CHANGE://修改药
                if (data != null) {
                    String name = data.getStringExtra("name");
                    String times = data.getStringExtra("times");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();

                    int count = data.getIntExtra("count", 1);
                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setCount(count);
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setTimes(times);
                    twoChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            // Deletion needs no returned data and removes the row at changeId.
            case ResultCode.DELETE://删除药
                medicineList.remove(changeId);
                twoChooseMedicineAdapter.setMedicineList(medicineList);
                MeasureListView.setListViewHeightBasedOnChildren(listView);
                break;
        }
    }

    private boolean checkData() {
        boolean isOk = false;
        // An empty name counts as no patient.
        if (patientName == null || "".equals(patientName)) {
            ToastUtil.show(this, "请选择用药人");
        } else if (medicineList == null || medicineList.size() == 0) {
            ToastUtil.show(this, "请选择药品");
        } else
            isOk = true;
        return isOk;
    }

    /**
     * Starts one ticker per notification id linked to the record, repeating or one-shot according
     * to the record's repeat flag.
     */
    public void setAlarm(MedicationRecord medicationRecord) {
        AlarmSetting alarmSetting = new AlarmSetting(this);
        for (NotificationId notificationId : medicationRecord.getNotificationIdRealmResults()) {
            if (medicationRecord.isRepeat())
                alarmSetting.startRepeatTicker(notificationId.getId(), notificationHelper);
            else
                alarmSetting.startOneTicker(notificationId.getId(), notificationHelper);
        }
    }

    /**
     * Builds one local notification per distinct time across all medicines, in its own
     * transaction, opened after the save transaction has committed.
     */
    private void setNotificationList(Realm realmInstance, MedicationRecord medicationRecord) {
        realmInstance.beginTransaction();
        for (MedicineItem medicineItem : medicationRecord.getMedicineItemRealmList()) {
            // Times are stored comma-separated by OneUtil.getTimes, unlike the space-separated
            // form used in the list.
            String[] date = medicineItem.getTimes().split(",");
            for (int i = 0; i < date.length; i++) {
                Notification notification = notificationHelper.getNotification(createdAt, date[i]);
                // A second medicine at the same time finds the notification the first one created
                // and is merged into its text, so no extra id or alarm is added.
                if (notification != null) {
                    String[] contents = notification.getContent().split("。", 2);
                    // Splits at the first "。" and inserts the medicine before the advice, which is
                    // kept whole. For example, "A该吃药啦~！X(1片)。医嘱：…" becomes
                    // "A该吃药啦~！X(1片)、Y(2粒)。医嘱：…".
                    notification.setContent(contents[0] + "、" + medicineItem.getMedicine().getName() + "(" + medicineItem.getCount() + medicineItem.getMedicine().getUnit() + ")。" + contents[1]);
                    notificationHelper.updateNotification(notification);
                } else {
                    Notification newNotification = new Notification();
                    newNotification.setContent(patientName + "该吃药啦~！" + medicineItem.getMedicine().getName() + "(" + medicineItem.getCount() + medicineItem.getMedicine().getUnit() + ")。医嘱：" + medicationRecord.getAdvice());
                    newNotification.setDate(date[i]);
                    newNotification.setCreatedAt(createdAt);
                    // The returned id is kept as a NotificationId linked to the record, which is
                    // what setAlarm later iterates.
                    int id = notificationHelper.addNotification(newNotification);
                    NotificationId notificationId = realmInstance.createObject(NotificationId.class);
                    notificationId.setId(id);
                    medicationRecord.getNotificationIdRealmResults().add(notificationId);
                }
            }
        }
        realmInstance.commitTransaction();
    }

    /**
     * Must be called inside an open transaction because createObject requires one; each row
     * becomes one MedicineItem with its times converted by OneUtil.getTimes.
     */
    private RealmList<MedicineItem> getMedicineItemList(Realm realmInstance) {
        RealmList<MedicineItem> medicineItemList = new RealmList<>();
        for (MedicineUtil medicineUtil : medicineList) {
            MedicineItem medicineItem = realmInstance
                    .createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(OneUtil.getTimes(medicineUtil.getTimes().split(" ")));
            medicineItemList.add(medicineItem);
        }
        return medicineItemList;
    }

    @Override
    public void doMessage(Message msg) {
        switch (msg.what) {
            // A login-required reply shows the login prompt and drops the pending record.
            case -1:
                showLoginDialog((String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            // A failed save drops the pending record.
            case 0:
                ToastUtil.show(TwoChooseActivity.this, (String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 4:
                // A failed balance request only shows its message; a pending save is left to
                // its own reply.
                ToastUtil.show(TwoChooseActivity.this, (String) msg.obj);
                break;
            case 1:
                ToastUtil.show(TwoChooseActivity.this, (String) msg.obj);
                if (!isCommit) {
                    // The commit must come first: setNotificationList begins its own transaction,
                    // and the notification ids it links must refer to the stored record.
                    realm.commitTransaction();
                    isCommit = true;
                    setNotificationList(realm, medicationRecord);
                    setAlarm(medicationRecord);
                }
                // The screen closes on success even when isCommit was already true. That happens
                // when onStop cancelled the transaction before the reply arrived, and then no
                // notifications or alarms are made.
                finish();
                break;
            case 3:
                // When the balance JSON failed to parse, msg.obj is null and the label shows
                // "null" as the balance.
                String text = "自动短信提醒<small>(余额"+msg.obj+")</small>";
                balance.setText(Html.fromHtml(text));
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping drops an unfinished save so that no transaction stays open on this Realm while
        // the screen is not visible.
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
        // Back cancels an unresolved save before the activity closes.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        super.onBackPressed();
    }

    @Override
    public void onToggle(boolean toggleOn) {
        // Only switching on asks for confirmation: "不要" switches the toggle back off, while "确定"
        // has no listener and leaves it on.
        showSms = true;
        if (toggleOn) {
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
            customAlertDialog.setCanceledOnTouchOutside(false);
            customAlertDialog.setMessage("是否开启自动短信提醒\n每条短信0.09元，如果账户\n没有余额会自动关闭")
                    .setPositive("确定",null)
                    .setNegative("不要", new CustomAlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isSms.setToggle(false);
                        }
                    })
                    .show();
        }
    }

    public void getBalance() {
        Map<String,String> map = new HashMap<>();
        // The request is sent with an empty parameter map; the reply arrives through
        // balanceProcess as what 3.
        RechargeUtil.getBalance(getClient(),map,balanceProcess);
    }

    /**
     * Maps save outcomes to what codes: failed gives 0 with the server text, error gives 0 with a
     * network hint, noLogin gives -1, and succeed gives 1 with its data ignored.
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
        public void error(String str) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = "请检查网络";
            handlerMessage(msg);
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
     * Same mapping as httpResultProcess, except that success becomes what 3 and carries the
     * balance, and failed and error become what 4.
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
               // Reads the balance from the "score" field of the reply data.
               String score = jsonObject.getString("score");
                message.obj = score;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The message is sent even after a parse error, with obj left null.
            handlerMessage(message);
        }

        @Override
        public void error(String str) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "请检查网络";
            handlerMessage(msg);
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
