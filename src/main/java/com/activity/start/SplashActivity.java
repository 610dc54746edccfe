/*
 * Shows a splash screen that uploads stored history and clears stale missed notifications, then
 * opens the next screen after a fixed delay. onCreate sets up Crashlytics, the layout and a
 * RealmUtil, then runs upHistory and cleanMissed. After SPLASH_DISPLAY_LENGTH it calls delay(),
 * which calls intent(). intent() opens HomeActivity when the stored "isStart" flag is set;
 * otherwise it sets the flag and opens NewbieActivity. The permission helpers ask for
 * READ_PHONE_STATE at most twice, and getDefaultMedicine stores a server medicine list in Realm.
 */
package com.activity.start;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.activity.HomeActivity;
import com.activity.setting.NewbieActivity;
import com.crashlytics.android.Crashlytics;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.model.DefaultMedicine;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.HistoryNetUtil;
import com.util.Installation;
import com.util.NetworkUtil;
import com.util.RealmUtil;
import com.util.TimeUtil;
import com.torvitra.BaseActivity;

import io.fabric.sdk.android.Fabric;
import io.realm.RealmResults;

import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import realm.manager.Medicine;
import realm.manager.MissedNotification;

public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds before delay() runs, so the splash stays about three seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;// 闪屏时间
    private SharedPreferences preferences;
    private RealmUtil realmUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the rest of the setup, so crashes in the steps below happen after
        // Crashlytics is registered.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_start_page);
        // Must be created before upHistory and cleanMissed, because both read Realm through it.
        realmUtil = new RealmUtil(this);
        upHistory();
        cleanMissed();

        // The Handler is created on the main thread, so delay() and the screen switch run on the
        // UI thread once the delay ends.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                delay();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    /**
     * Number of permission requests made so far; doFailSomething reads it to allow exactly one
     * retry.
     */
    int questCount = 0;

    private void requestPermission() {
        // Incremented before the request, so the first call makes it 1 and the retry makes it 2.
        questCount++;
        PermissionGen.with(SplashActivity.this)
                .addRequestCode(100)
                .permissions(
                        Manifest.permission.READ_PHONE_STATE
                )
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionGen routes the result to the method annotated with the matching request code,
        // here 100.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 100)
    public void doSomething() {
    }

    @PermissionFail(requestCode = 100)
    public void doFailSomething() {
        // First denial: questCount is 1, so the request is repeated. Second denial: it is 2, so
        // the activity finishes.
        if (questCount < 2) {
            requestPermission();
        } else {
            finish();
        }
    }

    public void delay() {
        intent();
    }

    /**
     * Left empty so the back key does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }

    public void cleanMissed() {
        RealmResults<MissedNotification> realmResults = realmUtil.queryAll(MissedNotification.class);//清空未读通知
        // Only the first row's insert time is checked; if it is not today, the whole table is
        // cleared. The size check keeps get(0) off an empty result.
        if (realmResults.size() > 0 && !TimeUtil.isToday(realmResults.get(0).getInsertTime())) {
            realmUtil.deleteTable(MissedNotification.class);
        }
    }

    public void upHistory() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Runs only when a network is available; the upload starts and onCreate continues
            // without waiting for its result.
            HistoryNetUtil.pushHistory(new AsyncHttpClient(), realmUtil.getAllHistoryRecord());//先上传历史数据
        }
    }

    public void getDefaultMedicine() {
        RequestParams requestParams = Installation.getRequestParams();
        NetworkManager.getDefaultMedicine(this, requestParams, new HttpRequestHandler<DefaultMedicine>() {
            @Override
            public void onSuccess(String success, DefaultMedicine object) {
                ArrayList<Medicine> medicineList = new ArrayList<>();
                if (object != null) {
                    // Only the name and unit of each entry are copied into a new Medicine.
                    for (int i = 0; i < object.getMedicineList().size(); i++) {
                        Medicine medicine = new Medicine();
                        DefaultMedicine.MedicineInfo medicineInfo = object.getMedicineList().get(i);
                        medicine.setName(medicineInfo.getName());
                        medicine.setUnit(medicineInfo.getUnit());
                        medicineList.add(medicine);
                    }
                    // Realm is written only when at least one medicine came back.
                    if (medicineList.size() > 0) {
                        realmUtil.medicineWriteToRealm(medicineList);
                    }
                }
                // Success and failure both finish the activity; tokenFailure does nothing.
                finish();
            }

            @Override
            public void onFailure(String error) {
                finish();
            }

            @Override
            public void tokenFailure(String error) {
            }
        });
    }

    public void intent() {
        preferences = getSharedPreferences("isStart", MODE_PRIVATE);
        boolean isStart = preferences.getBoolean("isStart", false);
        // True only after an earlier launch passed through the else branch below.
        if (isStart) {
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The flag is stored before NewbieActivity starts, so the next launch goes straight to
            // HomeActivity; apply() writes it asynchronously.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isStart", true);
            editor.apply();
            Intent intent = new Intent(SplashActivity.this, NewbieActivity.class);
            intent.putExtra("isStart", false);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with JPushInterface.onPause in onPause, so JPush sees each resume and pause of
        // this screen.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
