/*
 * Signs a user in by phone number and password, then replaces the local Realm data with the
 * account's server copy before returning to the home screen. Creating the activity wipes stored
 * account data. A valid login tap sends the login request, and on success registers the push alias
 * and requests the full download with the returned token. A background SaveThread writes that
 * download into Realm and posts message 1, which doMessage handles by building reminders, setting
 * an OK result and going back to HomeActivity. The login button stays unclickable while a request
 * is pending, until a login failure re-enables it.
 */
package com.activity.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activity.HomeActivity;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.model.DownloadModel;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.AlarmSetting;
import com.util.CreateNotification;
import com.util.DownloadListUtil;
import com.util.Installation;
import com.util.MD5;
import com.util.MainUtil;
import com.util.RealmUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;

import realm.manager.MedicationRecord;
import realm.manager.Patient;
import realm.manager.PersonalInfo;

/**
 * Acts as its own callback for the login request and for messages posted through handlerMessage,
 * which setDoHandler(this) in onCreate routes to doMessage.
 */
public class LoginActivity extends BaseActivity implements HttpRequestHandler<LoginInfo>, DoHandler {

    private EditText phoneNumber;
    private EditText password;
    private TextView login;
    TextView title;
    /**
     * Used only in onCreate to clear stored data; SaveThread builds its own RealmUtil instead of
     * using this field.
     */
    private RealmUtil realmUtil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawableResource(R.mipmap.bg_login);
        phoneNumber = (EditText) findViewById(R.id.et_login_phone_number);
        password = (EditText) findViewById(R.id.et_login_password);
        login = (TextView) findViewById(R.id.text_login);
        title = (TextView) findViewById(R.id.text_title);
        Button rightBtn = (Button) findViewById(R.id.image_title_right);
        rightBtn.setText("注册");

        title.setText("登录");

        //清空当前账号所有信息
        realmUtil = new RealmUtil(this);
        // Runs on every creation of the screen, before any login result can arrive, so data
        // downloaded later is written into an emptied store.
        realmUtil.deleteAll(new AlarmSetting(this), new NotificationHelper(this));

        setPageName("ztx_page_login");
        // Without this registration, the message SaveThread posts when saving ends would never
        // reach doMessage and the login would never complete.
        setDoHandler(this);
    }

    /**
     * Dispatches by view id: the title button and the forgotten-password link both open
     * RegisterAndForgetActivity, with sign set to register or forget, and close this screen; the
     * login text starts a login.
     */
    public void click(View v) {
        Intent in = new Intent();
        switch (v.getId()) {
            case R.id.image_title_right:
                in.setClass(this, RegisterAndForgetActivity.class);
                in.putExtra("sign", "register");
                startActivity(in);
                finish();
                break;
            case R.id.text_login_forget_password:
                in.setClass(this, RegisterAndForgetActivity.class);
                in.putExtra("sign", "forget");
                startActivity(in);
                finish();
                break;
            case R.id.text_login:
                if (isEmpty()) {
                    // Blocks a second request while this one is pending; in this class only
                    // onFailure makes it clickable again.
                    login.setClickable(false);
                    login();
                }
                break;
        }
    }


    /**
     * Returns true only when every check passes. The first failing check shows its own toast and
     * skips the rest, so with both fields blank only the missing-phone message appears.
     */
    public boolean isEmpty() {
        boolean flg = false;
        if (phoneNumber.getText() == null || phoneNumber.getText().toString().trim().equals("")) {
            MainUtil.makeShortToast(this, "请输入手机号码");
        } else if (password.getText() == null || password.getText().toString().trim().equals("")) {
            MainUtil.makeShortToast(this, "请输入密码");
        } else if (!MainUtil.isMobileNum(phoneNumber.getText().toString().trim())) {
            MainUtil.makeShortToast(this, "手机号码格式不对");
        } else {
            flg = true;
        }
        return flg;
    }

    public void login() {
        showDialog();
        RequestParams params = new RequestParams();
        params.put("mobile", phoneNumber.getText().toString().trim());
        // If MD5.getMD5 returns an empty string, the raw password is sent with encode 2; otherwise
        // the hash is sent with encode 1, so the server knows which form it received.
        String pwd = MD5.getMD5(password.getText().toString());
        if (pwd.equals("")) {
            params.put("encode", 2);
            params.put("password", password.getText().toString());
        } else {
            params.put("password", pwd);
            params.put("encode", 1);
        }
        // The reply arrives through this activity's onSuccess, onFailure or tokenFailure.
        NetworkManager.Login(this, params, this);
    }

    /**
     * 从服务器下载全部数据
     */
    public void download(String token) {
        // Uses the token from the login reply. A successful reply is handed to SaveThread so the
        // Realm writes run off the main thread. Either failure shows a toast, closes dialogs and
        // finishes the screen without the redirect to HomeActivity.
        RequestParams params = new RequestParams("token", token);
        NetworkManager.Download(this, params, new HttpRequestHandler<DownloadModel>() {

            @Override
            public void onSuccess(String message, DownloadModel data) {
                new SaveThread(getApplicationContext(), data).start();
            }

            @Override
            public void onFailure(String error) {
                MainUtil.makeShortToast(LoginActivity.this, "error");
                dismissAllDialog();
                finish();
            }

            @Override
            public void tokenFailure(String error) {
                MainUtil.makeShortToast(LoginActivity.this, error);
                dismissAllDialog();
                finish();
            }
        });
    }

    /**
     * Writes each downloaded section only when it is present and non-empty, so a missing list
     * leaves that table as onCreate cleared it. Patients, medicines and history pass through
     * DownloadListUtil first. Medication records are written as received. User info becomes a
     * PersonalInfo built from mobile, nickname, age, gender and token.
     */
    class SaveThread extends Thread {
        DownloadModel data;
        Context context;

        public SaveThread(Context context, DownloadModel data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public void run() {
            RealmUtil realmUtil = new RealmUtil(context);

            if (data != null) {
                if (data.getPatient() != null && data.getPatient().size() > 0) {

                    realmUtil.patientWriteToRealm(DownloadListUtil.setPatientValues(data.getPatient()));
                }
                if (data.getMedicine() != null && data.getMedicine().size() > 0) {
                    realmUtil.medicineWriteToRealm(DownloadListUtil.setMedicineValues(data.getMedicine()));
                }
                if (data.getMedicineRecord() != null && data.getMedicineRecord().size() > 0) {
                    realmUtil.medRecordWriteToRealm(data.getMedicineRecord());
                }
                if (data.getHistory() != null && data.getHistory().size() > 0) {
                    realmUtil.historyWriteToRealm(DownloadListUtil.setHistoryValues(data.getHistory()));
                }

                if (data.getUserInfo() != null) {
                    DownloadModel.UserInfo info = data.getUserInfo();
                    PersonalInfo personalInfo = new PersonalInfo(info.getMobile(), info.getNickName(), info.getAge(), info.getGender(), info.getToken());
                    realmUtil.writeToRealm(personalInfo);
                }
            }

            // Posted even when data is null or every list is empty, so an empty download reaches
            // the same completion path as a full one.
            handlerMessage(1);
        }
    }

    /**
     * Appends medication records to patients in one transaction by matching each record's patient
     * name to each stored patient's name. Patients are visited from last to first, and a patient
     * with no match is left unchanged. A record whose patient name matches two stored patients is
     * added to both. A null list does nothing.
     */
    public void updatePatient(final ArrayList<MedicationRecord> list) {

        if (list != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Patient> results = realm.where(Patient.class)
                            .findAll();
                    for (int i = results.size() - 1; i >= 0; i--) {
                        Patient patient = results.get(i);

                        //找到对应病人的药品
                        RealmList<MedicationRecord> medicationRecordRealmList = new RealmList<MedicationRecord>();
                        for (MedicationRecord med : list) {
                            if (med.getPatient().getName().equals(patient.getName())) {
                                medicationRecordRealmList.add(med);
                            }
                        }
                        if (medicationRecordRealmList.size() > 0)
                            patient.getMedicationRecordRealmList().addAll(medicationRecordRealmList);
                    }
                }
            });
            // executeTransaction has committed by this point, so the default instance opened above
            // can be closed.
            realm.close();
        }
    }

    @Override
    public void onSuccess(String message, LoginInfo data) {
        // Resets the static map held by Installation before the new account's data is fetched.
        Installation.map = null;
        // Sets the returned user id as the push alias; tags and callback are passed as null.
        JPushInterface.setAliasAndTags(this, data.getUserId(), null, null);
        download(data.getToken());
    }

    @Override
    public void onFailure(String error) {
        dismissAllDialog();
        // Re-enables the button disabled in click so the user can try again.
        login.setClickable(true);
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        // Closes dialogs and shows the message; the login button's clickable state is not changed
        // here.
        dismissAllDialog();
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void doMessage(Message msg) {
        // Only what value 1, which SaveThread posts, is handled; other values are ignored.
        switch (msg.what) {
            case 1:
                dismissAllDialog();
                //生成提醒
                createdNotification();
                Intent intent = new Intent();
                // Returns isLogin true with RESULT_OK to a caller that started this screen for a
                // result, then leaves through onBackPressed so that HomeActivity is brought
                // forward.
                intent.putExtra("isLogin", true);
                setResult(RESULT_OK, intent);
                onBackPressed();
                break;
        }

    }

    /**
     * Reads every stored MedicationRecord, which by now is the freshly downloaded set, and passes
     * them with the open Realm to CreateNotification. The Realm closes only after that call
     * returns, so the results must be used inside it.
     */
    private void createdNotification() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<MedicationRecord> records = realm.where(MedicationRecord.class).findAll();
        CreateNotification createNotification = new CreateNotification(this);
        createNotification.createNotification(realm, records);
        realm.close();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing HomeActivity and delivers
        // to it, so the home screen is not stacked twice. The super call then finishes this
        // screen. The system back key takes the same route.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.onBackPressed();
    }

}
