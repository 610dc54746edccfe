/*
 * Declares getter and setter pairs for a history entry's patient name, its list of MedicineHistory
 * items, and the Date it was taken.
 */
package io.realm;

import java.util.Date;

import realm.manager.MedicineHistory;

public interface HistoryRealmProxyInterface {
    public String realmGet$patientName();
    public void realmSet$patientName(String value);
    public RealmList<MedicineHistory> realmGet$medicineItemRealmList();
    public void realmSet$medicineItemRealmList(RealmList<MedicineHistory> value);
    public Date realmGet$takingTime();
    public void realmSet$takingTime(Date value);
}
