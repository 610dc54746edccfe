/*
 * Converts downloaded DownloadModel data into the realm.manager model types, building each one
 * with its constructor or setters rather than creating it in a Realm. Patients and medicines with
 * a null or empty name are dropped. Every history entry is kept, with its date strings parsed
 * through TimeUtil.
 */
package com.util;

import android.text.TextUtils;

import com.model.DownloadModel;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import realm.manager.History;
import realm.manager.Medicine;
import realm.manager.MedicineHistory;
import realm.manager.Patient;

public class DownloadListUtil {

    public static ArrayList<Patient> setPatientValues(List<DownloadModel.Patient> patientList) {

        ArrayList<Patient> patients = new ArrayList<Patient>();
        // patientList must be non-null; kept entries stay in input order.
        for (DownloadModel.Patient pa : patientList) {
            if (!TextUtils.isEmpty(pa.getName())) {
                Patient patient = new Patient(
                       pa.getName(),
                        pa.getMobile(),
                        pa.getRemarks()
                );
                patients.add(patient);
            }
        }
        return patients;
    }

    public static ArrayList<Medicine> setMedicineValues(List<DownloadModel.Medicine> medicineList) {

        ArrayList<Medicine> medicines = new ArrayList<Medicine>();
        for (DownloadModel.Medicine med : medicineList) {
            if (!TextUtils.isEmpty(med.getName())) {
                Medicine medicine = new Medicine(
                        med.getName(),
                        med.getUnit(),
                        med.getAvoid()
                );

                medicines.add(medicine);
            }
        }
        return medicines;
    }




    public static ArrayList<History> setHistoryValues(List<DownloadModel.History> historyList) {

        ArrayList<History> Histories = new ArrayList<History>();
        for (int i = 0; i < historyList.size(); i++) {
            DownloadModel.History history = historyList.get(i);

            History his = new History();
            his.setPatientName(history.getPatientName());
            // takingTime is parsed with strYMDToDate, while each medicine entry's dateTime goes
            // through strToDate.
            his.setTakingTime(TimeUtil.strYMDToDate(history.getTakingTime()));
            // A fresh RealmList collects this entry's medicine records and is then set on the
            // History as a whole.
            RealmList<MedicineHistory> medicineHistoryList = new RealmList<>();
            for (DownloadModel.MedicineHistory medicineHistory : history.getMedicineHistory()) {
                medicineHistoryList.add(new MedicineHistory(
                        medicineHistory.getTakingRecord(),
                        TimeUtil.strToDate(medicineHistory.getDateTime())
                ));
            }

            his.setMedicineItemRealmList(medicineHistoryList);


            Histories.add(his);
        }
        L.i("result","--History---"+ Histories.size());
        return Histories;
    }

}
