/*
 * Turns Realm medicine items and history records into JSON with Gson for upload. Medicine items
 * are first copied into JsonMedicineUtil objects, and the list is then serialized. History records
 * become a list of maps whose nested medicine history is itself a list of maps, so Gson emits
 * nested arrays.
 */
package com.util;

import com.google.gson.Gson;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import realm.manager.History;
import realm.manager.MedicineHistory;
import realm.manager.MedicineItem;

public class ToJson {

    /**
     * Each item must have a linked medicine: name, unit and remarks come from that medicine, while
     * count and taking time come from the item. An empty list yields [].
     */
    public String getMedicineItemJson(RealmList<MedicineItem> medicineItemList) {
        List<JsonMedicineUtil> medicineList = new ArrayList<>();
        for (MedicineItem medicineItem : medicineItemList) {
            JsonMedicineUtil medicine = new JsonMedicineUtil();
            medicine.setCount(medicineItem.getCount());
            medicine.setMedicineName(medicineItem.getMedicine().getName());
            medicine.setRemarks(medicineItem.getMedicine().getRemarks());
            medicine.setTakingTime(medicineItem.getTimes());
            medicine.setUnit(medicineItem.getMedicine().getUnit());
            medicineList.add(medicine);
        }
        Gson gson = new Gson();
        return gson.toJson(medicineList);
    }

    public String getHistoryJson(RealmResults<History> historyRealmResults) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        for (History history : historyRealmResults) {
            Map<String, Object> map = new HashMap<>();
            map.put("patientName", history.getPatientName());
            // Formatted by TimeUtil.getYearMonDay from epoch milliseconds, so takingTime must be
            // non-null.
            map.put("takingTime", TimeUtil.getYearMonDay(history.getTakingTime().getTime()));
            map.put("medicineHistory", getMedicineHistoryJson(history.getMedicineItemRealmList()));
            mapList.add(map);
        }
        Gson gson = new Gson();
        return gson.toJson(mapList);
    }

    /**
     * Returns maps rather than a JSON string, so getHistoryJson can nest them and serialize
     * everything in one Gson call.
     */
    public List<Map<String, String>> getMedicineHistoryJson(RealmList<MedicineHistory> medicineItemRealmList) {
        List<Map<String, String>> medicineHistoryList = new ArrayList<>();
        for (MedicineHistory medicineHistory : medicineItemRealmList) {
            Map<String, String> mapM = new HashMap<>();
            mapM.put("dateTime", TimeUtil.getDate(medicineHistory.getDateTime().getTime()));
            mapM.put("takingRecord", medicineHistory.getTakingRecord());
            medicineHistoryList.add(mapM);
        }
        return medicineHistoryList;
    }
}
