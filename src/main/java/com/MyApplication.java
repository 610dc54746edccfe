/*
 * Sets up crash reporting, analytics, the default Realm database, push messaging and the device
 * identity once at application start, and then holds app-wide state. The login token is read from
 * the first stored PersonalInfo row, which only works after onCreate has installed the default
 * Realm configuration. The device id is computed once and cached in a static field. The login flag
 * and the current OrderDetail live on the Application instance, so any component that holds it
 * shares them.
 */
package com;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.crashlytics.android.Crashlytics;
import com.umeng.analytics.MobclickAgent;
import com.util.Installation;
import com.util.L;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import realm.manager.MyMigration;
import realm.manager.PersonalInfo;

import torvitra.model.OrderDetail;

/**
 * 用于存储全局变量
 *
 */
public class MyApplication extends Application {

    /**
     * 设备标识
     */
    private static String uuid;
    /**
     * 是否已登录
     */
    private boolean isLogin;

    private OrderDetail orderDetail;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(false);
        // Schema version 3 with MyMigration lets an existing on-device database be upgraded rather
        // than rejected when the model classes change.
        RealmConfiguration config = new RealmConfiguration
                .Builder(this)
                .schemaVersion(3)
                .migration(new MyMigration())
                .build();
        // Must run before any Realm.getDefaultInstance call, such as the one in getToken.
        Realm.setDefaultConfiguration(config);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        Installation.initPhone(this);
    }

    /**
     * 获得token
     *
     * @return 登录人token，未登录时为空字符串
     */
    public static String getToken() {
        String token = "";
        // Opens its own Realm instance on each call and closes it before returning, so callers
        // never manage the Realm lifecycle.
        Realm realm = Realm.getDefaultInstance();

        // Build the query looking at all users:
        RealmQuery<PersonalInfo> query = realm.where(PersonalInfo.class);

        // Execute the query:
        RealmResults<PersonalInfo> results = query.findAll();
        // Only the first PersonalInfo row is consulted; with no rows the token stays the empty
        // string.
        if (results.size() > 0) {
            PersonalInfo personalInfo = results.get(0);
            token = personalInfo.getToken();
            L.i("result", "---token loaded---");
        }
        // The token is read before closing, since the Realm is unusable after close.
        realm.close();
        return token;
    }

    public static String getUuid(Context context) {
        // Lazily computed on the first call; later calls return the cached id whatever context
        // they pass.
        if (uuid == null)
            uuid = Installation.id(context);
        return uuid;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public OrderDetail getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(OrderDetail orderDetail) {
        this.orderDetail = orderDetail;
    }
}
