/*
 * Tests RealmUtil, MainUtil.sortTimes and CreateNotification against Realm. Before each test, the
 * default configuration is set to schema version 3 with MyMigration. One patient, two medicines
 * and one reminder parsed from DOWNLOAD with Gson are then written. Tests read the reminder back
 * through record(), which looks it up by createdAt. They check the links the writes build between
 * reminders, patients, items and medicines, what deletes and a cancelled transaction leave behind,
 * and that notifications rebuilt twice do not double.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.model.DownloadModel;

import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MyMigration;
import realm.manager.NotificationId;
import realm.manager.Patient;
import torvitra.model.OrderDetail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmUtilTest {

    private static final String C = "2017-03-01 10:00:00";
    /**
     * DOWNLOAD holds one reminder for 张三 with two medicines: 阿司匹林, count 2, at 08:00 and 20:00,
     * and 维C, count 1, at 08:00. Tests vary it with replace.
     */
    private static final String DOWNLOAD = "{'medicineRecord':[{'recordType':2,'createdAt':'" + C + "','patientName':'张三',"
            + "'isRepeat':1,'status':1,'medicineList':[{'name':'阿司匹林','count':'2','takingTime':'2017-03-01 08:00:00,2017-03-01 20:00:00'},"
            + "{'name':'维C','count':'1','takingTime':'2017-03-01 08:00:00'}]}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private RealmUtil realmUtil;
    private Realm realm;

    @Before
    public void store() {
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(app).schemaVersion(3).migration(new MyMigration()).build());
        realmUtil = new RealmUtil(app);
        realm = realmUtil.getRealm();
        // The patient and both medicines are stored before the reminder that names them is
        // written.
        realmUtil.patientWriteToRealm(new ArrayList<>(Arrays.asList(new Patient("张三", "13800000000", ""))));
        realmUtil.medicineWriteToRealm(new ArrayList<>(Arrays.asList(new Medicine("阿司匹林", "片", ""), new Medicine("维C", "粒", ""))));
        realmUtil.medRecordWriteToRealm(new Gson().fromJson(DOWNLOAD, DownloadModel.class).getMedicineRecord());
    }

    private MedicationRecord record(String createdAt) {
        // Uses the default configuration set in store() and returns the first reminder whose
        // createdAt matches, or null if none does.
        return Realm.getDefaultInstance().where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
    }

    @Test
    public void reminderIsStoredAndFoundAgain() {
        MedicationRecord r = record(C);
        assertEquals("13800000000", r.getPatient().getMobile());
        assertSame(r, r.getPatient().getMedicationRecordRealmList().get(0));
        assertEquals("维C", r.getMedicineItemRealmList().get(1).getMedicine().getName());
        // The download's count string "2" comes back as the number 2.
        assertEquals(2, r.getMedicineItemRealmList().get(0).getCount());
        assertTrue(realmUtil.isExistPatientRecord("张三") && realmUtil.isExistMedicine("维C"));
        assertEquals(1, RealmUtil.getAllMedicationRecord(realm).size());
    }

    @Test
    public void todaysDosesComeInTimeOrder() {
        realm.beginTransaction();
        // The cancelled-transaction test shows these helpers create objects for keys not yet
        // stored, so they must run inside the open transaction.
        MedicationRecord r = RealmUtil.getMedicationRecord(realm, "2017-03-02 10:00:00");
        Patient p = RealmUtil.getPatient(realm, "李四");
        p.setName("李四");
        r.setPatient(p);
        r.setRecordType(1);
        MedicineItem item = realm.createObject(MedicineItem.class);
        item.setMedicine(RealmUtil.getMedicine(realm, "维C"));
        // TimeUtil.getYearMonDay() supplies today's date. Only the 09:00 dose falls today, so the
        // 07:00 dose on a past day must be left out.
        item.setTimes("2017-03-01 07:00:00," + TimeUtil.getYearMonDay() + " 09:00:00");
        r.getMedicineItemRealmList().add(item);
        realm.commitTransaction();

        ArrayList<OrderDetail> doses = MainUtil.sortTimes(realmUtil.getTodayMedicineRecord());
        List<String> times = new ArrayList<>();
        for (OrderDetail d : doses) times.add(TimeUtil.longToHourAndMin(d.getTime()));
        // The doses from both reminders come out grouped by time and sorted.
        assertEquals(Arrays.asList("08:00", "09:00", "20:00"), times);
        // The 08:00 entry carries both of the first reminder's medicines, 阿司匹林 and 维C.
        assertEquals(2, doses.get(0).getMedicineList().size());
        assertEquals("李四", doses.get(1).getName());
    }

    @Test
    public void downloadNamesWhatItCreatesAndABadCountStoresNothing() {
        realmUtil.patientWriteToRealm(new ArrayList<>(Arrays.asList(new Patient("", "1", ""))));
        realmUtil.patientWriteToRealm(new ArrayList<>(Arrays.asList(new Patient("", "2", ""))));
        // A patient written with an empty name is stored as 我. After the second such write (mobile
        // 2), the first row found under that name has mobile 2, and there are two patients in all:
        // 张三 and 我.
        assertEquals("2", realm.where(Patient.class).equalTo("name", "我").findAll().get(0).getMobile());
        assertEquals(2, realm.where(Patient.class).findAll().size());

        // 板蓝根 is not in the store, and writing the download must create it.
        realmUtil.medRecordWriteToRealm(new Gson().fromJson(DOWNLOAD.replace("维C", "板蓝根").replace(C, "2017-03-02 10:00:00"),
                DownloadModel.class).getMedicineRecord());
        assertEquals("板蓝根", record("2017-03-02 10:00:00").getMedicineItemRealmList().get(1).getMedicine().getName());
        assertTrue(realmUtil.isExistMedicine("板蓝根"));

        // Replacing '1' with '一' makes 维C's count unreadable as a number, and the whole reminder
        // must then be absent.
        realmUtil.medRecordWriteToRealm(new Gson().fromJson(DOWNLOAD.replace("'1'", "'一'").replace(C, "2017-03-03 10:00:00"),
                DownloadModel.class).getMedicineRecord());
        assertNull(record("2017-03-03 10:00:00"));
        realmUtil.deleteTable(NotificationId.class); // a later write begins: no transaction was left open
    }

    @Test
    public void sortedQueriesAndDeletesFollowTheNames() {
        realmUtil.medicineWriteToRealm(new ArrayList<>(Arrays.asList(new Medicine("安乃近", "片", ""))));
        RealmResults<Medicine> sorted = realmUtil.queryAllAndSort(Medicine.class, "name");
        // Realm sorts the names by character order, not by pinyin.
        assertEquals("[安乃近, 维C, 阿司匹林]", names(sorted));
        // Index 0 of that name-sorted order is 安乃近, so it is removed and the other two remain in
        // insertion order.
        realmUtil.deleteBySort(0, Medicine.class);
        assertEquals("[阿司匹林, 维C]", names(realm.where(Medicine.class).findAll()));
    }

    private static String names(RealmResults<Medicine> medicines) {
        List<String> names = new ArrayList<>();
        for (Medicine m : medicines) names.add(m.getName());
        return names.toString();
    }

    @Test
    public void deletingPatientOrMedicineDropsItFromReminders() {
        realm.beginTransaction();
        realm.where(Medicine.class).equalTo("name", "维C").findFirst().deleteFromRealm();
        realm.commitTransaction();
        // The deleted medicine leaves the item's link null, and getAllMedicationRecord then counts
        // zero reminders.
        assertNull(record(C).getMedicineItemRealmList().get(1).getMedicine());
        assertEquals(0, RealmUtil.getAllMedicationRecord(realm).size());

        realm.beginTransaction();
        realm.where(Patient.class).equalTo("name", "张三").findFirst().deleteFromRealm();
        realm.commitTransaction();
        // Deleting the patient clears the reminder's patient link.
        assertNull(record(C).getPatient());
        assertFalse(realmUtil.isExistPatient("张三"));
    }

    @Test
    public void cancelledTransactionLeavesNothingBehind() {
        // One transaction creates a reminder and patient and deletes the stored reminder.
        // Cancelling it must undo all of this: the new object becomes invalid and the old
        // reminder's links from its patient and medicine come back.
        realm.beginTransaction();
        MedicationRecord added = RealmUtil.getMedicationRecord(realm, "2017-03-02 10:00:00");
        added.setPatient(RealmUtil.getPatient(realm, "李四"));
        RealmUtil.deleteMedicationRecord(realm, C);
        realm.cancelTransaction();

        assertNull(record("2017-03-02 10:00:00"));
        assertFalse(added.isValid());
        assertEquals(1, realm.where(Patient.class).findAll().size());
        MedicationRecord r = record(C);
        assertSame(r, r.getPatient().getMedicationRecordRealmList().get(0));
        assertTrue(r.getMedicineItemRealmList().get(0).getMedicine().getMedicationRecordRealmList().contains(r));
    }

    @Test
    public void notificationsAreRebuiltFromTheReminders() {
        CreateNotification createNotification = new CreateNotification(app);
        NotificationHelper helper = new NotificationHelper(app);
        // The rebuild runs twice on the same reminders. The second run must replace the rows, not
        // add to them, leaving two: one for 08:00 and one for 20:00.
        createNotification.createNotification(realm, realm.where(MedicationRecord.class).findAll());
        createNotification.createNotification(realm, realm.where(MedicationRecord.class).findAll());

        MedicationRecord r = record(C);
        assertEquals(2, r.getNotificationIdRealmResults().size());
        assertEquals(2, helper.getNotification(C).size());
        int id = r.getNotificationIdRealmResults().get(0).getId();
        // The first id belongs to the 08:00 dose, whose content lists both medicines and so ends
        // with 维C.
        assertTrue(helper.getNotification(id).getContent().endsWith("维C"));
    }
}
