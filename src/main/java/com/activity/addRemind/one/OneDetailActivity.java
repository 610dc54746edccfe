/*
 * Shows one stored medication reminder and lets the user change its patient, times, medicines,
 * repeat flag, SMS flag and advice, then save or delete it in Realm and on the server.
 * setMedicineRecord loads the record by its createdAt key into plain MedicineUtil objects, and the
 * picker screens then edit those through onActivityResult. Save and delete each open a Realm write
 * transaction and leave it open while the request runs, and isCommit is false while that
 * transaction is open. The HTTP callbacks turn each reply into a Message code that doMessage
 * handles: it commits on success (codes 1 and 2) and cancels on failure (0) or a lost login (-1).
 * Alarms and notification rows are rebuilt only after a save has been committed.
 */
package com.activity.addRemind.one;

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
 * Acts as its own listener for clicks, the advice text, list rows and the SMS toggle, and through
 * setDoHandler also for the messages the HTTP callbacks produce.
 */
public class OneDetailActivity extends BaseActivity implements View.OnClickListener,TextWatcher,
        AdapterView.OnItemClickListener, DoHandler, ToggleButton.OnToggleChanged {
    TextView title;
    ListView listView;
    Button save;
    TextView remindTime;
    TextView patientName;
    TextView textCount;
    ToggleButton isRepeat;
    ToggleButton isSms;
    EditText remarks;
    OneChooseMedicineAdapter oneChooseMedicineAdapter;
    LinearLayout addMedicine;
    LinearLayout delete;

    Realm realm;
    /**
     * Reminder times chosen for the record. One notification row and one alarm are made per entry,
     * and each MedicineItem stores all of them joined by OneUtil.getTimes.
     */
    String[] medicineTimes;
    /**
     * Editable copy of the record's medicines; the Realm items are rebuilt from it only when the
     * user saves.
     */
    List<MedicineUtil> medicineList;
    /**
     * Key of the record being shown, read from the intent and used for every Realm lookup, both
     * server calls and the notification rows.
     */
    String createdAt;
    String mobile;
    String name;
    NotificationHelper notificationHelper;
    /**
     * Index into medicineList of the row last tapped; the CHANGE and DELETE results of the
     * medicine picker act on this index.
     */
    int changeId;//修改药品Id
    /**
     * True when no save or delete transaction is open. Every path that begins, commits or cancels
     * such a transaction keeps this flag in step, because Realm refuses to begin a second
     * transaction while one is open.
     */
    boolean isCommit=true;

    TextView balance;
    boolean showSms=true;
    /**
     * When the intent sets this, going back brings up HomeActivity.
     */
    boolean goMain=false;
    @Override
    public void dismissAllDialog() {
        super.dismissAllDialog();
        if(customAlertDialog!=null&&customAlertDialog.isShowing()){
            customAlertDialog.dismiss();
        }
        customAlertDialog=null;
    }

    public void showLoading(){
        super.showDialog();
    }

    @Override
    public void initDialog() {
        super.initDialog();

    }

    /**
     * Reply handler for saving: failure and network error give code 0, success gives code 1 and a
     * lost login gives -1, all handled in doMessage.
     */
    HttpResultProcess httpResultProcess=new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message msg=new Message();
            msg.what=0;
            msg.obj=message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Message msg=new Message();
            msg.what=1;
            msg.obj=message;
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            Message msg=new Message();
            msg.what=0;
            msg.obj="请检查网络";
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg=new Message();
            msg.what=-1;
            msg.obj=message;
            handlerMessage(msg);
        }
    };


    CustomAlertDialog customAlertDialog;
    /**
     * Reply handler for deleting. Only success differs, producing code 2; the other cases reuse
     * httpResultProcess.
     */
    HttpResultProcess deleteProcess =new HttpResultProcess() {
        @Override
        public void failed(String message) {
            httpResultProcess.failed(message);
        }

        @Override
        public void succeed(String message, String data) {
            Message msg=new Message();
            msg.what=2;
            msg.obj=message;
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            httpResultProcess.error(error);
        }

        @Override
        public void noLogin(String message) {
            httpResultProcess.noLogin(message);
        }
    };

    /**
     * Removes the record locally inside a transaction that stays open. Code 2 commits the removal,
     * while codes 0 and -1 roll it back and so restore the record.
     */
    public void delete(){
        // Any save or delete still waiting is rolled back first, because a second beginTransaction
        // would throw.
        if(!isCommit){
            realm.cancelTransaction();
            isCommit=true;
        }
        realm.beginTransaction();
        isCommit=false;
        MedicationRecord medicationRecord=realm.where(MedicationRecord.class)
                .equalTo("createdAt",createdAt).findFirst();
        // Alarms and notification rows stay until the server confirms (what=2), so a refused
        // delete keeps a reminder that still rings.
        //删除关联对象
        medicationRecord.getMedicineItemRealmList().clear();
        medicationRecord.getNotificationIdRealmResults().clear();
        RealmUtil.deleteMedicationRecord(realm,createdAt);
        showLoading();
        RemindNetUtil.delNotification(getClient(),createdAt,mobile,name,deleteProcess, NetworkUtil.isNetworkAvailable(this));
    }

    /**
     * Fills the form from the stored record inside a short transaction. It expects a record for
     * createdAt with at least one medicine item, and that item's times stand for the whole
     * reminder.
     */
    public void setMedicineRecord(){
        // An empty or absent key only shows a toast and leaves the form blank.
        if(createdAt==null||"".equals(createdAt)){
            ToastUtil.show(this,"获取数据失败");
        }else{
            realm.beginTransaction();
            MedicationRecord medicationRecord=RealmUtil.getMedicationRecord(realm,createdAt);
            name=medicationRecord.getPatient().getName();
            patientName.setText(name);
            title.setText(medicationRecord.getPatient().getName()+"的服药");
            mobile=medicationRecord.getPatient().getMobile();
            // Only the first item's times are read; saving writes the same times to every item, so
            // they always match.
            String time=medicationRecord.getMedicineItemRealmList().get(0).getTimes();
            remindTime.setText(TimeUtil.getModeDetailTime(time));
            medicineTimes=TimeUtil.getRemindTimes(time);
            isRepeat.setToggle(medicationRecord.isRepeat());
            remarks.setText(medicationRecord.getAdvice());
            // Items are copied into new MedicineUtil objects, so edits change nothing in Realm
            // before a save.
            medicineList=new ArrayList<>();
            for (MedicineItem medicineItem:medicationRecord.getMedicineItemRealmList()){
                MedicineUtil medicineUtil=new MedicineUtil();
                medicineUtil.setCount(medicineItem.getCount());
                medicineUtil.setMedicine(medicineItem.getMedicine());
                medicineUtil.setTimes(medicineItem.getTimes());
                medicineList.add(medicineUtil);
            }

            oneChooseMedicineAdapter.setMedicineList(medicineList);
            isSms.setToggle(medicationRecord.isAutoSMS());
            realm.commitTransaction();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_one_detail);
        Intent intent=getIntent();
        if(intent!=null){
            createdAt=intent.getStringExtra("createdAt");
            goMain=intent.getBooleanExtra("goMain",false);
        }
        initView();
        setDoHandler(this);
        setPageName("ztx_page_remind_detail");
        // The balance request runs on its own, and its reply arrives as code 3 or 4.
        getBalance();
    }

    public void initView(){
        // This Realm instance is held for the activity's whole life and closed in onDestroy.
        realm=Realm.getDefaultInstance();
        notificationHelper=new NotificationHelper(this);
        save=(Button)findViewById(R.id.image_title_right);
        save.setOnClickListener(this);
        save.setText("保存");
        title=(TextView)findViewById(R.id.text_title);
        listView=(ListView)findViewById(R.id.one_detail_listView);
        oneChooseMedicineAdapter=new OneChooseMedicineAdapter(this);
        View v= View.inflate(this,R.layout.one_detail_header,null);
        initHeader(v);
        // The header takes list position 0, which onItemClick corrects for.
        listView.addHeaderView(v);
        View va=View.inflate(this,R.layout.one_detail_footer,null);
        initFooter(va);
        listView.addFooterView(va);
        listView.setAdapter(oneChooseMedicineAdapter);
        listView.setOnItemClickListener(this);

    }

    private void initFooter(View v){
        addMedicine=(LinearLayout)v.findViewById(R.id.one_detail_addMedicine);
        addMedicine.setOnClickListener(this);
        delete=(LinearLayout)v.findViewById(R.id.one_detail_delete);
        delete.setOnClickListener(this);
    }

    private void initHeader(View v){
        patientName=(TextView)v.findViewById(R.id.one_detail_patient);
        patientName.setOnClickListener(this);
        remindTime=(TextView)v.findViewById(R.id.one_detail_time);
        remindTime.setOnClickListener(this);
        textCount=(TextView)v.findViewById(R.id.one_detail_count);
        isRepeat=(ToggleButton)v.findViewById(R.id.one_detail_toggleButton);
        remarks=(EditText)v.findViewById(R.id.one_detail_remarks);
        remarks.addTextChangedListener(this);
        isSms=(ToggleButton)v.findViewById(R.id.one_choose_auto);
        // Loading runs before the SMS listener is attached, so the stored toggle state is set
        // while no listener is in place.
        setMedicineRecord();
        isSms.setOnToggleChanged(this);
        balance=(TextView)v.findViewById(R.id.one_choose_balance);
    }

    /**
     * Checks the patient, then the times, then the medicines, and shows a toast for the first one
     * missing; returns true only when all three are present.
     */
    private boolean checkData(){
        boolean flag=false;
        if(patientName==null||"".equals(patientName.getText().toString())){
            ToastUtil.show(this,"请选择用药人");
        }else if(medicineTimes==null||medicineTimes.length==0){
            ToastUtil.show(this,"请选择服药次数");
        }else if(medicineList==null||medicineList.size()==0){
            ToastUtil.show(this,"请选择药品");
        }else{
            flag=true;
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.image_title_right:
                if(checkData()){
                    saveMedicationRecord();
                }
                break;
            case R.id.one_detail_time:
                // The current times are passed to the time picker when they are known.
                if(medicineTimes!=null){
                    intent.putExtra("times", medicineTimes);
                }
                intent.setClass(this,OneChooseTimeActivity.class);
                startActivityForResult(intent,RequestCode.TIME);
                break;
            case R.id.one_detail_patient:
                intent.putExtra("patientName",patientName.getText().toString());
                intent.setClass(this,RemindAddPatientActivity.class);
                startActivityForResult(intent,RequestCode.PATIENT);
                break;
            case R.id.one_detail_addMedicine:
                // A reminder holds at most 10 medicines, counted from the adapter.
                if(oneChooseMedicineAdapter.getCount()>=10){
                    ToastUtil.show(this,"一个提醒最多添加10种药");
                }else{
                    // The names already chosen are passed to the picker, or null when the list is
                    // empty.
                    intent.putExtra("haveMedicine",getHaveMedicine());
                    intent.setClass(this,RemindAddMedicineActivity.class);
                    startActivityForResult(intent,RequestCode.MEDICINE);
                }
                break;
            case R.id.one_detail_delete:
                // The confirmation dialog is built once and reused until dismissAllDialog clears
                // it.
                if(customAlertDialog==null){
                    customAlertDialog=new CustomAlertDialog(this);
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
        }
    }

    /**
     * 已添加药品名称
     * @return
     */
    public String [] getHaveMedicine(){
        String[] names=null;
        if(medicineList!=null&&medicineList.size()>0){
            names=new String[medicineList.size()];
            for (int i=0;i<medicineList.size();i++){
                MedicineUtil medicineUtil=medicineList.get(i);
                names[i]=medicineUtil.getName();
            }
        }
        return names;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //140为总字数
        textCount.setText(s.length()+"/140");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case RequestCode.PATIENT://选择提醒人
                processPatient(resultCode,data);
                break;
            case RequestCode.MEDICINE://选择药品
                processMedicine(resultCode,data);
                break;
            case RequestCode.TIME://选择时间
                // A cancelled or empty result keeps the current times.
                if(resultCode==ResultCode.OK&&data!=null){
                    // The new times replace the old ones and the label is rebuilt from them;
                    // nothing is written to Realm until save.
                    medicineTimes=data.getStringArrayExtra("times");
                    remindTime.setText(TimeUtil.getRemindTimes(medicineTimes));
                }
                break;
        }
    }

    /**
     * Only the displayed name changes here; the Patient object is looked up by that name at save
     * time.
     */
    private void processPatient(int resultCode,Intent data){
        switch (resultCode){
            case ResultCode.OK://添加
                if(data!=null){
                    patientName.setText(data.getStringExtra("patientName"));
                }
                break;
            case ResultCode.CHANGE://删除
                if(data!=null){
                    patientName.setText(data.getStringExtra("patientName"));
                }
                break;
        }
    }

    /**
     * Applies the medicine picker's result to medicineList: OK appends a row, CHANGE rewrites the
     * row at changeId and DELETE removes it.
     */
    private void processMedicine(int resultCode,Intent data){
        switch (resultCode){
            case ResultCode.OK://添加
                if(data!=null){
                    if(medicineList==null){
                        medicineList=new ArrayList<>();
                    }
                    String name=data.getStringExtra("name");
                    // The Medicine is looked up by name inside a transaction, and a missing count
                    // defaults to 1.
                    realm.beginTransaction();
                    Medicine medicine=realm.where(Medicine.class).equalTo("name",name).findFirst();
                    int count=data.getIntExtra("count",1);
                    MedicineUtil medicineUtil=new MedicineUtil();
                    medicineUtil.setMedicine(medicine);
                    medicineUtil.setCount(count);
                    medicineList.add(medicineUtil);
                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.CHANGE://修改
                if(data!=null){
                    String name=data.getStringExtra("name");
                    realm.beginTransaction();
                    Medicine medicine=realm.where(Medicine.class).equalTo("name",name).findFirst();
                    int count=data.getIntExtra("count",1);
                    MedicineUtil medicineUtil=medicineList.get(changeId) ;
                    medicineUtil.setCount(count);
                    medicineUtil.setMedicine(medicine);
                    oneChooseMedicineAdapter.setMedicineList(medicineList);
                    realm.commitTransaction();
                }
                break;
            case ResultCode.DELETE://删除
                // DELETE reads no extras and relies on the changeId set by the tap that opened the
                // picker.
                medicineList.remove(changeId);
                oneChooseMedicineAdapter.setMedicineList(medicineList);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so position 1 maps to index 0. With 3 medicines, positions 1
        // to 3 open the picker and position 4, the footer, is ignored.
        changeId=position-1;
        if(changeId<0){

        }else if(position<=medicineList.size()){
            Intent intent=new Intent();
            intent.putExtra("isChange",true);
            intent.putExtra("name",medicineList.get(changeId).getName());
            intent.putExtra("count",medicineList.get(changeId).getCount());
            intent.setClass(this,RemindAddMedicineActivity.class);
            startActivityForResult(intent,RequestCode.MEDICINE);
        }
    }

    /**
     * Writes the form into the record inside a transaction left open for the server reply. Code 1
     * commits it and rebuilds the alarms; code 0 or -1 cancels it, which undoes every change made
     * here.
     */
    private void saveMedicationRecord(){
        if(!isCommit){
            realm.cancelTransaction();
            isCommit=true;
        }
        showDialog();
        realm.beginTransaction();
        isCommit=false;
        // The record is found again by createdAt and kept in the field, so doMessage can rebuild
        // its alarms after the commit.
        medicationRecord=realm.where(MedicationRecord.class).equalTo("createdAt",createdAt).findFirst();
        medicationRecord.setMedicineItemRealmList(getMedicineItemList(realm));
        medicationRecord.setRecordType(1);
        medicationRecord.setAutoSMS(isSms.isToggleOn());
        // The patient is found by the displayed name. If none matches, patient is null: the record
        // leaves its old patient and is linked to none.
        Patient patient=RealmUtil.getPatient(realm,patientName.getText().toString());
        // The record leaves its former patient's list, and is linked to the patient and to each
        // medicine only if the link is missing, so saving again does not add duplicates.
        if(medicationRecord.getPatient()!=null&&medicationRecord.getPatient()!=patient){
            medicationRecord.getPatient().getMedicationRecordRealmList().remove(medicationRecord);
        }
        if(patient!=null&&!patient.getMedicationRecordRealmList().contains(medicationRecord)){
            patient.getMedicationRecordRealmList().add(medicationRecord);
        }
        for(MedicineUtil medicineUtil:medicineList){
            Medicine medicine=medicineUtil.getMedicine();
            if(!medicine.getMedicationRecordRealmList().contains(medicationRecord)){
                medicine.getMedicationRecordRealmList().add(medicationRecord);
            }
        }
        medicationRecord.setPatient(patient);
        medicationRecord.setAdvice(remarks.getText().toString().trim());
        medicationRecord.setIsRepeat(isRepeat.isToggleOn());
        // Without a network the same code 0 path is used, so the open transaction is cancelled at
        // once.
        if(NetworkUtil.isNetworkAvailable(this)){
            showDialog();
            RemindNetUtil.changeNotification(getClient(),medicationRecord,httpResultProcess,true);
        }else{
            Message msg=new Message();
            msg.what=0;
            msg.obj="请检查网络";
            handlerMessage(msg);
        }
    }

    /**
     * Must run inside a write transaction because it creates Realm objects. Every item gets the
     * same joined times: for 2 medicines and 2 times, both items hold both times.
     */
    private RealmList<MedicineItem> getMedicineItemList(Realm realm){
        RealmList<MedicineItem>  medicineItemRealmList=new RealmList<>();
        for(MedicineUtil medicineUtil:medicineList){
            MedicineItem medicineItem=realm.createObject(MedicineItem.class);
            medicineItem.setMedicine(medicineUtil.getMedicine());
            medicineItem.setCount(medicineUtil.getCount());
            medicineItem.setTimes(OneUtil.getTimes(medicineTimes));
            medicineItemRealmList.add(medicineItem);
        }
        return  medicineItemRealmList;
    }

    /**
     * Stops the alarm of every notification ID the record holds. In doMessage it runs before
     * setNotificationList, which replaces those IDs.
     */
    public void cancelAlarm(MedicationRecord medicationRecord,AlarmSetting alarmSetting){
        for(NotificationId notificationId:medicationRecord.getNotificationIdRealmResults()){
            alarmSetting.stopTicker(notificationId.getId());
        }
    }

    /**
     * Starts one alarm per notification ID, repeating or one-off according to the record's repeat
     * flag.
     */
    public void setAlarm(MedicationRecord medicationRecord,AlarmSetting alarmSetting){
        for (NotificationId notificationId:medicationRecord.getNotificationIdRealmResults()){
            if(medicationRecord.isRepeat()){
                alarmSetting.startRepeatTicker(notificationId.getId(),notificationHelper);
            }else{
                alarmSetting.startOneTicker(notificationId.getId(),notificationHelper);
            }
        }
    }

    /**
     * Record being saved; saveMedicationRecord sets it and doMessage reads it when the reply
     * arrives.
     */
    MedicationRecord medicationRecord;

    /**
     * 设置通知到数据库
     * @param realm
     * @param medicationRecord--当前记录
     */
    private void setNotificationList(Realm realm,MedicationRecord medicationRecord){
        if(medicationRecord.getStatus()!=0){
            realm.beginTransaction();
            notificationHelper.deleteNotification(medicationRecord.getNotificationIdRealmResults());
            medicationRecord.getNotificationIdRealmResults().clear();
            for (int i=0;i<medicineTimes.length;i++){
                Notification notification=new Notification();
                notification.setContent(patientName.getText().toString()+"该吃药啦~！"
                        +getMedicineNames()+"医嘱："+medicationRecord.getAdvice());
                // Each row's date is built the same way OneUtil.getTimes builds it for a single
                // time.
                notification.setDate(TimeUtil.getYearMonDay()+" "+medicineTimes[i]+":00");
                notification.setCreatedAt(createdAt);
                int id=notificationHelper.addNotification(notification);
                NotificationId notificationId=realm.createObject(NotificationId.class);
                notificationId.setId(id);
                medicationRecord.getNotificationIdRealmResults().add(notificationId);
            }
            realm.commitTransaction();
        }
    }

    //整理药品名称
    public String getMedicineNames(){
        StringBuilder stringBuilder=new StringBuilder();
        for(int i=0;i<medicineList.size();i++){
            MedicineUtil medicineUtil=medicineList.get(i);
            if (i!=0){
                stringBuilder.append("、");
            }
            stringBuilder.append(medicineUtil.getName()).append("(")
                    .append(String.valueOf(medicineUtil.getCount())).append(medicineUtil.getUnit()).append(")");
        }
        stringBuilder.append("。");
        return stringBuilder.toString();
    }

    @Override
    public void doMessage(Message msg) {
        switch (msg.what){
            // This code also comes from the balance request, so a lost login there cancels any
            // pending save or delete.
            case -1:
                showLoginDialog((String)msg.obj);
                if(!isCommit){
                    realm.cancelTransaction();
                    isCommit=true;
                }
                break;
            case 0:
                ToastUtil.show(this,(String)msg.obj);
                if(!isCommit){
                    realm.cancelTransaction();
                    isCommit=true;
                }
                break;
            case 4:
                // A failed balance request only shows its message; a pending save or delete
                // is left to its own reply.
                ToastUtil.show(this,(String)msg.obj);
                break;
            case 1:
                ToastUtil.show(this,(String)msg.obj);
                // If onStop has already cancelled the transaction, the reply only shows its toast
                // and closes the screen.
                if(!isCommit){
                    realm.commitTransaction();
                    isCommit=true;
                    AlarmSetting alarmSetting=new AlarmSetting(this);
                    // The order matters: old alarms stop while their IDs are still stored, then
                    // new rows and IDs are made, then their alarms start.
                    cancelAlarm(medicationRecord,alarmSetting);
                    setNotificationList(realm,medicationRecord);
                    setAlarm(medicationRecord,alarmSetting);
                }
                // The screen closes even when nothing was committed.
                finish();
                break;
            case 2:
                ToastUtil.show(this,(String)msg.obj);
                if(!isCommit) {
                    realm.commitTransaction();
                    isCommit = true;
                    // Alarms are stopped through the rows still linked to createdAt, before those
                    // rows are removed.
                    for (Notification n : notificationHelper.getNotification(createdAt)) new AlarmSetting(this).stopTicker(n.getId());
                    notificationHelper.deleteNotification(createdAt);
                }
                finish();
                break;
            case 3:
                // The balance is shown in small text after the label.
                String content="自动短信提醒<small>(余额"
                        +msg.obj+")</small>";
                balance.setText(Html.fromHtml(content));
                break;

        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        if(!isCommit){
            realm.cancelTransaction();
            isCommit=true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onBackPressed() {
        if(!isCommit){
            realm.cancelTransaction();
            isCommit=true;
        }
        // When the screen was opened with goMain, HomeActivity is brought up with CLEAR_TOP before
        // this screen finishes.
        if(goMain){
            Intent in=new Intent(this,HomeActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        }
        super.onBackPressed();
    }

    @Override
    public void onToggle(boolean on) {
        showSms=true;
        if(on){
            CustomAlertDialog dialog=new CustomAlertDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("是否开启自动短信提醒\n每条短信0.09元，如果账户\n没有余额会自动关闭")
                    .setPositive("确定",null).
                    setNegative("不要", new CustomAlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isSms.setToggle(false);
                        }
                    }).show();
        }
    }

    /**
     * Balance reply handler: success gives code 3 with the score field as text, failure and
     * network error give 4, and a lost login gives -1.
     */
    HttpResultProcess balanceProcess=new HttpResultProcess() {
        @Override
        public void failed(String message) {
            Message msg=new Message();
            msg.what=4;
            msg.obj=message;
            handlerMessage(msg);
        }

        @Override
        public void succeed(String message, String data) {
            Message msg=new Message();
            msg.what=3;
            try {
                JSONObject jsonObject=new JSONObject(data);
                String information=jsonObject.getString("score");
                msg.obj=information;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handlerMessage(msg);
        }

        @Override
        public void error(String error) {
            Message msg=new Message();
            msg.what=4;
            msg.obj="请检查网络";
            handlerMessage(msg);
        }

        @Override
        public void noLogin(String message) {
            Message msg=new Message();
            msg.what=-1;
            msg.obj=message;
            handlerMessage(msg);
        }
    };

    /**
     * Sends the balance request with an empty parameter map.
     */
    public void getBalance(){
        Map<String,String> map=new HashMap<>();
        RechargeUtil.getBalance(getClient(),map,balanceProcess);
    }

}
