/*
 * Sends medication-record changes to the server. Add and edit post the full record, while delete
 * posts only its identifying fields. Each call first builds a string map that includes device
 * information. If the caller says the network is down, it reports an error straight to the
 * callback; otherwise it posts to the base URL plus the endpoint path and passes the response
 * bytes to JsonObjectProcessor. getMedicationRecordMap is the shared step that flattens a record,
 * including its medicine items as a JSON string from ToJson.
 */
package com.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import realm.manager.MedicationRecord;

public class RemindNetUtil {

    public static final String ADD_NOTIFICATION = "/Record/addRecord";
    public static final String CHANGE_NOTIFICATION = "/Record/editRecord";
    public static final String DEL_NOTIFICATION = "/Record/delRecord";



    /**
     * Device info is put first, so a record field with the same key overwrites it. The record
     * needs a patient, and each item needs a medicine, because ToJson reads the item's medicine.
     * Booleans are sent as 1 or 0: for example, isRepeat true and autoSMS false give isRepeat=1
     * and sms=0.
     */
    public static Map<String,String> getMedicationRecordMap(MedicationRecord addMedicationRecord){
        Map<String,String> maps=new HashMap<>();
        maps.putAll(Installation.getPhoneInfo());
        maps.put("createdAt",addMedicationRecord.getCreatedAt());
        maps.put("mobile",addMedicationRecord.getPatient().getMobile());
        maps.put("patientName",addMedicationRecord.getPatient().getName());
        maps.put("advice", addMedicationRecord.getAdvice());
        maps.put("isRepeat", (addMedicationRecord.isRepeat() ? 1 : 0) + "");
        maps.put("recordType", addMedicationRecord.getRecordType() + "");
        maps.put("sms", (addMedicationRecord.isAutoSMS() ? 1 : 0) + "");
        ToJson toJson = new ToJson();
        maps.put("medicineItem",toJson.getMedicineItemJson(addMedicationRecord.getMedicineItemRealmList()));
        return maps;
    }

    public static void changeNotification(AsyncHttpClient client, MedicationRecord changeMedicationRecord, final HttpResultProcess httpResultProcess,boolean isNetworkOk) {
        final Map<String,String> maps=getMedicationRecordMap(changeMedicationRecord);
        // The request is skipped only when the network is down and a callback exists. With a null
        // callback it is posted regardless of the flag.
        if(isNetworkOk==false&&httpResultProcess!=null)
        {
            httpResultProcess.error("");
        }else {
            client.post(NetworkUtil.BASE_URL + CHANGE_NOTIFICATION, new RequestParams(maps), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    JsonObjectProcessor.doJson(bytes,httpResultProcess);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Edit failures report an empty message, whereas add and delete pass the
                    // throwable's text.
                    if(httpResultProcess!=null)
                        httpResultProcess.error("");
                }
            });
        }
    }


    public static void addNotification(AsyncHttpClient client, MedicationRecord addMedicationRecord, final HttpResultProcess httpResultProcess, boolean isNetworkOk) {
        final Map<String,String> maps=getMedicationRecordMap(addMedicationRecord);
        if(isNetworkOk==false&&httpResultProcess!=null)
        {
            httpResultProcess.error("");
        }else {
            client.post(NetworkUtil.BASE_URL + ADD_NOTIFICATION, new RequestParams(maps), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    JsonObjectProcessor.doJson(bytes, httpResultProcess);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (httpResultProcess != null) {
                        httpResultProcess.error( throwable.toString());
                    }
                }
            });
        }
    }

    public static   void delNotification(AsyncHttpClient client, String createdAt, String mobile, String patientName, final HttpResultProcess httpResultProcess, boolean isNetworkOk) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("createdAt", createdAt);
        maps.put("mobile", mobile);
        maps.put("patientName", patientName);
        // Device info is added last here, so device keys replace caller values under the same
        // names, the reverse of getMedicationRecordMap.
        maps.putAll(Installation.getPhoneInfo());
        MapJsonReverse.toJson(maps);
        if (isNetworkOk == false && httpResultProcess != null) {
            httpResultProcess.error("");
        } else {
            client.post(NetworkUtil.BASE_URL + DEL_NOTIFICATION, new RequestParams(maps), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Delete checks the callback before parsing, whereas add and edit pass it to
                    // JsonObjectProcessor unchecked.
                    if (httpResultProcess != null) {
                        JsonObjectProcessor.doJson(bytes, httpResultProcess);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (httpResultProcess != null) {
                        httpResultProcess.error(throwable.toString());
                    }
                }
            });
        }
    }
}
