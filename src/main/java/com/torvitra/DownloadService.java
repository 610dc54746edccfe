/*
 * Provides a bound service that downloads a file over HTTP into external storage and reports
 * progress and completion through listeners. A client binds, gets the service from
 * DownBinder.getService, sets UpdateProgress and EndDownload if it needs them, and then calls
 * startDownload. The notification is shown first, and the transfer runs on a new thread. Both
 * callbacks run on that background thread. The notification with id -1 is cancelled whether the
 * download succeeds or fails, but EndDownload is only called on success.
 */
package com.torvitra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.zhy.autolayout.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {

    NotificationManager mNotificationManager;
    /**
     * Set before startDownload; its setMax and setProgress are called from the download thread, so
     * UI work inside them has to be posted to the main thread.
     */
    UpdateProgress updateProgress;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setUpdateProgress(UpdateProgress updateProgress) {
        this.updateProgress = updateProgress;
    }

    /**
     * Returns at once after posting the notification; the download itself happens asynchronously
     * in downFile.
     */
    public void startDownload(String url) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setWhen(System.currentTimeMillis())//通知产生的时间
                .setPriority(Notification.PRIORITY_DEFAULT)//设置该通知优先级
                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setAutoCancel(true)
                .setSmallIcon(com.fenrozo.siping.TorviTra.R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Z提醒开始下载......");
        Notification notify = mBuilder.build();
        // Uses the fixed id -1, which down() and the error paths cancel.
        mNotificationManager.notify(-1, notify);
        downFile(url);
    }

    /**
     * Each bind returns this same binder, so every client reaches the one service instance.
     */
    private final IBinder binder = new DownBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    public class DownBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }

    }

    /**
     * A new thread is started for each call, with no check for a download already in progress.
     */
    private void downFile(final String url) {
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    // A status other than 200 is turned into an IOException, which sends control
                    // to the catch block and cancels the notification.
                    if (response.getStatusLine().getStatusCode() != 200)
                        throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                    HttpEntity entity = response.getEntity();
                    // getContentLength gives a negative value when the server sends no length, and
                    // that value is passed to setMax as it is.
                    int length = (int) entity.getContentLength();
                    if (updateProgress != null)
                        updateProgress.setMax(length);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // Always writes ztx.apk at the root of external storage and overwrites any
                        // earlier download.
                        File file = new File(
                                Environment.getExternalStorageDirectory(),
                                "ztx.apk");

                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int process = 0;
                        // process is the running total of bytes written; for example, reads of
                        // 1024, 1024 and 500 bytes report 1024, 2048 and finally 2548.
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            process += ch;
                            if (updateProgress != null)
                                updateProgress.setProgress(process);

                        }
                        is.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    // Reached on success even when the entity has no content stream, in which case
                    // no file is written.
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    // The failure paths only cancel the notification; endDownload is not called,
                    // so a listener cannot tell a failure from a download still in progress.
                    mNotificationManager.cancel(-1);
                } catch (IOException e) {
                    e.printStackTrace();
                    mNotificationManager.cancel(-1);
                }
            }
        }.start();
    }

    public interface UpdateProgress {
        void onProgress(int max, int progress);
        void setMax(int max);
        void setProgress(int progress);
    }

    /**
     * Runs on the download thread after the file has been closed.
     */
    void down() {

        mNotificationManager.cancel(-1);
        if (endDownload != null)
            endDownload.onEnd();

    }

    public interface EndDownload {
        void onEnd();
    }

    EndDownload endDownload;

    public void setEndDownload(EndDownload endDownload) {
        this.endDownload = endDownload;
    }

}
