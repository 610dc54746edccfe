/*
 * Collects a patient, a list of medicines with counts, the daily reminder times, advice text and
 * the repeat and SMS switches. On save it builds a MedicationRecord inside an open Realm
 * transaction and uploads it. The transaction stays open while the request runs, and isCommit
 * records that one is pending. The server result travels through handlerMessage into doMessage,
 * which commits or cancels it. After a commit, one Notification per chosen time is stored, its id
 * is linked to the record and alarms are started. Patient, medicine and time come from child
 * screens (request codes 20, 22, 23), whose result codes 30/32/33 drive the updates.
 */
package com.activity.addRemind.one;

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

/**
 * The activity is its own listener for clicks, list-row taps, advice text changes, the SMS toggle
 * and handler messages, so all of that state lives in these fields.
 */
public class OneChooseActivity extends BaseActivity implements
        View.OnClickListener, DoHandler, AdapterView.OnItemClickListener,
        TextWatcher, ToggleButton.OnToggleChanged {

    // 用药人选择
    TextView choosePatient;
    // 保存
    Button save;
    // 标题
    TextView title;
    // 是否重复
    ToggleButton isRepeat;
    // 添加药品
    Button addMedicine;
    // 药品的listView
    ListView listView;
    // 时间选择
    TextView times;
    // 时间数组
    String[] medicineTimes;
    //用药人数据
    String patientName;
    // OneChooseMedicineAdapter
    OneChooseMedicineAdapter oneChooseMedicineAdapter;
    // 医嘱
    EditText remarks;
    // 医嘱字数
    TextView textCount;
    // Realm 数据库
    Realm realm;
    // 药品数据
    List<MedicineUtil> medicineList;
    // 点击药品的第几个
    int changeId;
    // 用药记录
    MedicationRecord medicationRecord;
    // 创建时间
    String createdAt;
    // 是否自动发送短信
    ToggleButton isSms;
    // 余额
    TextView balance;
    // 通知管理
    NotificationHelper notificationHelper;


    /**
     * Returns the names of the medicines already chosen, passed to the medicine picker as
     * "haveMedicine"; with two medicines the array has length 2, and with none it returns null
     * rather than an empty array.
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

    // 获得药品的具体服药信息
    private RealmList<MedicineItem> getMedicineItemList(Realm r) {
        // Must run inside an open write transaction on r, because createObject needs one;
        // createMedicationRecord calls it right after beginTransaction. Every medicine gets the
        // same time list built from medicineTimes.
        RealmList<MedicineItem> medicineItemRealmResults = new RealmList<>();
        for (MedicineUtil medicineUtil : medicineList) {
            MedicineItem medicineItem = r.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(OneUtil.getTimes(medicineTimes));
            medicineItemRealmResults.add(medicineItem);
        }
        return medicineItemRealmResults;
    }

    // 设置通知
    private void setNotificationList(Realm r, MedicationRecord medicationRecord) {
        // Opens its own transaction, so it is only called from doMessage after the record's
        // transaction has been committed; Realm does not allow a second beginTransaction while one
        // is open on the same instance.
        r.beginTransaction();
        // 获得服药时间长度
        int len = medicineTimes.length;

        // One notification per chosen time: for {"08:00","12:00","18:00"} three notifications are
        // dated today at 08:00:00, 12:00:00 and 18:00:00, and their three ids are appended to the
        // record.
        for (int i = 0; i < len; i++) {
            // 创建通知
            Notification notification = new Notification();
            // 创建通知内容
            notification.setContent(patientName + "该吃药啦~！" +
                    getMedicineNames() + "医嘱：" +
                    medicationRecord.getAdvice());
            // 设置闹钟时间
            notification.setDate(TimeUtil.getYearMonDay() + " " + medicineTimes[i] + ":00");
            // The notification gets the same createdAt value that createMedicationRecord stored on
            // the record.
            notification.setCreatedAt(createdAt);
            // The id returned by the helper is kept in a NotificationId so setAlarm can later
            // start a ticker for each one.
            int id = notificationHelper.addNotification(notification);
            NotificationId notificationId = r.createObject(NotificationId.class);
            notificationId.setId(id);
            medicationRecord.getNotificationIdRealmResults().add(notificationId);
        }
        r.commitTransaction();
    }


    // 获取服药名字和数量
    public String getMedicineNames() {
        // Builds the medicine part of the notification text, e.g. two entries A (2, 片) and B (1,
        // 粒) give "A(2片)、B(1粒)。"; an empty list gives just "。".
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < medicineList.size(); i++) {
            MedicineUtil medicineUtil = medicineList.get(i);
            if (i != 0) {
                content.append("、");
            }
            content.append(medicineUtil.getName()).append("(")
                    .append(String.valueOf(medicineUtil.getCount())).append(medicineUtil.getUnit())
                    .append(")");
        }
        content.append("。");
        return content.toString();
    }

    /**
     * True when no record transaction is pending. createMedicationRecord sets it to false after
     * beginTransaction, and every commit or cancel path (doMessage, onStop, onBackPressed, the
     * catch block) sets it back to true.
     */
    boolean isCommit = true;

    // 创建用药记录
    private void createMedicationRecord() {

        // A second save before the first result arrives finds the earlier transaction still open,
        // so it is cancelled before a new one begins.
        if (!isCommit)
            realm.cancelTransaction();

        realm.beginTransaction();
        isCommit = false;

        // 创建用药管理
        medicationRecord = realm.createObject(MedicationRecord.class);
        // 创建时间
        createdAt = TimeUtil.getDate();
        medicationRecord.setCreatedAt(createdAt);

        medicationRecord.setAutoSMS(isSms.isToggleOn());
        // 具体服药信息(药品 药品数据 选中时间)
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        // Links the record into each chosen medicine's record list; any exception here discards
        // the whole transaction and returns without uploading.
        try {
            for (MedicineUtil medicineUtil : medicineList) {
                if (medicineUtil.getMedicine() != null) {
                    medicineUtil.getMedicine().getMedicationRecordRealmList().add(medicationRecord);
                }
            }
        } catch (Exception e) {
            realm.cancelTransaction();
            isCommit = true;
            dismissAllDialog();
            ToastUtil.show(this, "请重新选择用药人");
            return;
        }

        medicationRecord.setRecordType(1);
        // 用药人
        Patient patient = RealmUtil.getPatient(realm, patientName);
        patient.getMedicationRecordRealmList().add(medicationRecord);
        medicationRecord.setPatient(patient);

        // 医嘱
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        // 是否重复
        medicationRecord.setIsRepeat(isRepeat.isToggleOn());

        // 事务在服务器返回结果后提交或取消
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The request is sent while the transaction is still open; httpResultProcess turns the
            // reply into message 1, 0 or -1, and doMessage commits or cancels.
            showDialog();
            RemindNetUtil.addNotification(getClient(), medicationRecord, httpResultProcess, true);
        } else {
            // Without a network, message 0 goes through the same handler path as a failed request,
            // so doMessage cancels the open transaction.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = "请检查网络";
            handlerMessage(msg);
        }
    }

    // 检查数据
    private boolean checkData() {
        // Checks run in order (patient, times, medicines), and only the first missing item is
        // reported.
        if (patientName == null || "".equals(patientName)) {
            ToastUtil.show(this, "请选择用药人");
            return false;
        }
        if (medicineTimes == null || medicineTimes.length == 0) {
            ToastUtil.show(this, "请选择服药次数");
            return false;
        }
        if (medicineList == null || medicineList.size() == 0) {
            ToastUtil.show(this, "请选择药品");
            return false;
        }
        return true;
    }


    @Override
    public void dismissAllDialog() {
        // The reference is cleared as well, so the next initDialog builds a new dialog.
        super.dismissAllDialog();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;
    }

    @Override
    public void removeAllHandlerNeed() {
        removeHandler(1);
    }

    /**
     * Built in initDialog. It cannot be cancelled, and its only button finishes the activity.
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
                            finish();
                        }
                    })
                    .setCancelable(false);
            alertDialog = builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs before getBalance because it registers this activity through setDoHandler,
        // which must be in place before the balance reply reaches doMessage.
        setContentView(R.layout.fragment_one_choose);
        initView();
        setPageName("ztx_page_mode_add_one");
        getBalance();
    }

    public void initView() {
        // This single instance is used for every transaction in the activity, including the one
        // left open during the upload.
        realm = Realm.getDefaultInstance();
        notificationHelper = new NotificationHelper(this);

        // 用药人
        choosePatient = (TextView) findViewById(R.id.one_choose_patient);
        choosePatient.setOnClickListener(this);

        // 保存
        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        save.setOnClickListener(this);

        // title
        title = (TextView) findViewById(R.id.text_title);
        title.setText("一日三次");

        // 服药时间
        times = (TextView) findViewById(R.id.one_choose_time);
        times.setOnClickListener(this);


        // 是否重复
        isRepeat = (ToggleButton) findViewById(R.id.one_choose_repeat);

        // 医嘱
        remarks = (EditText) findViewById(R.id.one_choose_remarks);
        remarks.addTextChangedListener(this);

        // 添加按钮
        addMedicine = (Button) findViewById(R.id.one_choose_add_medicine);
        addMedicine.setOnClickListener(this);

        // ListView
        listView = (ListView) findViewById(R.id.one_choose_listView);
        oneChooseMedicineAdapter = new OneChooseMedicineAdapter(this);
        listView.setAdapter(oneChooseMedicineAdapter);
        // The list height is recomputed here and again after every change in processMedicine, so
        // it always fits the current number of rows.
        MeasureListView.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(this);

        // Registers this activity as the DoHandler, so messages passed to handlerMessage end up in
        // doMessage.
        setDoHandler(this);

        // 数字
        textCount = (TextView) findViewById(R.id.one_choose_count);

        // 是否发送短信
        isSms = (ToggleButton) findViewById(R.id.one_choose_auto);
        isSms.setOnToggleChanged(this);

        // 余额
        balance = (TextView) findViewById(R.id.one_choose_balance);

    }


    @Override
    public void onClick(View v) {
        // Request codes: 20 patient, 22 medicine add or edit, 23 times. onActivityResult
        // dispatches on the same numbers.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.one_choose_patient:
                intent.setClass(this, RemindAddPatientActivity.class);
                intent.putExtra("patientName", patientName);
                startActivityForResult(intent, RequestCode.PATIENT);
                break;
            case R.id.one_choose_add_medicine:
                // The limit of 10 medicines is checked against the adapter's row count.
                if (oneChooseMedicineAdapter.getCount() >= 10)
                    ToastUtil.show(this, "一个提醒最多添加10种药");
                else {
                    intent.setClass(this, RemindAddMedicineActivity.class);
                    intent.putExtra("haveMedicine", getHaveMedicine());
                    startActivityForResult(intent, RequestCode.MEDICINE);
                }
                break;
            case R.id.one_choose_time:
                // Current times are passed along so the time screen opens with them; without them
                // it starts from its own preset.
                if (medicineTimes != null)
                    intent.putExtra("times", medicineTimes);
                intent.setClass(this, OneChooseTimeActivity.class);
                startActivityForResult(intent, RequestCode.TIME);
                break;
            case R.id.image_title_right:
                // 检查
                if (checkData()) {
                    showDialog();
                    createMedicationRecord();
                }
                break;
        }
    }

    @Override
    public void doMessage(Message msg) {
        // Codes: 1 upload succeeded; 0 failure or no network; -1 not logged in; 3 balance text;
        // 4 balance failure.
        // Codes 1, 0 and -1 only touch the transaction when one is pending.
        switch (msg.what) {
            case 1:
                ToastUtil.show(this, (String) msg.obj);
                if (!isCommit) {
                    // The commit must come before setNotificationList, which begins its own
                    // transaction, and before setAlarm, which reads the notification ids that step
                    // adds.
                    realm.commitTransaction();
                    isCommit = true;
                    setNotificationList(realm, medicationRecord);
                    setAlarm(medicationRecord);
                }
                // The screen closes on code 1 even when onStop has already cancelled the
                // transaction; in that case only the toast is shown.
                finish();
                break;
            case 0:
                ToastUtil.show(this, (String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 4:
                // A failed balance request only shows its message; a pending save is left to
                // its own reply.
                ToastUtil.show(this, (String) msg.obj);
                break;
            case -1:
                showLoginDialog((String) msg.obj);
                if (!isCommit) {
                    realm.cancelTransaction();
                    isCommit = true;
                }
                break;
            case 3:
                // The balance appears in small text after the label, e.g. obj "5.00" gives
                // "自动短信提醒(余额5.00)".
                String content = "自动短信提醒<small>(余额" + msg.obj + ")</small>";
                balance.setText(Html.fromHtml(content));
                break;
        }
    }

    // 查看余额
    public void getBalance() {
        // The balance request is sent with an empty parameter map.
        Map<String, String> data = new HashMap<>();
        RechargeUtil.getBalance(getClient(), data, balanceProcess);
    }


    HttpResultProcess balanceProcess = new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Message msg = new Message();
            msg.what = 3;
            // The balance is read from the "score" field of the returned JSON; if parsing fails,
            // msg.obj stays null.
            try {
                JSONObject jsonObject = new JSONObject(data);
                msg.obj = jsonObject.getString("score");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "请检查网络";
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = message;
            handlerMessage(msg);
        }
    };

    /**
     * Callbacks for the record upload. Each turns the outcome into a message code so the open
     * transaction is finished in doMessage.
     */
    HttpResultProcess httpResultProcess = new HttpResultProcess() {

        @Override
        public void failed(String message) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = message;
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = "请检查网络";
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = message;
            handlerMessage(msg);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the upload is outstanding discards the uncommitted record; a
        // later reply then finds isCommit true and does not commit.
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
        // Same cancel as onStop, done before the default back handling finishes the activity.
        if (!isCommit) {
            realm.cancelTransaction();
            isCommit = true;
        }
        super.onBackPressed();
    }

    private void processPatient(int resultCode, Intent data) {
        // Result 30 stores the name and shows it; result 32 stores only the name and leaves the
        // label text as it was.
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
     * Result 30 appends a medicine, 32 replaces the row at changeId and 33 removes that row.
     * changeId is set by onItemClick before the picker opens.
     */
    private void processMedicine(int resultCode, Intent data) {
        switch (resultCode) {
            case ResultCode.OK:
                if (data != null) {
                    // The list is created lazily on the first addition, so before that
                    // medicineList is null.
                    if (medicineList == null)
                        medicineList = new ArrayList<>();
                    String name = data.getStringExtra("name");
                    // The Medicine is looked up by name inside a transaction. The count defaults
                    // to 1 when the extra is absent.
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
            case ResultCode.DELETE:
                // Removal does not read data, so no null check is needed; it relies on changeId
                // from the last row tap.
                medicineList.remove(changeId);
                oneChooseMedicineAdapter.setMedicineList(medicineList);
                MeasureListView.setListViewHeightBasedOnChildren(listView);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case RequestCode.PATIENT:
                processPatient(resultCode, data);
                break;
            case RequestCode.MEDICINE:
                processMedicine(resultCode, data);
                break;
            case RequestCode.TIME:
                // Only result 30 with data replaces the times; any other result keeps the previous
                // selection.
                if (resultCode == ResultCode.OK) {
                    if (data != null) {
                        medicineTimes = data.getStringArrayExtra("times");
                        times.setText(TimeUtil.getRemindTimes(medicineTimes));
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembers which row was tapped, so a later result 32 or 33 in processMedicine edits that
        // row.
        changeId = position;
        Intent intent = new Intent();
        intent.putExtra("isChange", true);
        intent.putExtra("name", medicineList.get(position).getName());
        intent.putExtra("count", medicineList.get(position).getCount());
        intent.setClass(this, RemindAddMedicineActivity.class);
        startActivityForResult(intent, RequestCode.MEDICINE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current advice length against 140, e.g. 12 characters gives "12/140".
        textCount.setText(s.length() + "/140");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    /**
     * Starts one alarm per stored notification id, repeating or one-shot depending on the record's
     * repeat flag. It must run after setNotificationList has filled the id list.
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

    boolean showSms = true;

    @Override
    public void onToggle(boolean on) {
        // Turning the switch off shows nothing. Turning it on asks for confirmation: "确定" has no
        // listener and leaves it on, while "不要" sets it back off.
        showSms = true;
        if (on) {
            CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog
                    .setMessage("是否开启自动短信提醒\n" +
                            "每条短信0.09元，如果账户\n" +
                            "没有余额会自动关闭")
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

}
