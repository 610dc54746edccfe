/*
 * Gives each activity a shared base: a left-to-right fling that goes back, a lazily created
 * AsyncHttpClient, a loading dialog and a login dialog, MobclickAgent page tracking, and a message
 * pipeline. The lifecycle callbacks record the state in currentStatus, and that state gates both
 * sending and handling of messages. The pipeline runs from handlerMessage through MyHandler to the
 * DoHandler that a subclass registers with setDoHandler. onDestroy cancels HTTP requests, calls
 * the removeAllHandlerNeed hook and drops the handler, so later sends are ignored.
 */
package com.torvitra;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.activity.start.LoginActivity;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.AsyncHttpClient;
import com.umeng.analytics.MobclickAgent;
import com.zhy.autolayout.AutoLayoutActivity;

import java.lang.ref.WeakReference;

public class BaseActivity extends AutoLayoutActivity implements GestureDetector.OnGestureListener {

    /**
     * Created in onCreate with this activity as its listener; dispatchTouchEvent uses it for every
     * touch, so it must exist before the first touch arrives.
     */
    GestureDetector detector;
    /**
     * Set in onCreate, set to null in onDestroy, and rebuilt in onResume if it is null; the send
     * methods and MyHandler both treat null as "stop delivering".
     */
    MyHandler handler;
    DoHandler doHandler;
    String pageName;
    AsyncHttpClient client;
    Dialog loadingDialog;
    /**
     * Stays null until the first onResume, so before that a status check against DESTROY is false
     * and messages are still accepted.
     */
    ActivityStatus currentStatus;

    boolean showLog = true;


    public enum ActivityStatus {

        RESUME, PAUSE, STOP, DESTROY,

    }

    /**
     * When false, onFling always returns false, so swipes reach the views as normal.
     */
    boolean LTR_CLOSE = true;

    public void setLeftToRightToClose(boolean close) {
        LTR_CLOSE = close;
    }

    public AsyncHttpClient getClient() {
        if (client == null)
            client = new AsyncHttpClient();
        return client;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only onFling can return true here; when it does, the touch is consumed and the views
        // never receive the event.
        return detector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (LTR_CLOSE) {
            float distance = e2.getX() - e1.getX();
            // The ratio of horizontal to vertical speed, so a steep diagonal swipe does not count
            // as a horizontal one.
            float speede = Math.abs(velocityX / velocityY);
            // Example: a swipe from x=100 to x=350 gives distance 250, and velocities 1500 and 500
            // give a ratio of 3, so both thresholds pass and the activity goes back; a swipe from
            // right to left gives a negative distance and never passes.
            if (distance > 200 && speede > 2) {
                goBack(null);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is set, so subclasses call setContentView only after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        detector = new GestureDetector(this, this);
        handler = new MyHandler(this);
        initDialog();
    }


    private String getRunningActivityName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Reads the top activity of the most recent task, which may be a different activity from
        // the one that calls Log.
        return activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
    }

    public void Log(String message) {
        if (showLog) {
            Log.i("zhang", getRunningActivityName() + ": " + message);
        }
    }

    @Override
    protected void onResume() {
        currentStatus = ActivityStatus.RESUME;
        super.onResume();
        // Restores the handler if it was cleared, so sends work again after resume.
        if (handler == null)
            handler = new MyHandler(this);
        mobOnResume();
        // Does nothing unless loadingDialog is still null, because initDialog only builds the
        // dialog once.
        initDialog();
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }


    public void mobOnResume() {
        if (pageName != null && pageName.length() > 0)
            MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        currentStatus = ActivityStatus.PAUSE;
        mobOnPause();
    }


    public void mobOnPause() {
        if (pageName != null && pageName.length() > 0)
            MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        currentStatus = ActivityStatus.STOP;
        // Hides the loading and login dialogs whenever the activity leaves the screen.
        dismissAllDialog();
    }


    public void initDialog() {
        if (loadingDialog == null) {
            // Built once against this activity and reused; showDialog and dismissAllDialog only
            // toggle it.
            loadingDialog = new Dialog(this, R.style.Translucent_NoTitle);
            loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void showDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    public void dismissAllDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // login only holds the most recent dialog from showLoginDialog or showSmsDialog, so only
        // that one is dismissed here.
        if (login != null && login.isShowing())
            login.dismiss();
    }


    /**
     * Hook for subclasses to remove their pending handler messages on destroy.
     */
    public void removeAllHandlerNeed() {

    }

    public void removeHandler(int msgId) {
        if (handler != null) handler.removeMessages(msgId);
    }


    @Override
    protected void onDestroy() {
        currentStatus = ActivityStatus.DESTROY;
        // false lets requests that are already running finish instead of interrupting them.
        if (client != null)
            client.cancelAllRequests(false);
        removeAllHandlerNeed();
        // Clearing the handler makes every handlerMessage overload and MyHandler.handleMessage
        // return early from now on.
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
        // Messages are dropped without notice once the activity is destroyed or has no handler.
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

    public MyHandler getHandler() {
        return handler;
    }

    /**
     * Holds the activity only through a WeakReference, so queued or delayed messages do not keep a
     * finished activity in memory.
     */
    public static class MyHandler extends Handler {
        WeakReference<BaseActivity> mActivityReference;

        MyHandler(BaseActivity activity) {
            mActivityReference = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseActivity activity = mActivityReference.get();
            // Discards messages whose activity is gone, destroyed or has no handler left, which
            // covers delayed messages that arrive after onDestroy.
            if (activity == null
                    || activity.getCurrentStatus() == ActivityStatus.DESTROY
                    || activity.getHandler() == null || activity.getWindowManager() == null)
                return;
            // Each delivered message closes the loading and login dialogs before the DoHandler
            // sees it, so a reply message also ends the loading state.
            activity.dismissAllDialog();
            DoHandler doHandler = activity.getDoHandler();
            if (doHandler != null)
                doHandler.doMessage(msg);
        }
    }

    public void goBack(View view) {
        onBackPressed();
    }


    CustomAlertDialog login;

    public void showLoginDialog(String message) {
        showLoginDialog(message, false);
    }

    public void showLoginDialog(String message, boolean isFinish) {
        // Each call builds a new dialog and replaces the reference that dismissAllDialog uses.
        login = new CustomAlertDialog(this);
        login.setTitle("提示").setMessage(message);
        login.setPositive("去登录", new CustomAlertDialog.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                // When isFinish is true, the current activity closes after LoginActivity is
                // started, so Back does not return to it.
                if (isFinish)
                    finish();
            }
        }).setNegative("取消", null);

        login.show();
    }

    /**
     * Reuses the login field, so this dialog replaces any login dialog held there and is dismissed
     * by dismissAllDialog as well.
     */
    public void showSmsDialog(CustomAlertDialog.OnClickListener start, CustomAlertDialog.OnClickListener reject) {
        login = new CustomAlertDialog(this);
        login.setTitle("提示").setMessage("您还没有开启自动短信提醒功能");
        login.setPositive("开启", start).setNegative("不用", reject);

        login.show();
    }
}
