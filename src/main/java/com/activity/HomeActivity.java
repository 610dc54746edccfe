/*
 * Main screen that keeps five tab fragments in one container and shows one at a time, with the
 * title text and the right-hand button changing per tab. The left title button reflects login
 * state, which is read as "at least one PersonalInfo row exists" in Realm. On creation it posts an
 * update check. succeed parses the reply into an Update and passes it to handlerMessage as message
 * 1, and doMessage then shows a normal or forced update dialog. Accepting the update binds
 * DownloadService, which downloads from DOWNLOAD_URL and calls onEnd, and update then opens the
 * package installer on the saved APK. A broadcast receiver for push messages posts a fixed
 * low-balance notification.
 */
package com.activity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activity.addRemind.AddRemindActivity;
import com.activity.history.HistoryFragment;
import com.activity.informationBase.AddMedicineActivity;
import com.activity.informationBase.AddPatientActivity;
import com.activity.informationBase.MedicineSortFragment;
import com.activity.informationBase.PatientSortFragment;
import com.activity.remind.TodayRemindFragment;
import com.activity.setting.SettingFragment;
import com.activity.start.LoginActivity;
import com.activity.user.UserInfoActivity;
import com.dialog.CustomAlertDialog;
import com.dialog.UpdateDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrozo.siping.TorviTra.R;
import com.model.Update;
import com.util.HttpResultProcess;
import com.util.NetworkUtil;
import com.util.RealmUtil;
import com.util.RechargeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;
import com.torvitra.DownloadService;

import io.realm.RealmResults;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

import realm.manager.PersonalInfo;

/**
 * 首页
 */

public class HomeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, HttpResultProcess, DoHandler, DownloadService.EndDownload {

    /**
     * KEY_MESSAGE and KEY_EXTRAS name the string extras that MessageReceiver reads from the
     * broadcast.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Broadcasts must carry exactly this action to match the filter built in
     * registerMessageReceiver.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static boolean isForeground = false;

    Button imageTitleLeft;
    Button imageTitleRight;
    RadioGroup homeRadioGroup;
    TextView textTitle;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
     * the first press always shows the hint.
     */
    long mExitTime;
    FragmentManager fragmentManager;
    TodayRemindFragment todayRemindFragment;
    MedicineSortFragment medicineFragment;
    PatientSortFragment patientFragment;
    HistoryFragment historyFragment;
    SettingFragment settingFragment;
    private MessageReceiver mMessageReceiver;

    /**
     * Created in initView; goBack and onResume query through it, so initView must run before
     * either is reached.
     */
    RealmUtil realmUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initView();
        registerMessageReceiver();    //注册接收消息的广播接收器
        setLeftToRightToClose(false);
        // UPDATE_URL is an instance field initializer, so it is already set here; the reply
        // arrives later through this activity's HttpResultProcess callbacks.
        getClient().post(UPDATE_URL, RechargeUtil.getParams(new HashMap<String, String>()), NetworkUtil.getAsyncHttpResponseHandler(this));
        setDoHandler(this);
    }

    /**
     * 切换Fragment
     *
     * @param f
     */
    private void showFragment(Fragment f) {
        // Hides all five fragments before showing f, so exactly one tab is visible; a new tab
        // fragment must be added both here and in initView.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(todayRemindFragment);
        transaction.hide(medicineFragment);
        transaction.hide(patientFragment);
        transaction.hide(historyFragment);
        transaction.hide(settingFragment);
        transaction.show(f);
        transaction.commit();
    }

    /**
     * 右按钮
     *
     * @param view
     */
    public void click(View view) {
        // The right button's action depends on the selected tab; the "more" tab has no case, and
        // its button is made invisible in onCheckedChanged.
        switch (homeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.home_today:
                startActivity(new Intent(this, AddRemindActivity.class));
                break;
            case R.id.home_medicine:
                startActivity(new Intent(this, AddMedicineActivity.class));
                break;
            case R.id.home_person:
                startActivity(new Intent(this, AddPatientActivity.class));
                break;
            case R.id.home_history:
                if (historyFragment != null) {
                    historyFragment.goScreen();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the history fragment, so other fragments never see
        // activity results delivered here.
        if (historyFragment != null) {
            historyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void initView() {
        realmUtil = new RealmUtil(this);
        textTitle = (TextView) findViewById(R.id.text_title);
        imageTitleLeft = (Button) findViewById(R.id.image_title_left);
        imageTitleRight = (Button) findViewById(R.id.image_title_right);
        homeRadioGroup = (RadioGroup) findViewById(R.id.home_radioGroup);
        homeRadioGroup.setOnCheckedChangeListener(this);
        fragmentManager = getSupportFragmentManager();

        // All five fragments go into the same container in one transaction, and only the
        // today-remind fragment is left visible at start.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        todayRemindFragment = new TodayRemindFragment();
        medicineFragment = new MedicineSortFragment();
        patientFragment = new PatientSortFragment();
        historyFragment = new HistoryFragment();
        settingFragment = new SettingFragment();

        transaction.add(R.id.home_fragment, todayRemindFragment);
        transaction.add(R.id.home_fragment, medicineFragment);
        transaction.add(R.id.home_fragment, patientFragment);
        transaction.add(R.id.home_fragment, historyFragment);
        transaction.add(R.id.home_fragment, settingFragment);
        transaction.hide(medicineFragment);
        transaction.hide(patientFragment);
        transaction.hide(historyFragment);
        transaction.hide(settingFragment);
        transaction.commit();
    }

    /**
     * 登录
     *
     * @param view
     */
    @Override
    public void goBack(View view) {
        // Any stored PersonalInfo counts as logged in and opens the user page; otherwise login
        // starts with request code 1.
        RealmResults<PersonalInfo> results = realmUtil.queryAll(PersonalInfo.class);
        if (results.size() > 0) {
            startActivity(new Intent(this, UserInfoActivity.class));
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        // Rechecked on every resume, so the left icon updates after returning from login or
        // logout.
        RealmResults<PersonalInfo> results = realmUtil.queryAll(PersonalInfo.class);
        if (results.size() > 0) {
            imageTitleLeft.setBackgroundResource(R.drawable.home_logined);
        } else {
            imageTitleLeft.setBackgroundResource(R.drawable.home_login);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerMessageReceiver in onCreate; the service is unbound only if
        // bindingService actually bound it.
        unregisterReceiver(mMessageReceiver);
        if (isBinder) {
            unbindService(connection);
        }
    }

    /**
     * 首页标题栏
     *
     * @param radioGroup
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Resets the right button to the add icon and makes it visible before the switch, because
        // the history and more tabs change it; without this reset, their changes would carry over
        // to other tabs.
        imageTitleRight.setBackgroundResource(R.drawable.home_add);
        imageTitleRight.setVisibility(View.VISIBLE);
        switch (checkedId) {
            case R.id.home_today:
                textTitle.setText(getString(R.string.today_remind));
                showFragment(todayRemindFragment);
                break;
            case R.id.home_medicine:
                textTitle.setText(getString(R.string.medicine_box));
                showFragment(medicineFragment);
                break;
            case R.id.home_person:
                textTitle.setText(getString(R.string.medicine_person));
                showFragment(patientFragment);
                break;
            case R.id.home_history:
                textTitle.setText(getString(R.string.navigation_bar_history));
                imageTitleRight.setBackgroundResource(R.drawable.home_screen);
                showFragment(historyFragment);
                break;
            case R.id.home_more:
                textTitle.setText(getString(R.string.navigation_bar_set));
                showFragment(settingFragment);
                imageTitleRight.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. For example, a press at 10,000 stores 10,000; a press
        // at 11,500 (difference 1,500) exits; a press at 12,500 instead (difference 2,500) shows
        // the hint again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastUtil.show(this, "再按一次退出");
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Highest priority allowed for a receiver filter, so this receiver is ordered first among
        // matching receivers.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);//設置優先級，級別高的優先接收结果
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message text is built only for the expected action; the extras line is added
            // only when extras is non-empty.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + messge + "\n");
                if (extras != null && extras.length() > 0) {
                    showMsg.append("extras : " + extras + "\n");
                }
                setCustomMsg(showMsg.toString());
            }
            // 弹出余额不足的通知，点击进入用户信息页
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String content = "余额不足，请充值";
            Intent playIntent = new Intent(context, UserInfoActivity.class);
            // FLAG_UPDATE_CURRENT with request code 1 reuses one pending intent that opens
            // UserInfoActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setWhen(System.currentTimeMillis())
                    .setTicker("您有新的提醒")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(com.zhy.autolayout.R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setContentText(content);
            Notification notify = builder.build();
            // Fixed id -100, so each new notice replaces the previous one instead of stacking.
            manager.notify(-100, notify);
        }
    }

    private void setCustomMsg(String msg) {
    }

    //---------------------------------------------------------------------------------------------------------

    /**
     * 更新
     *
     * @param message
     */
    @Override
    public void failed(String message) {

    }

    @Override
    public void succeed(String flag, String json) {
        // Deserializes the whole reply as an Update and forwards it as message 1, so the dialog
        // logic stays in doMessage.
        Log(json);
        Gson gson = new Gson();
        Type type = new TypeToken<Update>() {
        }.getType();
        Update bean = gson.fromJson(json, type);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = bean;
        handlerMessage(msg);
    }

    @Override
    public void error(String message) {

    }

    @Override
    public void noLogin(String message) {

    }

    /**
     * 自动更新
     */
    final String UPDATE_URL = NetworkUtil.BASE_URL + "/Common/checkUpdate";
    /**
     * Default download address, overwritten with the server-provided URL when an update reply is
     * handled.
     */
    String DOWNLOAD_URL = NetworkUtil.BASE_URL + "/download/app.apk";
    CustomAlertDialog dialog;

    @Override
    public void doMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Update update = (Update) msg.obj;
                final Update.UpdateInfo info = update.getUpdateInfo();
                // Stored before the dialog appears because the service connection reads
                // DOWNLOAD_URL when it starts the download.
                DOWNLOAD_URL = info.getUrl();
                // Accepting binds the download service; closing from the dialog finishes this
                // activity.
                UpdateDialog.OnUpdateApp onUpdateApp = new UpdateDialog.OnUpdateApp() {
                    @Override
                    public void onGrade() {
                        bindingService();
                    }

                    @Override
                    public void onFinish() {
                        finish();
                    }
                };
                UpdateDialog updateDialog = new UpdateDialog();
                //根据值进行强制升级或非强制升级提示
                switch (info.getForceUpdate()) {
                    case 1:
                        //非强制升级提示
                        dialog = updateDialog.getDialog(this, UpdateDialog.NORMAL, onUpdateApp);
                        break;
                    case 2:
                        //强制升级提示
                        dialog = updateDialog.getDialog(this, UpdateDialog.MUST_GRADE, onUpdateApp);
                        break;
                }

                if (dialog != null) {
                    dialog.show();
                }
                break;
            // Message 2 opens the installer directly, without downloading.
            case 2:
                update();
                break;
        }
    }

    boolean isBinder = false;
    /**
     * On connect, this activity is registered as the end-of-download listener before the download
     * starts, so the onEnd callback is in place when the download finishes.
     */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownBinder binder = (DownloadService.DownBinder) service;
            DownloadService dservice = binder.getService();
            dservice.setEndDownload(HomeActivity.this);
            dservice.startDownload(DOWNLOAD_URL);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    @Override
    public void onEnd() {//下载结束
        // Called by DownloadService when downloading ends and opens the installer on the saved
        // file.
        update();
    }

    public void bindingService() {
        // The storage permission is only checked here, not requested; without it the user sees a
        // hint and nothing is bound.
        boolean isPermission = getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (!isPermission) {
            ToastUtil.show(this, "请给予应用存储权限");
        } else {
            // Set before binding so that onDestroy knows to unbind.
            isBinder = true;
            Intent i = new Intent(this, DownloadService.class);
            bindService(i, connection, BIND_AUTO_CREATE);
        }
    }

    /**
     * 安装下载好的apk
     */
    private void update() {
        // Opens the file ztx.apk at the external storage root with the APK MIME type; this path
        // must match where the download is written.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "ztx.apk")),
                "application/vnd.android.package-archive");
        startActivity(i);
    }

}
