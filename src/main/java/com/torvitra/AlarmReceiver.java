/*
 * Handles a reminder alarm: it reads the alarm id, loads the stored notification for that id and
 * the medication record sharing its creation time, then posts a system notification and writes a
 * daily history entry in one Realm transaction. onReceive must call init first, because every
 * later step reads the fields it fills: the Realm, the helper, the notification manager and the
 * privacy and bell settings. Records with status 0 are skipped entirely, and for records of type 3
 * the stored notification entry is removed afterwards. The Realm opened in init is closed at the
 * end of each onReceive.
 */
package com.torvitra;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.activity.remind.RemindDetailActivity;
import com.util.MainUtil;
import com.util.TimeUtil;
import com.zhy.autolayout.R;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Date;
import java.util.Iterator;

import realm.manager.History;
import realm.manager.MedicationRecord;
import realm.manager.MedicineHistory;
import realm.manager.MedicineItem;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String REPEAT_TIMES = "repeatTimes";

	/**
	 * Serves at once as the helper's lookup key, the system notification id and the PendingIntent
	 * request code.
	 */
	int id;

	int bellCheckedId;
	boolean isForget;
	boolean isPrivacy;
	String bellSource;

	private NotificationManager manager;
	Realm realm;
	SharedPreferences sharedPreferences;
	/**
	 * Left null when no stored notification or matching record was found, so onReceive checks it
	 * before reading the type.
	 */
	MedicationRecord medicationRecord;
	NotificationHelper helper;
	Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		init(context);
		// A missing extra gives 0, which is then looked up like any other id.
		id = intent.getIntExtra("id", 0);

		normal();
		// Only type 3 records lose their stored notification after this alarm fires; other types
		// keep it for later alarms.
		if(medicationRecord != null && medicationRecord.getRecordType() == 3 ){
			helper.deleteNotification(id);
		}
		// Closed only after normal has committed or cancelled, since records fetched from this
		// Realm can no longer be read once it is closed.
		realm.close();
	}

	public void init(Context context){
		realm = Realm.getDefaultInstance();
		helper = new NotificationHelper(context);
		sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		
		isForget = sharedPreferences.getBoolean("forget", false);
		isPrivacy = sharedPreferences.getBoolean("privacy", false);
		bellCheckedId = sharedPreferences.getInt("bell", 2);
		// The stored index picks the ringtone string from Settings.BELLS, with 2 as the default.
		bellSource = Settings.BELLS[bellCheckedId];
	}
	
	public void normal(){
		Notification notification = helper.getNotification(id);
		if(notification != null){
			// The transaction opens before the query because createHistory creates Realm objects;
			// every path that does not commit cancels it so none is left open.
			realm.beginTransaction();
			medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt",notification.getCreatedAt()).findFirst();
			if(medicationRecord != null){
				// A status 0 record produces neither a notification nor a history entry.
				if(medicationRecord.getStatus() == 0){
					realm.cancelTransaction();
					return;
				}
				// Both steps write inside the same transaction, which is committed only after both
				// have run.
				createNotification(notification,medicationRecord);
				createHistory(medicationRecord,notification);
				realm.commitTransaction();
			}else{
				realm.cancelTransaction();
			}
		}
	}
	
	/**
	 * Posts only the notification, with no status check and no history entry.
	 */
	public void privacy(){
		Notification notification = helper.getNotification(id);
		if(notification != null){
			realm.beginTransaction();
			MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt",notification.getCreatedAt()).findFirst();
			createNotification(notification,medicationRecord);
			realm.commitTransaction();
		}
	}

	/**
	 * 加入到服药历史记录
	 * @param medicationRecord
	 * @param notification
	 */
	public void createHistory(MedicationRecord medicationRecord, Notification notification){
		// The history row is keyed by this date together with the patient's name: an existing row
		// for that pair is reused, otherwise a new one is created.
		Date date = new Date(TimeUtil.getStringToDateFromYMD(TimeUtil.getYearMonDay()));
		History history = realm.where(History.class).equalTo("takingTime",date).equalTo("patientName",medicationRecord.getPatient().getName()).findFirst();
		if(history == null){
			history = realm.createObject(History.class);
		}
		history.setTakingTime(date);
		history.setPatientName(medicationRecord.getPatient().getName());
		MedicineHistory medicineHistory = createMedicineHistory(medicationRecord, notification);
		// Duplicates are judged by isContain, so the same alarm firing twice on a day adds only
		// one entry.
		if(!isContain(history, medicineHistory)){
			RealmList<MedicineHistory> medicineHistories = history.getMedicineItemRealmList();
			medicineHistories.add(medicineHistory);
		}
	}

	/**
	 * Two entries match only when both the taking text and the date-time are equal.
	 */
	public boolean isContain(History history, MedicineHistory another){
		RealmList<MedicineHistory> medicineHistories = history.getMedicineItemRealmList();
		if(medicineHistories.size() != 0){
			Iterator<MedicineHistory> iterator = medicineHistories.iterator();
			while(iterator.hasNext()){
				MedicineHistory med = iterator.next();
				if(med.getTakingRecord().equals(another.getTakingRecord()) && med.getDateTime().equals(another.getDateTime())){
					return true;
				}
			}
		}
		return false;
	}

	public MedicineHistory createMedicineHistory(MedicationRecord medicationRecord, Notification notification){
		MedicineHistory medicineHistory = realm.createObject(MedicineHistory.class);
		Date date = new Date();
		String dateTime = notification.getDate();
		// The notification's stored date string is parsed and moved onto today by TimeUtil, then
		// kept as this entry's time.
		date.setTime(TimeUtil.timeToToday(TimeUtil.getStringToDate(dateTime)));
		medicineHistory.setDateTime(date);
		String hourMin = TimeUtil.getHourAndMin(dateTime);
		StringBuilder takingRecord = new StringBuilder();
		RealmList<MedicineItem> medicineItems = medicationRecord.getMedicineItemRealmList();
		for(int i = 0; i < medicineItems.size(); i++){
			MedicineItem medicineItem = medicineItems.get(i);
			// Matching is a substring test on the item's times text, so an hour-minute of "08:00"
			// picks an item whose times read "08:00,12:00"; two matches give text such as
			// "VitC(2pill),Aspirin(1pill)".
			if(medicineItem.getTimes().contains(hourMin)){
				if(takingRecord.length() > 0){
					takingRecord.append(",");
				}
				if(medicineItem.getMedicine() != null){
					// The count and the unit are joined with no space between them.
					takingRecord.append(medicineItem.getMedicine().getName()).append("(").append(medicineItem.getCount()+medicineItem.getMedicine().getUnit()).append(")");
				}
			}
		}
		medicineHistory.setTakingRecord(takingRecord.toString());
		return medicineHistory;
	}

	/**
	 * 打开并添加Notification
	 * @param notification
	 * @param medicationRecord
	 */
	public void createNotification(Notification notification,MedicationRecord medicationRecord){
		String content;
		// With privacy on, the whole text is replaced by a generic line, so no medicine or patient
		// detail appears.
		if(isPrivacy){
			content = "您有一条新的提醒";
		}else{
			content = notification.getContent();
			// Everything before the reminder phrase is replaced by the patient's name; the phrase
			// and whatever follows it are kept as they are.
			if(content.contains("该吃药啦~！")){
				StringBuilder medicines = new StringBuilder();
				medicines.append(medicationRecord.getPatient().getName()).append(content.substring(content.indexOf("该吃药啦~！")));
				content = medicines.toString();
			}
		}

		Intent intent = new Intent();
		intent.setClass(context,RemindDetailActivity.class);

		// Passed along so the detail screen can tell whether the app was in the background when
		// the alarm fired.
		boolean isBackground = MainUtil.isApplicationBroughtToBackground(context);
		intent.putExtra("id",id);
		intent.putExtra("isBack",isBackground);

		intent.putExtra("createAt", medicationRecord.getCreatedAt());
		intent.putExtra("time",notification.getDate());
		intent.putExtra("name", medicationRecord.getPatient().getName());


		// The request code is the notification's id, so each shown notification keeps its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The sound URI is the bell chosen in init from the settings.
		builder.setSound(Uri.parse(bellSource));
		builder.setWhen(System.currentTimeMillis())
				.setTicker("您有新的提醒")
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(com.fenrozo.siping.TorviTra.R.mipmap.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentIntent(pendingIntent)
				.setContentText(content);

		android.app.Notification notify = builder.build();
		// Posting under the same id replaces an earlier notification for this alarm if it is still
		// showing.
		manager.notify(id,notify);
	}
}
