/*
 * Sends four finance requests (a price list, a payment, a score list and the current score), each
 * as a POST to the shared base URL plus a fixed path. Every call first merges device information
 * into the caller's map through getParams. The response goes through the handler that NetworkUtil
 * builds around the given HttpResultProcess.
 */
package com.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Map;

public class RechargeUtil {
    private static final String GET_PRICE_LIST = "/Finance/priceList";
    private static final String GET_PING = "/Pingpp/pay";
    private static final String EXPENSE_LIST = "/Finance/scoreList";
    private static final String BALANCE = "/Finance/getScore";

    /**
     * Changes the caller's map: device keys are added, replacing any caller value under the same
     * key, before the map becomes request parameters.
     */
    public static RequestParams getParams(Map<String, String> maps) {
        maps.putAll(Installation.getPhoneInfo());
        return new RequestParams(maps);
    }

    public static void getPriceList(AsyncHttpClient client, Map<String, String> maps, HttpResultProcess httpResult) {
        RequestParams params = getParams(maps);
        client.post(NetworkUtil.BASE_URL + GET_PRICE_LIST, params, NetworkUtil.getAsyncHttpResponseHandler(httpResult));

    }

    public static void getPingPay(AsyncHttpClient client, Map<String, String> maps, HttpResultProcess httpResult) {
        RequestParams params = getParams(maps);
        client.post(NetworkUtil.BASE_URL + GET_PING, params, NetworkUtil.getAsyncHttpResponseHandler(httpResult));
    }

    public static void getExpenseList(AsyncHttpClient client, Map<String, String> maps, HttpResultProcess httpResult) {
        RequestParams params = getParams(maps);
        client.post(NetworkUtil.BASE_URL + EXPENSE_LIST, params, NetworkUtil.getAsyncHttpResponseHandler(httpResult));
    }

    public static void getBalance(AsyncHttpClient client, Map<String, String> maps, HttpResultProcess httpResult) {
        RequestParams params = getParams(maps);
        client.post(NetworkUtil.BASE_URL + BALANCE, params, NetworkUtil.getAsyncHttpResponseHandler(httpResult));
    }
}
