/*
 * Turns a MedicationRecord into notification rows and alarms. Each run first cancels the alarms
 * for the record's stored NotificationId entries, deletes those rows and empties the list. It then
 * builds new rows through NotificationHelper, stores each new row id as a NotificationId Realm
 * object on the record, and schedules alarms through AlarmSetting. The record type picks how rows
 * are built: types 1 and 3 make one row per time of the first item naming all medicines, type 2
 * one row per distinct time across items, and type 4 a single row. Realm writes here need an open
 * write transaction.
 */
package com.util;

import android.content.Context;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import realm.manager.MedicationRecord;
import realm.manager.MedicineItem;
import realm.manager.NotificationId;

/**
 * 用数据创建通知，开启闹钟
 * 每次实际创建通知前都要删除旧的通知和闹钟
 */

public class CreateNotification {


    /**
     * Passed to alarmSetting as well, so AlarmSetting reads the rows this class has just written
     * through the same helper.
     */
    NotificationHelper notificationHelper;
    AlarmSetting alarmSetting;

    public CreateNotification(Context context){
        notificationHelper = new NotificationHelper(context);
        alarmSetting = new AlarmSetting(context);

    }


    /**
     * Opens no transaction, so it must run inside a Realm write transaction held by the caller. A
     * null record, or one with status 0, returns at once and keeps its old alarms and rows.
     */
    public void createNotification(Realm realm, MedicationRecord medicationRecord){
        if (medicationRecord == null) return;
        if (medicationRecord.getStatus() == 0) return;
        for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
            // Alarms are cancelled and rows deleted using the ids in this list, so the list is
            // cleared only after both steps.
            alarmSetting.stopTicker(notificationIdHistory.getId()); //关闭闹钟
        }
        notificationHelper.deleteNotification(medicationRecord.getNotificationIdRealmResults());//删除数据库中的
        medicationRecord.getNotificationIdRealmResults().clear();
        // Any type other than 1 to 4 leaves the record with an empty id list and no alarms.
        switch (medicationRecord.getRecordType()){
            case 1:
                createOne(realm,medicationRecord);
                break;
            case 2:
                createTwo(realm,medicationRecord);
                break;
            case 3:
                createThree(realm,medicationRecord);
                break;
            case 4:
                createFour(realm,medicationRecord);
                break;
            default:
                break;
        }
    }

    /**
     * Begins and commits one write transaction around the whole batch, so the caller must not
     * already be in one. Records are handled last to first, and null entries are skipped.
     */
    public void createNotification(Realm realm, List<MedicationRecord> medicationRecords) {
        realm.beginTransaction();
        for(int i = medicationRecords.size()-1; i >=0; i--){
            MedicationRecord medicationRecord = medicationRecords.get(i);
            if (medicationRecord == null) continue;
            for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.stopTicker(notificationIdHistory.getId()); //关闭闹钟
            }
            notificationHelper.deleteNotification(medicationRecord.getNotificationIdRealmResults());//删除数据库中的
            medicationRecord.getNotificationIdRealmResults().clear();
            switch (medicationRecord.getRecordType()){
                case 1:
                    createOne(realm,medicationRecord);
                    break;
                case 2:
                    createTwo(realm,medicationRecord);
                    break;
                case 3:
                    createThree(realm,medicationRecord);
                    break;
                case 4:
                    createFour(realm,medicationRecord);
                    break;
                default:
                    break;
            }
        }
        realm.commitTransaction();
    }


    /**
     * Joins the names with the "、" separator and skips items that have no medicine: items A, none,
     * B give "A、B". A null list gives an empty string, so callers may pass the list before
     * checking it.
     */
    public String getMedicineNames(RealmList<MedicineItem> medicineItemRealmList){
        if(medicineItemRealmList != null){
            StringBuilder medicines = new StringBuilder();
            for(MedicineItem medicineItem : medicineItemRealmList){

                // An item with no medicine adds no name.
                if (medicineItem.getMedicine() == null) continue;
                if (medicines.length() > 0) medicines.append("、");
                medicines.append(medicineItem.getMedicine().getName());

            }
            return  medicines.toString();
        }
        return "";
    }

    /**
     * 餐前餐后
     */
    public void createOne(Realm realm, MedicationRecord medicationRecord){
        final String createdAt = medicationRecord.getCreatedAt();
        // getPatient() is used without a check, so the record must have a patient.
        final String patientName = medicationRecord.getPatient().getName();
        final RealmList<MedicineItem> medicineItemRealmList = medicationRecord.getMedicineItemRealmList();
        final String medicineName = getMedicineNames(medicineItemRealmList);
        // Checked after getMedicineNames, which tolerates null; an empty list yields no rows and
        // no alarms.
        if (medicineItemRealmList == null) return;
        if (medicineItemRealmList.size() == 0) return;

        // Only the first item's times are used; each comma-separated entry becomes one
        // notification.
        String[] date = medicineItemRealmList.get(0).getTimes().split(",");

        // Example: times "t1,t2" on the first item make two rows with the same content and
        // createdAt, one per time, and each adds its new id to the record.
        for(int i=0; i < date.length; i++){
            Notification notification = new Notification();
            notification.setContent(patientName+"该吃药啦~！"+medicineName);
            notification.setDate(date[i]);
            notification.setCreatedAt(createdAt);
            final int id = notificationHelper.addNotification(notification);
            NotificationId notificationId = realm.createObject(NotificationId.class);
            notificationId.setId(id);
            medicationRecord.getNotificationIdRealmResults().add(notificationId);
        }
        // The list holds only this run's ids, since it was cleared before the builder ran.
        // Repeating records get daily alarms; the rest get one-shot alarms, which are skipped for
        // times already past.
        if (medicationRecord.isRepeat()){
            for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.startRepeatTicker(notificationIdHistory.getId(),notificationHelper);

            }
        }else {
            for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.startOneTicker(notificationIdHistory.getId(),notificationHelper);
            }
        }


    }

    /**
     * 定时
     */
    public void createTwo(Realm realm, MedicationRecord medicationRecord){
        final String createdAt = medicationRecord.getCreatedAt();
        final String patientName = medicationRecord.getPatient().getName();
        // Items are walked in order. Each item's medicine must be non-null, because its name is
        // read directly.
        for(MedicineItem medicineItem : medicationRecord.getMedicineItemRealmList()){

            String[] date = medicineItem.getTimes().split(",");
            for(int i=0; i < date.length; i++){
                // A row already made for this record's createdAt and time is extended instead of
                // duplicated. Example: item A with times t1,t2 and item B with t1 give two rows:
                // t1 naming A、B and t2 naming A.
                final Notification notificationQuery = notificationHelper.getNotification(createdAt,date[i]);
                if(notificationQuery != null){//相同的时间点 直接修改内容
                    notificationQuery.setContent(notificationQuery.getContent()+"、"+medicineItem.getMedicine().getName());
                    notificationHelper.updateNotification(notificationQuery);

                }else{
                    Notification notification = new Notification();
                    notification.setContent(patientName+"该吃药啦~！"+medicineItem.getMedicine().getName());
                    notification.setDate(date[i]);
                    notification.setCreatedAt(createdAt);

                    // Only newly added rows get a NotificationId; merged ones keep the id of the
                    // first row made for that time.
                    final int id = notificationHelper.addNotification(notification);
                    NotificationId notificationId = realm.createObject(NotificationId.class);
                    notificationId.setId(id);
                    medicationRecord.getNotificationIdRealmResults().add(notificationId);
                }
            }
        }
        if (medicationRecord.isRepeat()){
            for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.startRepeatTicker(notificationIdHistory.getId(),notificationHelper);
            }
        }else {
            for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.startOneTicker(notificationIdHistory.getId(),notificationHelper);
            }
        }

    }

    /**
     * 间隔天数
     */
    public void createThree(Realm realm, MedicationRecord medicationRecord){
        final String createdAt = medicationRecord.getCreatedAt();
        final String patientName = medicationRecord.getPatient().getName();

        final RealmList<MedicineItem> medicineItemRealmList = medicationRecord.getMedicineItemRealmList();
        final String medicineName = getMedicineNames(medicineItemRealmList);
        if (medicineItemRealmList == null) return;
        if (medicineItemRealmList.size() == 0) return;

        String[] date = medicineItemRealmList.get(0).getTimes().split(",");

        for(int i=0; i < date.length; i++){
            Notification notification = new Notification();
            notification.setContent(patientName+"该吃药啦~！"+medicineName);
            notification.setDate(date[i]);
            notification.setCreatedAt(createdAt);
            final int id = notificationHelper.addNotification(notification);
            NotificationId notificationId = realm.createObject(NotificationId.class);
            notificationId.setId(id);
            medicationRecord.getNotificationIdRealmResults().add(notificationId);
        }

        // Unlike types 1 and 2, isRepeat is not consulted: every row gets a one-shot alarm.
        for (NotificationId notificationIdHistory : medicationRecord.getNotificationIdRealmResults()) {
            alarmSetting.startOneTicker(notificationIdHistory.getId(),notificationHelper);
        }


    }

    /**
     * 按需
     */
    public void createFour(Realm realm,MedicationRecord medicationRecord){
        final String patientName = medicationRecord.getPatient().getName();

        final RealmList<MedicineItem> medicineItemRealmList = medicationRecord.getMedicineItemRealmList();
        if (medicineItemRealmList == null) return;
        if (medicineItemRealmList.size() == 0) return;

        // The first item's whole times string, commas included, becomes the single row's date, so
        // it is later parsed as one time.
        final String date = medicineItemRealmList.get(0).getTimes();
        final String createdAt = medicationRecord.getCreatedAt();

        Notification notification = new Notification();
        notification.setContent(patientName+"的服药");
        notification.setDate(date);
        notification.setCreatedAt(createdAt);
        final int id = notificationHelper.addNotification(notification);
        NotificationId notificationId = realm.createObject(NotificationId.class);
        notificationId.setId(id);
        medicationRecord.getNotificationIdRealmResults().add(notificationId);

        // Only one id exists, so the alarm is started directly from it rather than by walking the
        // list.
        alarmSetting.startOneTicker(id,notificationHelper);

    }





}
