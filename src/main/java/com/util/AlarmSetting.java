/*
 * Schedules, moves and cancels AlarmManager broadcasts to AlarmReceiver for notification rows read
 * through NotificationHelper. Each PendingIntent uses a notification id as its request code and
 * carries the row's createdAt, date and id as extras. Scheduling again with the same id therefore
 * replaces the earlier alarm, and stopTicker can cancel it with an intent that has no extras.
 * Firing times come from the row's date string via TimeUtil, and one-shot, daily and five-minute
 * alarms all share the lazily fetched AlarmManager field.
 */
package com.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvitra.AlarmReceiver;

import db.manager.Notification;
import db.manager.NotificationHelper;

import java.util.Calendar;

public class AlarmSetting {


    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, well inside int range; used as
     * the repeat period passed to setRepeating.
     */
    private static final int INTERVAL = 1000 * 60 * 60 * 24;



    /**
     * Fetched from the context by whichever method first needs it, then reused by later calls on
     * the same instance.
     */
    AlarmManager alarmManager;
    Context context;

    public AlarmSetting(Context context){
        this.context = context;
    }



    /**
     * 开启/更新闹钟
     * @param id notificationId
     * @param mhelper 数据库操作的helper
     */
    public void startOneTicker(int id,NotificationHelper mhelper){

        Intent intent = new Intent(context, AlarmReceiver.class);
        NotificationHelper helper;
        // A null helper is replaced by a new one built on the stored context, so callers may pass
        // null.
        if (mhelper == null) helper = new NotificationHelper(context);
        else helper = mhelper;

        final Notification notification = helper.getNotification(id);
        if(notification != null){
            final long time = TimeUtil.getStringToDate(notification.getDate());
            if (TimeUtil.isBeforeNow(time)) return; // 设置一次性闹钟，如果时间已经过了的话就不再设置

            intent.putExtra("createdAt",notification.getCreatedAt());
            intent.putExtra("date",notification.getDate());
            intent.putExtra("id",notification.getId());
            // The request code and the AlarmReceiver target identify the PendingIntent.
            // FLAG_UPDATE_CURRENT swaps in the new extras on an existing one with that identity,
            // and set() on an equal PendingIntent replaces any alarm already scheduled for it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }


    }

    /**
     * 开启几次性闹钟，如果当前时间已经过了，就设置为明天，否则设置为今天
     * @param id notificationId
     * @param mhelper mhelper
     */
    public void startOneTickerAfter(int id, NotificationHelper mhelper){
        Intent intent = new Intent(context, AlarmReceiver.class);
        NotificationHelper helper;
        if (mhelper == null) helper = new NotificationHelper(context);
        else helper = mhelper;

        final Notification notification = helper.getNotification(id);
        if(notification != null){
            // Unlike startOneTicker, a passed time does not end the call; it is moved forward
            // below.
            final long time = TimeUtil.getStringToDate(notification.getDate());

            intent.putExtra("createdAt",notification.getCreatedAt());
            intent.putExtra("date",notification.getDate());
            intent.putExtra("id",notification.getId());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            // A passed time is moved to the same clock time today via timeToToday, and one day
            // ahead only when today's clock time has passed too.
            if(TimeUtil.isBeforeNow(time)){
                final long todayTime = TimeUtil.timeToToday(time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(todayTime);
                // Example: the row time is yesterday 08:00 and it is now 09:00. Today 08:00 has
                // also passed, so the alarm goes to tomorrow 08:00; if it were now 07:00, it would
                // stay at today 08:00.
                if (TimeUtil.isBeforeNow(todayTime)) calendar.add(Calendar.DAY_OF_MONTH,1);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }else{
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }


    }

    public void startOneMinuteTicker(Intent intent){
        // The incoming broadcast intent is reused as it is, so its extras pass on to the next
        // firing. A missing id reads as -1 and becomes the request code.
        final int id = intent.getIntExtra("id",-1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        Calendar calendar = Calendar.getInstance();
        // Fires five minutes after the current time and replaces any alarm held by the same id's
        // PendingIntent.
        calendar.add(Calendar.MINUTE,5); //five minute later
        final long time = calendar.getTimeInMillis();


        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

    }

    /**
     * 停止闹钟
     */
    public void stopTicker(int id){
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Only the request code and target must match the scheduling call; extras are not part of
        // PendingIntent identity, so a bare intent is enough to reach the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.cancel(pendingIntent);
    }

    /**
     * 通过notification 来停止闹钟
     */
    public void stopTicker(String createAt,String date,NotificationHelper helper){
        // helper is used directly, so callers pass a non-null one. The stored id goes through
        // Math.abs, which matches the request code startRepeatTickerTomorrow uses.
        Notification notification = helper.getNotification(createAt, date);
        if(notification !=null){
            int id = notification.getId();
            stopTicker(Math.abs(id));
        }
    }



    /**
     * 开启 每天重复闹铃
     * @param id noficationId
     * @param mhelper helper
     */
    public void startRepeatTicker(int id, NotificationHelper mhelper) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        NotificationHelper helper;
        if (mhelper == null) helper = new NotificationHelper(context);
        else helper = mhelper;

        final Notification notification = helper.getNotification(id);
        if(notification !=null){
            intent.putExtra("createdAt",notification.getCreatedAt());
            intent.putExtra("date",notification.getDate());
            // Here the id parameter, not the row's own id, goes into both the extra and the
            // request code.
            intent.putExtra("id",id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            long time = TimeUtil.getStringToDate(notification.getDate());
            // A future time is used as it is. A passed time moves to today's clock time, or to
            // tomorrow's if that has passed too, as in startOneTickerAfter.
            if(TimeUtil.isBeforeNow(time)){
                final long todayTime = TimeUtil.timeToToday(time);
                if (TimeUtil.isBeforeNow(todayTime)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(todayTime);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    time = calendar.getTimeInMillis();
                }else {
                    time = todayTime;
                }

            }
            // setRepeating fires first at time and then every INTERVAL, one day apart.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,time, INTERVAL, pendingIntent);

        }
    }


    /**
     * 开启每天重复闹铃，从明天开始
     */
    public void startRepeatTickerTomorrow(String createAt, String date,NotificationHelper helper){

        Intent intent = new Intent(context, AlarmReceiver.class);
        NotificationHelper mhelper;
        if (helper == null) mhelper = new NotificationHelper(context);
        else mhelper = helper;

        final Notification notification = mhelper.getNotification(createAt, date);


        if(notification !=null){

            intent.putExtra("createdAt",notification.getCreatedAt());
            intent.putExtra("date",notification.getDate());
            // The absolute value of the row id serves as both extra and request code, so
            // stopTicker(createAt, date, helper) and this method address the same alarm.
            int id = Math.abs(notification.getId());
            intent.putExtra("id",id);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            final long time = TimeUtil.getStringToDate(notification.getDate());
            // Today's dose is taken, so the repetition starts tomorrow at the row's clock time.
            final long todayTime = TimeUtil.timeToToday(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(todayTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Example: for a row time of 08:00, calling at 06:00 or at 20:00 today gives the same
            // result: the first firing is tomorrow 08:00, then daily after that.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), INTERVAL, pendingIntent);
        }
    }



}
