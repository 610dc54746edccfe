/*
 * Names the server endpoints as relative paths and offers one static method per call. Most methods
 * pass the path to NetworkUtil.post with a WrappedAsyncHttpResponseHandler, which reads the status
 * envelope. When that handler is given a class, it turns the payload into that type; when the
 * class is null, it hands over the data object's JSON text instead. The remaining methods take a
 * caller's AsyncHttpClient, prepend NetworkUtil.BASE_URL themselves, and send the raw response
 * bytes to a HttpResultProcess with no status check in this file.
 */
package com.net;

import android.content.Context;

import com.activity.start.LoginInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DefaultMedicine;
import com.model.DownloadModel;
import com.util.HttpResultProcess;
import com.util.JsonObjectProcessor;
import com.util.NetworkUtil;
import com.util.RechargeUtil;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

public class NetworkManager {
    /**
     * These paths are relative. The client-based methods prepend NetworkUtil.BASE_URL themselves,
     * while the other methods pass the bare path to NetworkUtil.post.
     */
    public static final String LOGIN_URL = "/user/login";
    public static final String REGISTER_URL = "/user/register";
    public static final String SEND_SMS_CODE_URL = "/user/sendSmsCode";
    public static final String FORGET_PSW="/user/resetPassword";
    public static final String CHANGE_USER_INFO="/user/editUserInfo";
    public static final String CHANGE_PASSWORD="/user/changePassword";
    public static final String ADD_MEDICINE_URL = "/medicine/addMedicine";//添加药品
    public static final String GET_MEDICINE_LIST="/Medicine/searchMedicine";//获取药品列表
    public static final String CHANGE_MEDICINE_URL = "/medicine/changeMedicine";//修改药品
    public static final String DELETE_MEDICINE_URL = "/medicine/delMedicine";//删除药品
    public static final String ADD_PATIENT_URL = "/patient/addPatient";//增加患者
    public static final String CHANGE_PATIENT_URL = "/patient/changePatient";//修改患者
    public static final String DELETE_PATIENT_URL = "/patient/delPatient";//删除患者
    public static final String DOWNLOAD = "/user/download";//下载
    public static final String DEFAULT_MEDICINE="/User/addDefaultMedicine";//添加默认药品
    public static final String GET_SHOP_URL="/User/getShopUrl"; //获取商城链接
    public  static  final  String SET_MWDICINE_STATUS="/Record/editRecordStatus";//设置用药状态

    /**
     * This is a typed call with back set to true. The data object of a status-1 response is parsed
     * by Gson into a LoginInfo before handler.onSuccess runs.
     */
    public static void Login(Context ctx, RequestParams params, HttpRequestHandler<LoginInfo> handler) {
        NetworkUtil.post(LOGIN_URL, params, new WrappedAsyncHttpResponseHandler<LoginInfo>(ctx, LoginInfo.class, "on_save", handler, "data",true));
    }
    public static void Register(Context ctx, RequestParams params, HttpRequestHandler<LoginInfo> handler) {
        NetworkUtil.post(REGISTER_URL, params, new WrappedAsyncHttpResponseHandler<LoginInfo>(ctx, LoginInfo.class, "on_save", handler,"data",true));
    }
    /**
     * This is an untyped call because the class is null. onSuccess receives the data object as
     * JSON text, or null when data is missing or is not an object. The back flag has no effect
     * when no class is given.
     */
    public static void SetSendSmsCode(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(SEND_SMS_CODE_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",true));
    }
    public static void ForgetPsw(Context ctx, RequestParams params, HttpRequestHandler handler) {
        // This call passes back as false, but with a null class that flag is never read. The
        // result is the data JSON text, exactly as in SetSendSmsCode.
        NetworkUtil.post(FORGET_PSW, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void ChangeUserInfo(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(CHANGE_USER_INFO, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void ChangePsw(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(CHANGE_PASSWORD, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void AddMedicine(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(ADD_MEDICINE_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    //获取药品列表
    public static void getMedicineList(AsyncHttpClient client,Map<String, String> map,HttpResultProcess httpResultProcess){
        // The parameters are built by RechargeUtil.getParams instead of new RequestParams(map).
        // The response handler comes from NetworkUtil, not from getAsyncHttpResponseHandler below.
        client.post(NetworkUtil.BASE_URL + GET_MEDICINE_LIST, RechargeUtil.getParams(map),NetworkUtil.getAsyncHttpResponseHandler(httpResultProcess));
    }
    public static void ChangeMedicine(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(CHANGE_MEDICINE_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void DelMedicine(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(DELETE_MEDICINE_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void AddPatient(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(ADD_PATIENT_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void ChangePatient(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(CHANGE_PATIENT_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    public static void DelPatient(Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(DELETE_PATIENT_URL, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    /**
     * The caller supplies the path, which goes to NetworkUtil.post unchanged, so it must take the
     * same relative form as the constants above.
     */
    public static void Upload(String url,Context ctx, RequestParams params, HttpRequestHandler handler) {
        NetworkUtil.post(url, params, new WrappedAsyncHttpResponseHandler(ctx, null, "on_save", handler,"data",false));
    }
    /**
     * This is typed like Login. The data object of a status-1 response becomes a DownloadModel,
     * and a missing data object yields null.
     */
    public static void Download(Context ctx, RequestParams params, HttpRequestHandler<DownloadModel> handler) {
        NetworkUtil.post(DOWNLOAD, params, new WrappedAsyncHttpResponseHandler<DownloadModel>(ctx, DownloadModel.class, "on_save", handler,"data",true));
    }
    /**
     * The data object is parsed into a DefaultMedicine. When status is 1 but data is missing,
     * onSuccess still runs, with null.
     */
    public static void getDefaultMedicine(Context ctx, RequestParams params, HttpRequestHandler<DefaultMedicine> handler) {
        NetworkUtil.post(DEFAULT_MEDICINE, params, new WrappedAsyncHttpResponseHandler<DefaultMedicine>(ctx, DefaultMedicine.class, "on_save", handler,"data",true));
    }
    //获取商城链接
    public static void getShopUrl(AsyncHttpClient client,Map<String,String> data, HttpResultProcess httpResultProcess) {
        // Each map entry becomes one request parameter, and the path is joined to BASE_URL here
        // rather than inside NetworkUtil.
        client.post(NetworkUtil.BASE_URL + GET_SHOP_URL, new RequestParams(data), getAsyncHttpResponseHandler(httpResultProcess));
    }

    //设置吃药状态
    public static void setStatue(AsyncHttpClient client,RequestParams params, HttpResultProcess httpResultProcess) {
        // The caller builds the RequestParams itself, and the result goes through the same handler
        // as getShopUrl.
        client.post(NetworkUtil.BASE_URL + SET_MWDICINE_STATUS, params, getAsyncHttpResponseHandler(httpResultProcess));
    }


    //用于返回的异步响应
    public static AsyncHttpResponseHandler getAsyncHttpResponseHandler(final HttpResultProcess httpResultProcess) {
        // No status field is checked at this level. Every success body goes to
        // JsonObjectProcessor.doJson, which decides how to read it. A null httpResultProcess
        // silently drops both outcomes.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (httpResultProcess != null)//让调用者处理返回结果
                    JsonObjectProcessor.doJson(bytes, httpResultProcess);
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // Only the Throwable's text reaches the caller, while the status code and the
                // response body are dropped.
                if (httpResultProcess!=null)
                    httpResultProcess.error(throwable.toString());
            }
        };
    }





}
