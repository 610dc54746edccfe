/*
 * Declares paired realmGet$ and realmSet$ accessors for a medication record: int status and record
 * type, medicine and notification lists, a patient, text creation time and advice, and repeat and
 * auto-SMS flags.
 */
package io.realm;

import realm.manager.MedicineItem;
import realm.manager.NotificationId;
import realm.manager.Patient;

public interface MedicationRecordRealmProxyInterface {
    public int realmGet$status();
    public void realmSet$status(int value);
    public RealmList<MedicineItem> realmGet$medicineItemRealmList();
    public void realmSet$medicineItemRealmList(RealmList<MedicineItem> value);
    public int realmGet$recordType();
    public void realmSet$recordType(int value);
    /**
     * Despite the Results in its name, this accessor pair is typed as a RealmList of
     * NotificationId.
     */
    public RealmList<NotificationId> realmGet$notificationIdRealmResults();
    public void realmSet$notificationIdRealmResults(RealmList<NotificationId> value);
    public String realmGet$createdAt();
    public void realmSet$createdAt(String value);
    public Patient realmGet$patient();
    public void realmSet$patient(Patient value);
    public boolean realmGet$isRepeat();
    public void realmSet$isRepeat(boolean value);
    public String realmGet$advice();
    public void realmSet$advice(String value);
    public boolean realmGet$autoSMS();
    public void realmSet$autoSMS(boolean value);
}
