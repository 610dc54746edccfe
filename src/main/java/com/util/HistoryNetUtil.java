/*
 * pushHistory puts the given histories, as JSON, into a "history" parameter added to a fresh copy
 * of the phone info map, then posts it to BASE_URL plus PUSH_HISTORY. The client runs the request
 * asynchronously, so the call returns at once.
 */
package com.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import io.realm.RealmResults;

import java.util.Map;

import realm.manager.History;

/** Uploads the local dose history; the server merges it into the account's history. */
public class HistoryNetUtil {
    public static final String PUSH_HISTORY = "/History/addHistory";

    public static void pushHistory(AsyncHttpClient client, RealmResults<History> histories) {
        Map<String, String> maps = Installation.getPhoneInfo();
        maps.put("history", new ToJson().getHistoryJson(histories));
        client.post(NetworkUtil.BASE_URL + PUSH_HISTORY, new RequestParams(maps), NetworkUtil.getAsyncHttpResponseHandler(null));
    }
}
