/*
 * Realm object for a reminder: the patient, the medicine items with their counts and times, the
 * notification ids kept for it, and the mode, on/off status, repeat, advice and auto-SMS settings.
 */
package realm.manager;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One reminder, keyed by createdAt. recordType 1..4 is the reminder mode. status 1 means on: no
 * screen sets it when a reminder is created, so a new reminder starts on.
 */
public class MedicationRecord extends RealmObject {
    private String createdAt;
    private Patient patient;
    /**
     * Both lists start empty so items and ids can be added to a new reminder at once.
     */
    private RealmList<MedicineItem> medicineItemRealmList = new RealmList<>();
    /**
     * No setter is offered, so callers change the notification ids by adding to or removing from
     * this list.
     */
    private RealmList<NotificationId> notificationIdRealmResults = new RealmList<>();
    private int recordType;
    private int status = 1;
    private boolean isRepeat;
    private String advice;
    private boolean autoSMS;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public RealmList<MedicineItem> getMedicineItemRealmList() {
        return medicineItemRealmList;
    }

    public void setMedicineItemRealmList(RealmList<MedicineItem> medicineItemRealmList) {
        this.medicineItemRealmList = medicineItemRealmList;
    }

    /**
     * Returns the stored list itself, so changes made through it change the reminder.
     */
    public RealmList<NotificationId> getNotificationIdRealmResults() {
        return notificationIdRealmResults;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    /**
     * Named after the field isRepeat, so the setter is setIsRepeat rather than setRepeat.
     */
    public void setIsRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public boolean isAutoSMS() {
        return autoSMS;
    }

    public void setAutoSMS(boolean autoSMS) {
        this.autoSMS = autoSMS;
    }
}
