/*
 * Realm object for one patient's day of doses: the patient is held as a name string, and the list
 * collects that day's MedicineHistory entries.
 */
package realm.manager;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * The doses one patient took on one day; takingTime is midnight of that day.
 */
public class History extends RealmObject {
    private String patientName;
    /**
     * Starts as an empty list so doses can be added before the object is saved.
     */
    private RealmList<MedicineHistory> medicineItemRealmList = new RealmList<>();
    private Date takingTime;

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public RealmList<MedicineHistory> getMedicineItemRealmList() {
        return medicineItemRealmList;
    }

    public void setMedicineItemRealmList(RealmList<MedicineHistory> medicineItemRealmList) {
        this.medicineItemRealmList = medicineItemRealmList;
    }

    public Date getTakingTime() {
        return takingTime;
    }

    public void setTakingTime(Date takingTime) {
        this.takingTime = takingTime;
    }
}
