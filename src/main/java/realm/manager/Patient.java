/*
 * A Realm model for one patient: three strings plus a list of MedicationRecord rows, all reached
 * through plain getters and setters. Records belong to a patient only by being in that list, so
 * moving a reminder to someone else means editing two patients' lists.
 */
package realm.manager;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A person who takes medicine, found by name; medicationRecordRealmList holds the reminders for them.
 */
public class Patient extends RealmObject {
    private String name;
    private String mobile;
    private String remarks;
    /**
     * Starts as an empty list, so an unmanaged Patient built with either constructor never returns
     * null here. The setter swaps in the caller's list as a whole; it does not merge.
     */
    private RealmList<MedicationRecord> medicationRecordRealmList = new RealmList<>();

    /**
     * Realm needs a public no-argument constructor to build instances itself.
     */
    public Patient() {
    }

    public Patient(String name, String mobile, String remarks) {
        this.name = name;
        this.mobile = mobile;
        this.remarks = remarks;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public RealmList<MedicationRecord> getMedicationRecordRealmList() {
        return medicationRecordRealmList;
    }

    public void setMedicationRecordRealmList(RealmList<MedicationRecord> medicationRecordRealmList) {
        this.medicationRecordRealmList = medicationRecordRealmList;
    }
}
