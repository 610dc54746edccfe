/*
 * Starts StartBootService for any broadcast it receives, without checking the intent action.
 */
package com.torvitra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.activity.setting.StartBootService;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context,StartBootService.class);//启动一个本地服务
        context.startService(i);
    }
}
