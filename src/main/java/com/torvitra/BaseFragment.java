/*
 * Gives fragments the same kind of base as the activity: a lazily created AsyncHttpClient, an
 * optional loading dialog and a message pipeline to a DoHandler. Lifecycle callbacks store the
 * state in currentStatus. Sends through handlerMessage are dropped once the fragment is destroyed
 * or while no handler exists. The handler is first built in onResume, so messages sent before the
 * first resume are dropped. Unlike the activity version, delivery does not close the loading
 * dialog, and subclasses must call initDialog themselves.
 */
package com.torvitra;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.AsyncHttpClient;

public class BaseFragment extends Fragment {

    Handler handler;

    DoHandler doHandler;

    AsyncHttpClient client;

    Dialog loadingDialog;

    public enum ActivityStatus {
        RESUME, PAUSE, STOP, DESTROY,
    }

    /**
     * Null until the first onResume.
     */
    ActivityStatus currentStatus;

    public AsyncHttpClient getClient() {
        if (client == null)
            client = new AsyncHttpClient();
        return client;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        currentStatus = ActivityStatus.RESUME;
        super.onResume();
        // initHandler is only called here, so the handler appears when the fragment first resumes
        // and again after onDestroy has cleared it.
        if (handler == null)
            initHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        currentStatus = ActivityStatus.PAUSE;
    }

    @Override
    public void onStop() {
        super.onStop();
        currentStatus = ActivityStatus.STOP;
        dismissAllDialog();
    }

    public void showDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    public void dismissAllDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }


    /**
     * Hook for subclasses to remove their pending handler messages on destroy.
     */
    public void removeAllHandlerNeed() {

    }

    /**
     * Needs an attached fragment, because the dialog is built from getActivity(); until this is
     * called, showDialog does nothing.
     */
    public void initDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getActivity(), R.style.Translucent_NoTitle);
            loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }


    public void removeHandler(int msgId) {
        if (handler != null) handler.removeMessages(msgId);
    }

    public void initHandler() {
        // An anonymous handler that reads the fragment's fields directly, so it sees the current
        // doHandler and status at delivery time.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops a message if the fragment is destroyed, has lost its handler, is detached
                // or has no DoHandler registered.
                if (getCurrentStatus() == ActivityStatus.DESTROY
                        || handler == null
                        || getActivity() == null
                        || doHandler == null) {
                    return;
                }
                doHandler.doMessage(msg);
            }
        };
    }

    @Override
    public void onDestroy() {
        currentStatus = ActivityStatus.DESTROY;
        if (client != null)
            client.cancelAllRequests(true);
        removeAllHandlerNeed();
        // After this, every handlerMessage overload returns early and any queued message is
        // discarded in handleMessage.
        handler = null;
        super.onDestroy();
    }


    public void setDoHandler(DoHandler doHandler) {
        this.doHandler = doHandler;
    }

    public DoHandler getDoHandler() {
        return doHandler;
    }

    public void handlerMessage(Message msg) {
        // Delivery happens on the thread that owns the handler's Looper, which is the thread that
        // ran onResume.
        if (handler == null || currentStatus == ActivityStatus.DESTROY)
            return;
        handler.sendMessage(msg);
    }

    public void handlerMessage(int what) {
        if (handler == null || currentStatus == ActivityStatus.DESTROY)
            return;
        handler.sendEmptyMessage(what);
    }

    public void handlerMessage(int what, long time) {
        if (handler == null || currentStatus == ActivityStatus.DESTROY)
            return;
        handler.sendEmptyMessageDelayed(what, time);
    }


    public ActivityStatus getCurrentStatus() {
        return currentStatus;
    }

    public Handler getHandler() {
        return handler;
    }
}
