/*
 * Adapts an AsyncHttpResponseHandler to the three-way HttpRequestHandler by reading a JSON
 * envelope that carries message and status fields. Status 1 means success, -1 calls tokenFailure,
 * and any other value calls onFailure with the server message. On success, Gson turns the payload
 * into the given class, or the jsonKey object is passed on as JSON text when no class is set. JSON
 * and reflection errors, as well as HTTP failures, are turned into messages through ErrorType.
 */
package com.net;

import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.util.MainUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WrappedAsyncHttpResponseHandler<T> extends AsyncHttpResponseHandler {
    HttpRequestHandler<T> handler;
    Class c;
    Context context;
    String key;
    String jsonKey;
    boolean back;
    /**
     * The handler must be non-null, because every outcome calls it without a check. The back flag
     * selects where a typed result is read from: the jsonKey object when true, or the whole
     * response when false.
     */
    public WrappedAsyncHttpResponseHandler(Context cxt, Class c, String key,
                                           HttpRequestHandler<T> handler,String jsonKey,boolean back) {
        this.handler = handler;
        this.c = c;
        this.context = cxt;
        this.key = key;
        this.jsonKey=jsonKey;
        this.back=back;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        T t = null;
        JSONObject response;
        String message="";
        Gson gson = MainUtil.getGson();
        try {
            // The body is decoded with the platform default charset. A missing message or status
            // field throws JSONException and ends in the JSON-error path.
            response = new JSONObject(new String(responseBody));
            message=response.getString("message");
            // For example, status 1 continues to parsing, status -1 calls tokenFailure, and status
            // 0 or 2 calls onFailure with the server's message.
            if (response.getInt("status") == 1) {
                if(c!=null) {
                    // 确认目标类可以被实例化
                    Class.forName(c.getName()).newInstance();
                    if(back) {
                        // When the jsonKey field is missing or is not an object, t stays null and
                        // onSuccess still runs with null data.
                        JSONObject jsonObject = response.optJSONObject(jsonKey);
                        if(jsonObject!=null)
                            t = (T) gson.fromJson(jsonObject.toString(), c);
                    }else{
                        // The whole envelope, including status and message, is mapped onto the
                        // class, so the class's fields must match the top-level keys.
                        T  t1 = (T) gson.fromJson(response.toString(), c);
                        if(t1!=null){
                            t=t1;
                        }
                    }

                }else{
                    JSONObject jsonObject = response.optJSONObject(jsonKey);
                    if(jsonObject!=null)
                        t=(T)jsonObject.toString();
                }
            } else if(response.getInt("status")==-1){//token失效，被要求重新登录
                handler.tokenFailure(message);
                return ;
            }else {//返回失败
                handler.onFailure(message);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            handler.onFailure(ErrorType.errorMessage(context, ErrorType.ErrorJsonFailure));
            return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            handler.onFailure(ErrorType.errorMessage(context, ErrorType.ErrorJsonFailure));
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            handler.onFailure(ErrorType.errorMessage(context, ErrorType.ErrorJsonFailure));
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            handler.onFailure(ErrorType.errorMessage(context, ErrorType.ErrorJsonFailure));
            return;
        }

        // This line is reached only for status 1, and t may be null.
        handler.onSuccess(message,t);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Every HTTP-level failure gets the same API-forbidden message whatever the status code or
        // error, except when the device is offline, in which case ErrorType returns the disconnect
        // text.
        handler.onFailure(ErrorType.errorMessage(context, ErrorType.ErrorApiForbidden));
    }
}
