/*
 * Realm object for one dose taken, the kind of entry History lists for a day.
 */
package realm.manager;

import io.realm.RealmObject;

import java.util.Date;

/**
 * One dose taken: what was taken (e.g. "阿司匹林(2片),B(1粒)") and when.
 */
public class MedicineHistory extends RealmObject {
    private String takingRecord;
    private Date dateTime;

    /**
     * Realm needs the no-argument constructor; the other one fills both fields in a single call.
     */
    public MedicineHistory() {
    }

    public MedicineHistory(String takingRecord, Date dateTime) {
        this.takingRecord = takingRecord;
        this.dateTime = dateTime;
    }

    public String getTakingRecord() {
        return takingRecord;
    }

    public void setTakingRecord(String takingRecord) {
        this.takingRecord = takingRecord;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
