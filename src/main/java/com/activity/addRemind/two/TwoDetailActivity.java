/*
 * Edits or deletes one stored medication reminder, found in Realm by the createdAt key passed in
 * the launching intent. The stored record is copied into the form and into medicineList, a working
 * list of MedicineUtil rows. Patient and medicine pickers return through onActivityResult and
 * change that list. Save and delete open a Realm write transaction that stays open while the
 * server request runs; the isCommit flag tracks it. Every network reply is turned into a Message
 * with a code that doMessage handles: it commits and reschedules alarms on success, and cancels
 * the transaction on failure, on stop or on back.
 */
package com.activity.addRemind.two;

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
import android.widget.ListView;
import android.widget.TextView;

import com.activity.HomeActivity;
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

public class TwoDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, DoHandler, ToggleButton.OnToggleChanged {

    TextView title, choosePatient, save, textCount, balance;
    Button addMedicine, delete;
    ListView listView;
    EditText remarks;
    ToggleButton isRepeat, isSms;
    Realm realm;
    NotificationHelper notificationHelper;


    TwoChooseMedicineAdapter twoChooseMedicineAdapter;
    /**
     * createdAt is the key of the record being edited; it is used both for Realm lookups and for
     * local Notification rows.
     */
    String patientName, mobile, createdAt;
    /**
     * Index of the row last tapped in the list; result codes 32 and 33 edit or remove the row at
     * this index.
     */
    int changeId;
    /**
     * Working copy of the record's medicines, shared with the adapter; it is only written back to
     * Realm on save.
     */
    List<MedicineUtil> medicineList;
    /**
     * isCommit is false while this activity holds an open Realm write transaction, from save or
     * delete until a reply, stop or back press closes it. goMain makes the back press return to
     * HomeActivity.
     */
    boolean isCommit = true, showSms = true, goMain = false;
    /**
     * Record bound during save, so that doMessage can rebuild its notifications and alarms after
     * the commit.
     */
    MedicationRecord medicationRecord;
    CustomAlertDialog customAlertDialog;
    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        if (customAlertDialog != null && customAlertDialog.isShowing()) {
            customAlertDialog.dismiss();
        }
        customAlertDialog=null;
    }

    @Override
    public void removeAllHandlerNeed() {

    }

    @Override
    public void initDialog() {
        super.initDialog();
    }


    private void initView() {
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);
        save = (TextView) findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");
        choosePatient = (TextView) findViewById(R.id.two_detail_addPatient);
        choosePatient.setOnClickListener(this);
        title = (TextView) findViewById(R.id.text_title);
        remarks = (EditText) findViewById(R.id.two_detail_remarks);
        remarks.addTextChangedListener(this);
        textCount = (TextView) findViewById(R.id.two_detail_countText);
        isRepeat = (ToggleButton) findViewById(R.id.two_detail_toggleButton);
        addMedicine = (Button) findViewById(R.id.two_detail_addMedicine);
        addMedicine.setOnClickListener(this);
        delete = (Button) findViewById(R.id.two_detail_delete);
        delete.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.two_detail_listView);
        twoChooseMedicineAdapter = new TwoChooseMedicineAdapter(this);
        listView.setAdapter(twoChooseMedicineAdapter);
        // Resizes the list to fit all its rows; this is repeated after every change to the list.
        MeasureListView.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(this);

        isSms = (ToggleButton) findViewById(R.id.one_choose_auto);
        // The stored record is applied to the form only when a key was supplied, and before the
        // SMS toggle listener is registered.
        if (!TextUtils.isEmpty(createdAt)) {
            setMedicineRecord();
        }
        isSms.setOnToggleChanged(this);

        balance = (TextView) findViewById(R.id.one_choose_balance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_two_detail);
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent is expected to carry createdAt; it is trimmed before it is used
            // as a lookup key.
            createdAt = intent.getStringExtra("createdAt").trim();
            goMain = intent.getBooleanExtra("goMain", false);
        }
        initView();
        setDoHandler(this);
        setPageName("ztx_page_remind_detail");
        // The balance arrives asynchronously and is shown by doMessage code 3.
        getBalance();
    }


    /**
     * Copies the record into the form inside a transaction, so the live Realm objects are read
     * consistently. Each MedicineItem becomes a MedicineUtil whose times are converted by
     * TimeUtil.getModeDetailTime into the space-separated form that onItemClick and
     * getMedicineItemList split on.
     */
    public void setMedicineRecord() {
        if (createdAt != null && !"".equals(createdAt)) {
            realm.beginTransaction();
            MedicationRecord medicationRecord = RealmUtil.getMedicationRecord(realm, createdAt);
            patientName = medicationRecord.getPatient().getName();
            choosePatient.setText(patientName);
            title.setText(patientName + "的服药");
            mobile = medicationRecord.getPatient().getMobile();
            isRepeat.setToggle(medicationRecord.isRepeat());
            isSms.setToggle(medicationRecord.isAutoSMS());
            remarks.setText(medicationRecord.getAdvice());

            medicineList = new ArrayList<>();
            for (MedicineItem medicineItem : medicationRecord.getMedicineItemRealmList()) {
                MedicineUtil medicineUtil = new MedicineUtil();
                medicineUtil.setCount(medicineItem.getCount());
                medicineUtil.setMedicine(medicineItem.getMedicine());
                medicineUtil.setTimes(TimeUtil.getModeDetailTime(medicineItem.getTimes()));
                medicineList.add(medicineUtil);
            }
            twoChooseMedicineAdapter.setMedicineList(medicineList);
            MeasureListView.setListViewHeightBasedOnChildren(listView);
            realm.commitTransaction();
        }else{
            ToastUtil.show(this,"获取数据失败");
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row index is remembered here, because the result for request 22 carries no position.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        MedicineUtil medicineUtil = medicineList.get(position);
        intent.putExtra("name", medicineUtil.getName());
        intent.putExtra("count", medicineUtil.getCount());
        // Times are stored space-separated in MedicineUtil and are passed to the chooser as an
        // array.
        intent.putExtra("times", medicineUtil.getTimes().split(" "));
        intent.setClass(this, TwoChooseMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 comes from the patient picker and 22 from the medicine chooser; other request
        // codes are ignored.
        switch (requestCode) {
            case RequestCode.PATIENT:
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:
                processMedicine(resultCode, data);
                break;
        }
    }

    //添加用药人，无修改逻辑
    private void processPatient(int resultCode, Intent data) {
        // Result 30 updates both the stored name and its label; result 32 only updates the stored
        // name.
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

    //30：添加药品，32：修改药品，33：删除药品
    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    if (medicineList == null) {
                        medicineList = new ArrayList<>();
                    }
                    String name = data.getStringExtra("name");
                    String times = data.getStringExtra("times");
                    // The Medicine is looked up by the name the chooser returned, inside a
                    // transaction, and linked to a new row.
                    realm.beginTransaction();

                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();
                    // The count defaults to 1 when the chooser sends none.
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
            case ResultCode.CHANGE:
                if (data != null) {
                    String name = data.getStringExtra("name");
                    String times = data.getStringExtra("times");
                    realm.beginTransaction();
                    Medicine medicine = realm.where(Medicine.class).equalTo("name", name).findFirst();
                    int count = data.getIntExtra("count", 1);
                    // The row at changeId is updated in place, so its position in the list is
                    // kept.
                    MedicineUtil medicineUtil = medicineList.get(changeId);
                    medicineUtil.setCount(count);
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setTimes(times);
                    twoChooseMedicineAdapter.setMedicineList(medicineList);
                    MeasureListView.setListViewHeightBasedOnChildren(listView);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.DELETE:
                // Removal needs no result data; it uses only the remembered index.
                medicineList.remove(changeId);
                twoChooseMedicineAdapter.setMedicineList(medicineList);
                MeasureListView.setListViewHeightBasedOnChildren(listView);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.two_detail_addPatient:
                intent.putExtra("patientName", patientName);
                intent.setClass(this, RemindAddPatientActivity.class);
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.two_detail_addMedicine:
                // At most 10 medicines are allowed per reminder, counted through the adapter rows.
                if (twoChooseMedicineAdapter.getCount() >= 10) {
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                    return;
                }
                // The current names let the chooser know what is already chosen; getHaveMedicine
                // returns null when the list is empty.
                intent.putExtra("haveMedicine", getHaveMedicine());
                intent.setClass(this, TwoChooseMedicineActivity.class);
                startActivityForResult(intent, RequestCode.MEDICINE);
                break;
            case R.id.two_detail_delete:
                // The confirmation dialog is built once and reused until dismissAllDialog clears
                // it.
                if (customAlertDialog == null) {
                    customAlertDialog = new CustomAlertDialog(this);
                    customAlertDialog.setTitle("提示");
                    customAlertDialog.setMessage(getString(R.string.dialog_delete_remind));
                    customAlertDialog.setPositive(getString(R.string.sure), new CustomAlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete();
                        }
                    });
                    customAlertDialog.setNegative(getString(R.string.cancel), null);
                }
                customAlertDialog.show();
                break;
            case R.id.image_title_right:
                // Validation runs first; the loading dialog stays up until a reply reaches
                // doMessage.
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
        }
    }

    //获取当前药品列表
    public String[] getHaveMedicine() {
        // Returns null, not an empty array, when there are no medicines.
        String[] medicines = null;
        if (medicineList != null && medicineList.size() > 0) {
            medicines = new String[medicineList.size()];
            for (int i = 0; i < medicineList.size(); i++) {
                MedicineUtil medicineUtil = medicineList.get(i);
                medicines[i] = medicineUtil.getName();
            }
        }
        return medicines;
    }

    private void createMedicationRecord() {
        // Cancels a transaction left open by an earlier save or delete whose reply has not
        // arrived, since Realm cannot begin a second one.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        // This transaction is deliberately left open when the method returns. doMessage commits it
        // on code 1 or cancels it on code 0 or -1, so local edits are kept only if the server
        // accepts them.
        realm.beginTransaction();
        isCommit = false;
        medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        // Fresh MedicineItem objects replace the record's whole list, rebuilt from the working
        // rows.
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(2);
        medicationRecord.setAutoSMS(isSms.isToggleOn());
        Patient patient =RealmUtil.getPatient(realm, patientName);
        // The record leaves its former patient's list. The contains checks keep back-links from
        // being added twice when the same record is saved again.
        if(medicationRecord.getPatient() != null && medicationRecord.getPatient() != patient) {
            medicationRecord.getPatient().getMedicationRecordRealmList().remove(medicationRecord);
        }
        if(patient != null && !patient.getMedicationRecordRealmList().contains(medicationRecord)) {
            patient.getMedicationRecordRealmList().add(medicationRecord);
        }
        for(MedicineUtil medicineUtil:medicineList){
            Medicine medicine =medicineUtil.getMedicine();
            if(!medicine.getMedicationRecordRealmList().contains(medicationRecord)) {
                medicine.getMedicationRecordRealmList().add(medicationRecord);
            }
        }


        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        medicationRecord.setIsRepeat(isRepeat.isToggleOn());
        // The network state is passed along; the reply returns through httpResultProcess.
        RemindNetUtil.changeNotification(getClient(), medicationRecord, httpResultProcess, NetworkUtil.isNetworkAvailable(this));
    }




    /*为提醒设置闹钟*/
    public void setAlarm(MedicationRecord medicationRecord, AlarmSetting alarmSetting) {
        // Schedules one alarm per stored notification id, repeating or one-shot according to the
        // record's repeat flag.
        for (NotificationId notificationId : medicationRecord.getNotificationIdRealmResults()) {
            if (medicationRecord.isRepeat()) {
                alarmSetting.startRepeatTicker(notificationId.getId(), notificationHelper);
            } else {
                alarmSetting.startOneTicker(notificationId.getId(), notificationHelper);
            }
        }
    }


    public void showLoading() {
        showDialog();
    }


    public void delete() {
        // Uses the same guard as save, so only one transaction is open at a time.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        showLoading();
        realm.beginTransaction();
        isCommit = false;
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        // Alarms and notification rows stay until the server confirms (code 2), so a refused
        // delete keeps a reminder that still rings.
        medicationRecord.getMedicineItemRealmList().clear();
        medicationRecord.getNotificationIdRealmResults().clear();
        RealmUtil.deleteMedicationRecord(realm, createdAt);
        // The transaction stays open here too; deleteProcess commits it on success (code 2), and
        // failures cancel it through httpResultProcess.
        RemindNetUtil.delNotification(getClient(), createdAt, mobile, patientName, deleteProcess, NetworkUtil.isNetworkAvailable(this));
    }

    /**
     * 取消闹钟
     * 通过realm.manager下NotificationId的id将闹钟取消
     */
    public void cancelAlarm(MedicationRecord medicationRecord, AlarmSetting alarmSetting) {
        for (NotificationId notificationId : medicationRecord.getNotificationIdRealmResults()) {
            alarmSetting.stopTicker(notificationId.getId());
        }
    }

    //存入数据库，获取Notification的id存入NotificationId中
    private void setNotificationList(Realm realm, MedicationRecord medicationRecord) {
        // Runs only when the record's status is non-zero. It opens its own transaction, so it must
        // be called after the save transaction is committed.
        if (medicationRecord.getStatus() != 0) {
            realm.beginTransaction();
            notificationHelper.deleteNotification(medicationRecord.getNotificationIdRealmResults());
            medicationRecord.getNotificationIdRealmResults().clear();

            for (MedicineItem medicineItem : medicationRecord.getMedicineItemRealmList()) {
                // Stored times are comma-separated; each time gets one notification per record.
                String[] date = medicineItem.getTimes().split(",");
                for (int i = 0; i < date.length; i++) {
                    // Medicines that share a time are merged into one notification. For example,
                    // with A at 08:00,12:00 and B at 08:00, A creates two notifications and B
                    // finds the 08:00 one and is appended to it.
                    Notification notification = notificationHelper.getNotification(createdAt, date[i]);
                    if (notification != null) {
                        String[] contents = notification.getContent().split("。", 2);
                        // The text before the first full-width full stop gets "、name(count unit)"
                        // appended, then the full stop and all the text after it are put back. For
                        // example "…A(1片)。医嘱：x" becomes "…A(1片)、B(2粒)。医嘱：x".
                        notification.setContent(contents[0] + "、" + medicineItem.getMedicine().getName() + "(" + medicineItem.getCount() + medicineItem.getMedicine().getUnit() + ")。" + contents[1]);
                        notificationHelper.updateNotification(notification);
                    } else {
                        Notification newNotification = new Notification();
                        newNotification.setContent(patientName + "该吃药啦~！" + medicineItem.getMedicine().getName() + "(" + medicineItem.getCount() + medicineItem.getMedicine().getUnit() + ")。医嘱：" + medicationRecord.getAdvice());
                        newNotification.setDate(date[i]);
                        newNotification.setCreatedAt(createdAt);
                        // The id returned by the helper is stored in a NotificationId, which links
                        // the record to its alarms and notifications for later cancel and delete.
                        int id = notificationHelper.addNotification(newNotification);
                        NotificationId notificationIdRealm = realm.createObject(NotificationId.class);
                        notificationIdRealm.setId(id);
                        medicationRecord.getNotificationIdRealmResults().add(notificationIdRealm);
                    }
                }
            }

            realm.commitTransaction();
        }
    }

    /**
     * Must run inside a write transaction, because it creates Realm objects.
     */
    private RealmList<MedicineItem> getMedicineItemList(Realm realm) {
        RealmList<MedicineItem> medicineItemList = new RealmList<MedicineItem>();
        for (MedicineUtil medicineUtil : this.medicineList) {
            MedicineItem medicineItem = realm.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            // Space-separated times are converted back into the stored form by OneUtil.getTimes.
            medicineItem.setTimes(OneUtil.getTimes(medicineUtil.getTimes().split(" ")));
            medicineItemList.add(medicineItem);
        }
        return medicineItemList;
    }

    private boolean checkData() {
        // The patient is checked before the medicines, so only the first problem found is shown.
        boolean can = true;
        if (patientName == null || "".equals(patientName)) {
            can = false;
            ToastUtil.show(this, "请选择用药人");
        } else if (medicineList == null || medicineList.size() == 0) {
            can = false;
            ToastUtil.show(this, "请选择药品");
        }
        return can;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Updates the "n/140" counter; the limit itself is not enforced here.
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void doMessage(Message msg) {
        // Codes: 0 is a failure and cancels, 1 is a save success, 2 is a delete success, -1 needs
        // a login and cancels, 3 is a balance update, 4 a balance failure.
        switch (msg.what) {
            case 0:
                ToastUtil.show(this, (String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 4:
                // A failed balance request only shows its message; a pending save or delete
                // is left to its own reply.
                ToastUtil.show(this, (String) msg.obj);
                break;
            case 1:
                ToastUtil.show(this, (String) msg.obj);
                if (!isCommit) {
                    // The commit comes first, then alarms for the old ids are cancelled, then
                    // setNotificationList replaces the ids, then the new alarms are scheduled.
                    // Changing this order would leave old alarms running.
                    realm.commitTransaction();
                    isCommit = true;
                    AlarmSetting alarmSetting = new AlarmSetting(this);
                    cancelAlarm(medicationRecord, alarmSetting);
                    setNotificationList(realm, medicationRecord);
                    setAlarm(medicationRecord, alarmSetting);
                }
                // Finishes even when no transaction was open.
                finish();
                break;
            case 2:
                ToastUtil.show(this, (String) msg.obj);
                if (!isCommit) {
                    realm.commitTransaction();
                    isCommit = true;
                    for (Notification n : notificationHelper.getNotification(createdAt)) new AlarmSetting(this).stopTicker(n.getId());
                    notificationHelper.deleteNotification(createdAt);
                }
                finish();
                break;
            case -1:
                showLoginDialog((String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 3:
                // Shows the balance in small text after the SMS label.
                String html = "自动短信提醒<small>(余额" + msg.obj + ")</small>";
                balance.setText(Html.fromHtml(html));
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen discards any save or delete still waiting for a reply, so no
        // transaction stays open.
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
//        监听返回键
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        // When launched with goMain, returns to HomeActivity with CLEAR_TOP before this screen
        // finishes.
        if(goMain){
            Intent in = new Intent(this, HomeActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);

        }
        super.onBackPressed();
    }

    @Override
    public void onToggle(boolean on) {
        showSms = true;
        if (on) {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("是否开启自动短信提醒\n每条短信0.09元，如果账户\n没有余额会自动关闭")
                    .setPositive("确定", null)
                    .setNegative("不要", new CustomAlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isSms.setToggle(false);
                        }
                    })
                    .show();
        }
    }



    /**
     * Requests the balance with an empty parameter map; the result goes to balanceProcess.
     */
    public void getBalance() {
        Map<String, String> map = new HashMap<>();
        RechargeUtil.getBalance(getClient(), map, balanceProcess);
    }

    /**
     * Only success differs from httpResultProcess: it sends code 2, which commits without
     * rebuilding alarms, since the record is gone. Other outcomes are forwarded and cancel the
     * transaction.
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
        public void error(String error) {
            httpResultProcess.error(error);
        }

        @Override
        public void noLogin(String error) {
            httpResultProcess.noLogin(error);
        }
    };
    /**
     * Maps save replies to doMessage codes; network errors are replaced with a fixed "check
     * network" message.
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
        public void error(String error) {
            Message message = new Message();
            message.what = 0;
            message.obj = "请检查网络";
            handlerMessage(message);
        }

        @Override
        public void noLogin(String error) {
            Message message = new Message();
            message.what = -1;
            message.obj = error;
            handlerMessage(message);
        }
    };



    /**
     * On success the balance is read from the "score" key of the JSON in the second argument; if
     * parsing fails, obj is left unset. Failures use code 4, which leaves any open transaction to
     * its own reply.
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
        public void succeed(String msg, String organization_id) {
            Message message = new Message();
            message.what = 3;
            try {
                JSONObject jsonObject = new JSONObject(organization_id);
                String score = jsonObject.getString("score");
                message.obj = score;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlerMessage(message);
        }

        @Override
        public void error(String error) {
            Message message = new Message();
            message.what = 4;
            message.obj = "请检查网络";
            handlerMessage(message);
        }

        @Override
        public void noLogin(String error) {
            Message message = new Message();
            message.what = -1;
            message.obj = error;
            handlerMessage(message);
        }
    };

}
