/*
 * Service that, when created, sets the default Realm configuration to schema version 3 with
 * MyMigration. It then loads every MedicationRecord, passes them with the open Realm to
 * CreateNotification to create the reminders, and closes the Realm. onBind returns null, so it
 * offers no binding interface.
 */
package com.activity.setting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.util.CreateNotification;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import realm.manager.MedicationRecord;
import realm.manager.MyMigration;

/**
 * 开机启动
 *
 */
public class StartBootService extends Service
{

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		RealmConfiguration configuration = new RealmConfiguration.Builder(this).schemaVersion(3L).
				migration(new MyMigration()).build();
		//初始化时设置默认配置
		Realm.setDefaultConfiguration(configuration);
		//获取默认的Realm实例
		Realm realm = Realm.getDefaultInstance();
		RealmResults<MedicationRecord> results = realm.where(MedicationRecord.class).findAll();
		//创建提醒
		CreateNotification createNotification = new CreateNotification(this);
		createNotification.createNotification(realm, results);
		// The Realm is closed only after createNotification returns, because the query results are
		// tied to this open instance.
		realm.close();
	}
}
