/*
 * Sends form posts to the server through one AsyncHttpClient, created on first use, and turns the
 * library's callbacks into HttpResultProcess calls. A reply body is handed to JsonObjectProcessor,
 * and a transport failure goes to error. isNetworkAvailable reports whether there is an active,
 * connected network.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class NetworkUtil {
    /** The server's base address; every server call of the app starts with it. */
    public static String BASE_URL = "http://v2.app-server.example/api200";

    private static AsyncHttpClient client;

    /**
     * synchronized so two threads cannot each build a client; path is appended to BASE_URL with
     * nothing in between, so "/login" gives BASE_URL + "/login".
     */
    public static synchronized void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        if (client == null)
            client = new AsyncHttpClient();
        client.post(BASE_URL + path, params, handler);
    }

    public static AsyncHttpResponseHandler getAsyncHttpResponseHandler(final HttpResultProcess httpResultProcess) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Any HTTP success is parsed whatever its code; the server's own status field then
                // chooses between succeed, failed and noLogin.
                JsonObjectProcessor.doJson(bytes, httpResultProcess);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A null process drops the failure, just as doJson ignores a null process.
                if (httpResultProcess != null)
                    httpResultProcess.error(throwable.toString());
            }
        };
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
