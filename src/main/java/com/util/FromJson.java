/*
 * Writes JSON data into Realm: a medication record's repeat flag, advice and patient link, and
 * patient histories grouped by patient name and day. Every method creates or changes managed
 * objects, so callers run it inside a Realm write transaction. A missing key makes org.json throw
 * JSONException, possibly after earlier entries were already written.
 */
package com.util;

import io.realm.Realm;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import realm.manager.History;
import realm.manager.MedicationRecord;
import realm.manager.MedicineHistory;
import realm.manager.Patient;

public class FromJson {

    /**
     * 从 json中读取服药记录
     * @throws JSONException
     */
    public void getMedicineRecord(Realm realm, String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        final String createAt = jsonObject.getString("createdAt");
        MedicationRecord record = RealmUtil.getMedicationRecord(realm, createAt);
        // isRepeat is an integer; only 1 counts as repeating, and any other value clears the flag.
        record.setIsRepeat(jsonObject.getInt("isRepeat")==1);
        record.setAdvice(jsonObject.getString("advice"));

        Patient patient = RealmUtil.getPatient(realm,jsonObject.getString("mobile"));
        // The contains check keeps the patient's list free of duplicates when the same record is
        // read again; the record also points back to the patient.
        if (!patient.getMedicationRecordRealmList().contains(record))
            patient.getMedicationRecordRealmList().add(record);
        record.setPatient(patient);

    }


    /**
     * 从json中读取 服药历史
     */
    public void writeHistoryFromJson(Realm realm, JSONArray jsonArray) throws JSONException {
        History history = null;
        MedicineHistory medicineHistory = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            history = getHistory(realm,jsonObject.getString("patientName"),jsonObject.getString("takingTime"));
            JSONArray medicineHistoryArray = jsonObject.getJSONArray("medicineHistory");
            for(int k = 0 ; k < medicineHistoryArray.length(); k++){
                JSONObject medJson = medicineHistoryArray.getJSONObject(k);
                medicineHistory = realm.createObject(MedicineHistory.class);
                medicineHistory.setDateTime(new Date(TimeUtil.getStringToDate(medJson.getString("dateTime"))));
                // Example: name A, dose 2 and unit mg give the record text "A(2mg)".
                medicineHistory.setTakingRecord(medJson.getString("name") + "(" + medJson.getString("dose") + medJson.getString("unit") + ")");
                history.getMedicineItemRealmList().add(medicineHistory);
            }

        }
    }


    /**
     * 按患者名字和服药日期查找服药历史，没有就新建
     * @param patientName 患者名字
     * @param takingTime 服药的日期
     */
    public History getHistory(Realm realm, String patientName, String takingTime) {

        // The day string becomes a Date that must equal the stored takingTime exactly. Entries for
        // the same patient and day, even across calls, therefore share one History, and its list
        // grows rather than being replaced.
        final Date date = new Date(TimeUtil.getStringToDateFromYMD(takingTime));
        History history = realm.where(History.class)
                .equalTo("patientName",patientName)
                .equalTo("takingTime",date)
                .findFirst();
        if (history == null) {
            history = realm.createObject(History.class);
            history.setPatientName(patientName);
            history.setTakingTime(date);
        }
        return history;
    }

}
