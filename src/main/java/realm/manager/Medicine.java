/*
 * Realm object for a medicine with its name, unit and remarks, plus the list of reminders that use
 * it.
 */
package realm.manager;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A medicine, found by name. remarks holds what must not be taken with it;
 * medicationRecordRealmList holds the reminders that use it.
 */
public class Medicine extends RealmObject {
    private String name;
    private String unit;
    private String remarks;
    /**
     * Starts as an empty list so reminders can be added to a new medicine at once.
     */
    private RealmList<MedicationRecord> medicationRecordRealmList = new RealmList<>();

    /**
     * Realm needs a no-argument constructor to build objects it reads back.
     */
    public Medicine() {
    }

    /**
     * Fills the three text fields and leaves the reminder list empty.
     */
    public Medicine(String name, String unit, String remarks) {
        this.name = name;
        this.unit = unit;
        this.remarks = remarks;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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
