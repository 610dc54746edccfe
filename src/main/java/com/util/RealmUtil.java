/*
 * Wraps one Realm instance, taken from the default configuration when the object is built, with
 * helpers that read, write and delete patients, medicines, medication records, history and failed
 * requests. Instance write helpers open and commit their own transaction. The static get-or-create
 * helpers call createObject, so they must run inside a transaction the caller has already opened,
 * as patientWriteToRealm, medicineWriteToRealm and medRecordWriteToRealm do. Records are linked
 * both ways: a record points to its patient and medicine items, and patients and medicines keep
 * lists of records. getTodayMedicineRecord turns stored records into one OrderDetail per item and
 * time, and changeList then merges those entries by time and record.
 */
package com.util;

import android.content.Context;
import android.text.TextUtils;

import com.model.DownloadModel;

import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import realm.manager.FailureRequest;
import realm.manager.History;
import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.NotificationId;
import realm.manager.Patient;
import realm.manager.PersonalInfo;

import torvitra.model.OrderDetail;

public class RealmUtil {

    /**
     * Obtained once in the constructor and shared by every instance method. Realm instances are
     * bound to the thread that opened them, so this object must be used on that thread.
     */
    private Realm realm;
    private Context context;


    public RealmUtil(Context context) {
        this.context = context;
        this.realm = Realm.getDefaultInstance();
    }

    /**
     * Exposes the shared instance so callers can open a transaction before using the static
     * helpers.
     */
    public Realm getRealm() {
        return realm;
    }

    /**
     * Copies the given unmanaged object into Realm. The argument itself stays unmanaged, so later
     * changes to it are not stored.
     */
    public void writeToRealm(RealmObject realmObject) {
        realm.beginTransaction();
        realm.copyToRealm(realmObject);
        realm.commitTransaction();
    }

    /**
     * Updates or creates one Patient per entry, matched by name. getPatient substitutes a default
     * name for an empty one, and the guard keeps that default instead of writing the empty name
     * back. Mobile, remarks and the record list are always overwritten with the incoming values.
     */
    public void patientWriteToRealm(ArrayList<Patient> patientArrayList) {
        realm.beginTransaction();
        for (Patient patient : patientArrayList) {
            Patient p = getPatient(realm, patient.getName());
            if (!TextUtils.isEmpty(patient.getName())) p.setName(patient.getName());
            p.setMobile(patient.getMobile());
            p.setRemarks(patient.getRemarks());
            p.setMedicationRecordRealmList(patient.getMedicationRecordRealmList());
        }
        realm.commitTransaction();
    }

    /**
     * Uses the same upsert-by-name pattern for medicines. Any exception cancels the transaction,
     * so no medicine from the list is stored.
     */
    public void medicineWriteToRealm(ArrayList<Medicine> objects) {
        realm.beginTransaction();
        try {
            for (Medicine medicine : objects) {
                Medicine m = getMedicine(realm, medicine.getName());
                m.setName(medicine.getName());
                m.setUnit(medicine.getUnit());
                m.setRemarks(medicine.getRemarks());
                m.setMedicationRecordRealmList(medicine.getMedicationRecordRealmList());
            }
            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
        }
        RealmResults<Medicine> medicineRealmResults = realm.where(Medicine.class).findAll();

    }

    /**
     * Stores downloaded medication records keyed by createdAt; records of type 4 are skipped
     * entirely. Each kept record is reused if its createdAt already exists, so downloading the
     * same list twice updates rather than duplicates the record. Like medicineWriteToRealm, any
     * exception cancels the transaction, so either all records are written or none are.
     */
    public void medRecordWriteToRealm(List<DownloadModel.MedicineRecord> medicationRecordRealmList) {

        realm.beginTransaction();
        try {
        for (DownloadModel.MedicineRecord medicineRecord : medicationRecordRealmList) {
            // Type 4 records are left out here, yet getAllMedicationRecord keeps them without any
            // patient or medicine check.
            if (medicineRecord.getRecordType() != 4) {
                // Looked up or created by createdAt inside this transaction, so the same record
                // object is reused when a download repeats.
                MedicationRecord medicationRecord = RealmUtil.getMedicationRecord(realm, medicineRecord.getCreatedAt());
                // Built fresh and assigned at the end, so this download's items replace the
                // record's items rather than being appended to them.
                RealmList<MedicineItem> medicineItemRealmList = new RealmList<>();
                if (medicineRecord.getMedicineList() != null && medicineRecord.getMedicineList().size() > 0) {
                    for (DownloadModel.MedicineList medicineList : medicineRecord.getMedicineList()) {
                        MedicineItem medicineItem = realm.createObject(MedicineItem.class);
                        if (medicineList.getName() != null && medicineList.getName().length() != 0) {
                            Medicine medicine = RealmUtil.getMedicine(realm, medicineList.getName());
                            // Adds the reverse link from medicine to record, which
                            // deleteMedicationRecord later removes.
                            medicine.getMedicationRecordRealmList().add(medicationRecord);
                            medicineItem.setMedicine(medicine);
                            // Throws NumberFormatException if the downloaded count is not an
                            // integer, which cancels the whole download's transaction.
                            medicineItem.setCount(Integer.parseInt(medicineList.getCount()));
                            medicineItem.setTimes(medicineList.getTakingTime());
                            medicineItemRealmList.add(medicineItem);
                        }
                    }
                }
                // getPatient creates the patient if needed, under a default name when the
                // downloaded name is empty, so the record is never left without a patient.
                Patient patient = getPatient(realm, medicineRecord.getPatientName());
                if (patient != null) {
                    patient.getMedicationRecordRealmList().add(medicationRecord);
                }

                medicationRecord.setAdvice(medicineRecord.getAdvice());
                medicationRecord.setCreatedAt(medicineRecord.getCreatedAt());
                // Only the value 1 maps to true; 0, 2 or any other value stores false. The sms
                // flag below follows the same rule.
                medicationRecord.setIsRepeat(medicineRecord.getIsRepeat() == 1 ? true : false);
                medicationRecord.setRecordType(medicineRecord.getRecordType());
                medicationRecord.setAutoSMS(medicineRecord.getSms() == 1 ? true : false);
                medicationRecord.setPatient(patient);
                medicationRecord.setMedicineItemRealmList(medicineItemRealmList);
                medicationRecord.setStatus(medicineRecord.getStatus());
            }
        }
        realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
        }
    }

    /**
     * True when any record belongs to the named patient. A stored record without a patient would
     * throw here.
     */
    public boolean isExistPatientRecord(String patientName) {
        RealmResults<MedicationRecord> realmResults = realm.where(MedicationRecord.class).findAll();
        for (MedicationRecord medicationRecord : realmResults) {
                if (medicationRecord.getPatient().getName().equals(patientName))
                    return true;
        }
        return false;
    }

    /**
     * True only when the named medicine exists and is linked to at least one record.
     */
    public boolean isExistMedicine(String medicineName) {
        Medicine medicine = realm.where(Medicine.class).equalTo("name", medicineName).findFirst();
        if (medicine != null) {
            if (medicine.getMedicationRecordRealmList().size() > 0) {
                for (MedicationRecord medicationRecord : medicine.getMedicationRecordRealmList()) {
                    return true;
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Unlike isExistMedicine, this returns true as soon as a Medicine row with this exact name
     * exists, whether or not it is linked to any records.
     */
    public boolean hasExistMedicine(String medicineName) {
        Medicine medicine = realm.where(Medicine.class).equalTo("name", medicineName).findFirst();
        if (medicine != null) {
            return true;
        } else {
            return false;
        }
    }


    public RealmResults getAllHistoryRecord() {
        // Sorted ascending by takingTime.
        return realm.where(History.class).findAllSorted("takingTime");
    }

    /**
     * The whole list is copied in one transaction. Each entry becomes a new row, with no check for
     * an existing one.
     */
    public void historyWriteToRealm(ArrayList<History> historyArrayList) {
        realm.beginTransaction();
        realm.copyToRealm(historyArrayList);
        realm.commitTransaction();
    }

    /**
     * Stores failed requests the same way as history, one new row per list entry.
     */
    public void uploadWriteToRealm(ArrayList<FailureRequest> fq) {
        realm.beginTransaction();
        realm.copyToRealm(fq);
        realm.commitTransaction();
    }

    /**
     * The class is unchecked, so the caller must pass a Realm model class.
     */
    public RealmResults queryAll(Class c) {
        return realm.where(c).findAll();
    }

    /**
     * Alarm ids are read from the records before anything is deleted, because deleting the records
     * first would lose the ids needed to stop their alarms. The listed tables are then cleared in
     * a single commit.
     */
    public void deleteAll(AlarmSetting alarmSetting, NotificationHelper notificationHelper) {
        RealmResults<MedicationRecord> medicationRecordRealmResults = realm.where(MedicationRecord.class).findAll();
        for (MedicationRecord medicationRecord : medicationRecordRealmResults) {
            for (NotificationId notificationId : medicationRecord.getNotificationIdRealmResults()) {
                alarmSetting.stopTicker(notificationId.getId());
            }
        }
        notificationHelper.deleteAll();
        realm.beginTransaction();
        realm.delete(Patient.class);
        realm.delete(PersonalInfo.class);
        realm.delete(Medicine.class);
        realm.delete(History.class);
        realm.delete(NotificationId.class);
        realm.delete(MedicationRecord.class);
        realm.delete(FailureRequest.class);
        realm.commitTransaction();
    }

    public void deleteTable(Class realmObjectClass) {
        realm.beginTransaction();
        realm.delete(realmObjectClass);
        realm.commitTransaction();
    }

    public RealmResults queryAllAndSort(Class c, String sortFiled) {
        RealmResults realmResults = realm.where(c).findAll();
        // sort returns a new result set, which is the one returned.
        return realmResults.sort(sortFiled);
    }

    /**
     * position indexes the unsorted findAll order. It must come from a list built by the same
     * query and lie between 0 and size-1.
     */
    public void delete(int position, Class c) {
        RealmResults<RealmObject> realmResults = realm.where(c).findAll();
        realm.beginTransaction();
        realmResults.get(position).deleteFromRealm();
        realm.commitTransaction();
    }

    public void deleteBySort(int position, Class c) {
        RealmResults<RealmObject> realmResults = realm.where(c).findAll();
        // position refers to the order by name.
        realmResults = realmResults.sort("name");
        realm.beginTransaction();
        realmResults.remove(position);
        realm.commitTransaction();
    }

    /**
     * Returns the first match or null. The field is compared as a string.
     */
    public RealmModel query(Class c, String fiedName, String values) {
        return realm.where(c).equalTo(fiedName, values).findFirst();
    }

    /**
     * Static form for callers that hold their own Realm, for example inside a transaction they
     * opened.
     */
    public static RealmResults queryAll(Realm r, Class c) {
        return r.where(c).findAll();
    }


    /**
     * 查询病人，如果病人不存在，返回一个空的病人
     */
    public static Patient getPatient(Realm realm, String patientName) {
        // An empty or null name is replaced by one fixed default name, so all unnamed patients
        // share a single row. Creating a patient needs an open transaction.
        if (TextUtils.isEmpty(patientName)) {
            patientName = "我";
        }
        Patient patient = realm.where(Patient.class).equalTo("name", patientName).findFirst();
        if (patient == null) {
            patient = realm.createObject(Patient.class);
            patient.setName(patientName);
        }
        return patient;
    }

    /**
     * 查询服药记录，如果不存在，则创建服药记录
     */
    public static MedicationRecord getMedicineRecord(Realm realm, String createdAnt) {
        // Unlike getMedicationRecord, a record created here gets no createdAt, so a later lookup
        // with the same value will not find it unless the caller sets the field.
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAnt).findFirst();
        if (medicationRecord == null) {
            medicationRecord = realm.createObject(MedicationRecord.class);
        }
        return medicationRecord;
    }


    /**
     * 获取药品，如果没有存在，则创建药品
     */
    public static Medicine getMedicine(Realm realm, String medicineName) {
        // Names are matched exactly. A new medicine gets only its name; unit and remarks stay
        // unset until a caller fills them.
        Medicine medicine = realm.where(Medicine.class).equalTo("name", medicineName).findFirst();
        if (medicine == null) {
            medicine = realm.createObject(Medicine.class);
            medicine.setName(medicineName);
        }
        return medicine;
    }

    /**
     * 获取所有服药记录，包括今天和历史的提醒
     */
    public static List<MedicationRecord> getAllMedicationRecord(Realm realm) {
        RealmResults<MedicationRecord> medicationRecordRealmResults = RealmUtil.queryAll(realm, MedicationRecord.class);
        List<MedicationRecord> medicationRecordRealmList = new ArrayList<>();
        for (MedicationRecord medicationRecord : medicationRecordRealmResults) {
            // Type 4 records are kept without further checks. Other records need a patient, and
            // every item must be linked to a medicine. A record with no items passes, because
            // allMedicineExist finds nothing to reject.
            if (medicationRecord.getRecordType() == 4) {
                medicationRecordRealmList.add(medicationRecord);
                continue;
            }
            if (medicationRecord.getPatient() == null) {
                continue;
            }
            if (allMedicineExist(medicationRecord.getMedicineItemRealmList())) {
                medicationRecordRealmList.add(medicationRecord);
            }
        }
        return medicationRecordRealmList;
    }

    /**
     * Returns true for an empty list and false at the first item that has no medicine.
     */
    public static boolean allMedicineExist(RealmList<MedicineItem> medicineItemRealmList) {
        for (MedicineItem medicineItem : medicineItemRealmList) {
            if (medicineItem.getMedicine() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * If no record has this createdAt, one is created inside the caller's transaction and
     * createdAt is set, so the next lookup finds the same record.
     */
    public static MedicationRecord getMedicationRecord(Realm realm, String createdAt) {
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        if (medicationRecord == null) {
            medicationRecord = realm.createObject(MedicationRecord.class);
            medicationRecord.setCreatedAt(createdAt);
        }
        return medicationRecord;
    }


    /**
     * Must run inside a transaction. createdAt must match a stored record that has a patient and
     * whose items each have a medicine. The record is removed from its patient's list and from
     * each medicine's list before deletion, which undoes the links medRecordWriteToRealm adds.
     */
    public static void deleteMedicationRecord(Realm realm, String createdAt) {
        MedicationRecord medicationRecord = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        Patient patient = medicationRecord.getPatient();
        patient.getMedicationRecordRealmList().remove(medicationRecord);
        RealmList<MedicineItem> medicineItemList = medicationRecord.getMedicineItemRealmList();
        for (MedicineItem medicineItem : medicineItemList) {
            Medicine medicine = medicineItem.getMedicine();
            medicine.getMedicationRecordRealmList().remove(medicationRecord);
        }
        medicationRecord.deleteFromRealm();
    }


    /**
     * 获得今天所有服药记录
     */
    public ArrayList<OrderDetail> getTodayMedicineRecord() {
        // Returns null when there are no records at all, but an empty list when records exist and
        // none of their times fall today.
        ArrayList<OrderDetail> orderDetailList;
        RealmResults<MedicationRecord> medicationRecordRealmResults = realm.where(MedicationRecord.class).findAll();
        if (medicationRecordRealmResults.size() > 0) {
            orderDetailList = new ArrayList<>();

            for (MedicationRecord medicationRecord : medicationRecordRealmResults) {
                List<MedicineItem> medicineItems = medicationRecord.getMedicineItemRealmList();
                String advice = medicationRecord.getAdvice();
                boolean isRepeat = medicationRecord.isRepeat();
                boolean isAuto = medicationRecord.isAutoSMS();
                String patientName = medicationRecord.getPatient().getName();
                String phone = medicationRecord.getPatient().getMobile();
                String createAt = medicationRecord.getCreatedAt();
                // Only records with status 1 and at least one item produce entries. Every record
                // must still have a patient, because its name and mobile are read first.
                if (medicineItems.size() > 0 && medicationRecord.getStatus() == 1)
                {
                    for (MedicineItem medicineItem : medicineItems) {
                        String takingTime = medicineItem.getTimes();
                        int count = medicineItem.getCount();
                        // The item's times string becomes a list of timestamps. Each timestamp
                        // that passes the filter below becomes one OrderDetail.
                        List<Long> timeList = MainUtil.splitTimesToList(takingTime);
                        for (long time : timeList) {
                            // A time is dropped when the record does not repeat and the time is
                            // not today, or when the record is type 4 and the time has passed.
                            // Example: a non-repeating record with times today 08:00 and tomorrow
                            // 08:00 keeps only today's entry, while a repeating type 4 record
                            // keeps every time after now.
                            if ((isRepeat != true && TimeUtil.isToday(time) == false) || (medicationRecord.getRecordType() == 4 && TimeUtil.isBeforeNow(time))) {
                                continue;
                            }
                            OrderDetail orderDetail = new OrderDetail();
                            orderDetail.setIsRepeat(isRepeat);
                            orderDetail.setCreateAt(createAt);
                            orderDetail.setName(patientName);
                            orderDetail.setPhone(phone);
                            orderDetail.setTime(time);
                            orderDetail.setAuto(isAuto);
                            orderDetail.setAdvice(advice);
                            orderDetail.setType(medicationRecord.getRecordType());
                            orderDetail.setCount(String.valueOf(count));
                            orderDetail.setMedicine(medicineItem.getMedicine());
                            orderDetailList.add(orderDetail);
                        }
                    }
                }
            }
            // Merges the per-item entries so that each pair of time and record becomes one entry
            // listing all its medicines.
            orderDetailList = changeList(orderDetailList);
        } else {
            orderDetailList = null;
        }
        return orderDetailList;
    }

    /**
     * First collects the distinct pairs of time and createdAt in first-seen order. It then builds
     * one merged entry per pair by scanning the whole input again, so the work grows with the
     * square of the input size.
     */
    public ArrayList<OrderDetail> changeList(List<OrderDetail> orderDetailList) {
        List<Order> orderList = new ArrayList<>();
        for (OrderDetail detail : orderDetailList) {
            Order order = new Order();
            order.setTime(detail.getTime());
            order.setCreatedAt(detail.getCreateAt());
            if (!isContainOrder(orderList, order)) {
                orderList.add(order);
            }
        }
        ArrayList<OrderDetail> newOrderDetailList = new ArrayList<>();
        for (Order o : orderList) {
            OrderDetail newOrderDetail = new OrderDetail();
            List<Medicine> medicineList = new ArrayList<>();
            String name = "";
            String advice = "";
            String phone = "";
            String createAt = "";
            boolean isRepeat = false;
            boolean isAuto = false;
            int type = 0;
            List<String> counts = new ArrayList<>();
            // Medicines and counts are appended in the same pass, so position i in the counts list
            // belongs to position i in the medicine list. Scalar fields take the value of the last
            // match. Example: entries (08:00, A, X, 1) and (08:00, A, Y, 2) merge into one 08:00
            // entry with medicines [X, Y] and counts [1, 2].
            for (OrderDetail orderDetail : orderDetailList) {
                if (orderDetail.getTime().equals(o.time) && orderDetail.getCreateAt().equals(o.createdAt)) {
                    medicineList.add(orderDetail.getMedicine());
                    name = orderDetail.getName();
                    counts.add(orderDetail.getCount());
                    advice = orderDetail.getAdvice();
                    phone = orderDetail.getPhone();
                    isRepeat = orderDetail.isRepeat();
                    createAt = orderDetail.getCreateAt();
                    isAuto = orderDetail.isAuto();
                    type = orderDetail.getType();
                }
            }
            newOrderDetail.setCreateAt(createAt);
            newOrderDetail.setIsRepeat(isRepeat);
            newOrderDetail.setPhone(phone);
            newOrderDetail.setAdvice(advice);
            newOrderDetail.setMedicineCount(counts);
            newOrderDetail.setTime(o.time);
            newOrderDetail.setName(name);
            newOrderDetail.setAuto(isAuto);
            newOrderDetail.setType(type);
            newOrderDetail.setMedicineList(medicineList);
            newOrderDetailList.add(newOrderDetail);
        }
        return newOrderDetailList;
    }

    /**
     * Order.equals takes an Order rather than an Object, so List.contains would not call it. This
     * loop calls the overload directly.
     */
    private boolean isContainOrder(List<Order> orderList, Order test) {
        for (Order order : orderList) {
            if (order.equals(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses an exact, case-sensitive name comparison across all patients.
     */
    public boolean isExistPatient(String patientName) {
        RealmResults<Patient> patientRealmResults = queryAll(Patient.class);
        if (patientRealmResults.size() > 0) {
            for (Patient p : patientRealmResults) {
                if (p.getName().equals(patientName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * Grouping key for changeList: a time together with the record's createdAt.
     */
    class Order {
        long time;
        String createdAt;

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        /**
         * This is an overload, not an override of Object.equals, so hash-based collections ignore
         * it. createdAt must be non-null on this side.
         */
        public boolean equals(Order order) {
            if (order != null) {
                if (time == order.getTime()) {
                    if (createdAt.equals(order.createdAt)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
