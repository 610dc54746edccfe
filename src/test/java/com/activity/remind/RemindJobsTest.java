/*
 * These tests cover reminders from the alarm to the notification, today's list, the dose detail,
 * and re-arming after a reboot. add writes a reminder straight into Realm and NotificationHelper,
 * then arms its alarms through AlarmSetting. alarm finds an armed PendingIntent by its id extra,
 * and ring fires AlarmReceiver with that intent by hand and reads back the notification posted for
 * that id. store sets App.clock, starts the server, opens the test's Realm and stores two
 * medicines; restoreClock resets the default time zone to App.ZONE after each test.
 */
package com.activity.remind;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.addRemind.one.OneDetailActivity;
import com.activity.informationBase.DeleteInformationActivity;
import com.activity.setting.StartBootService;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.Gson;
import com.host.App;
import com.library.PullToRefreshListView;
import com.model.DownloadModel;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torvitra.AlarmReceiver;
import com.torvitra.BootBroadcastReceiver;
import com.torvitra.Settings;
import com.util.AlarmSetting;
import com.util.RealmUtil;
import com.util.TimeUtil;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import realm.manager.History;
import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MissedNotification;
import realm.manager.NotificationId;
import realm.manager.Patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ring, today's list, dose detail and re-arming after boot, with reminders stored as the add screens store them. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {
    /**
     * Durations in milliseconds.
     */
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationHelper rows = new NotificationHelper(app);
    private final NotificationManager shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Realm realm;
    /**
     * Gives each record a distinct createdAt, ending :00, :01 and so on. No test adds more than
     * four records, so the seconds stay a single digit.
     */
    private int added;

    @Before
    public void store() throws Exception {
        App.clock(10);
        App.server();
        realm = Realm.getDefaultInstance();
        // The two medicines that add looks up by name, with units 片 and 粒. Only 阿司匹林 has a remark.
        new RealmUtil(app).medicineWriteToRealm(new ArrayList<>(Arrays.asList(
                new Medicine("阿司匹林", "片", "饭后服"), new Medicine("维C", "粒", ""))));
    }

    @org.junit.After
    public void restoreClock() {
        java.util.TimeZone.setDefault(App.ZONE);
    }

    /** A date-time as the add screens store it, this far from now. */
    private static String at(long fromNow) {
        // The seconds are replaced with :00, so a time of 09:41:27 becomes 09:41:00, matching how
        // stored reminder times look.
        return TimeUtil.getDate(System.currentTimeMillis() + fromNow).substring(0, 16) + ":00";
    }

    /** Stores a reminder as the add screens do: record, items, a notification row per time, alarms. */
    private MedicationRecord add(int type, String patient, String mobile, boolean repeat, String times, String... medicines) {
        realm.beginTransaction();
        MedicationRecord r = RealmUtil.getMedicationRecord(realm, "2017-03-01 10:00:0" + added++);
        Patient p = RealmUtil.getPatient(realm, patient);
        p.setName(patient);
        p.setMobile(mobile);
        p.setRemarks("");
        p.getMedicationRecordRealmList().add(r);
        r.setPatient(p);
        r.setRecordType(type);
        r.setIsRepeat(repeat);
        r.setAdvice("多喝水");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < medicines.length; i++) {
            Medicine m = RealmUtil.getMedicine(realm, medicines[i]);
            m.getMedicationRecordRealmList().add(r);
            MedicineItem item = realm.createObject(MedicineItem.class);
            item.setMedicine(m);
            item.setCount(i + 1);
            item.setTimes(times);
            r.getMedicineItemRealmList().add(item);
            // For 阿司匹林 and 维C this builds 阿司匹林(1片)、维C(2粒).
            names.append(i > 0 ? "、" : "").append(m.getName()).append("(").append(i + 1).append(m.getUnit()).append(")");
        }
        for (String time : times.split(",")) {
            Notification n = new Notification();
            n.setContent(patient + "该吃药啦~！" + names + "。医嘱：多喝水");
            n.setDate(time);
            n.setCreatedAt(r.getCreatedAt());
            NotificationId id = realm.createObject(NotificationId.class);
            id.setId(rows.addNotification(n));
            r.getNotificationIdRealmResults().add(id);
        }
        realm.commitTransaction();
        // Alarms are armed only after the commit, from the ids just stored.
        AlarmSetting alarms = new AlarmSetting(app);
        for (NotificationId id : r.getNotificationIdRealmResults()) {
            if (repeat && type != 3) alarms.startRepeatTicker(id.getId(), rows);
            else alarms.startOneTicker(id.getId(), rows);
        }
        return r;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm a : alarms()) {
            // Matches on the int extra id saved in the alarm's intent, using -1 when it is
            // missing. If no alarm carries the id, the result is null.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) return a;
        }
        return null;
    }

    /** Fires the alarm armed for this notification row and gives what the notification shows. */
    private android.app.Notification ring(int id) {
        new AlarmReceiver().onReceive(app, shadowOf(alarm(id).operation).getSavedIntent());
        return shadowOf(shown).getNotification(id);
    }

    private static String text(android.app.Notification n) {
        return n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    private static ListView today(HomeActivity home) {
        return ((PullToRefreshListView) home.findViewById(R.id.lv_today_fragment_order_time)).getRefreshableView();
    }

    /** Today's rows as shown: time, patient, medicines, and "+" when taken or the time left. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView left = row.findViewById(R.id.should_eat_time);
            out.append(i > 1 ? "|" : "");
            for (int v : new int[]{R.id.today_time, R.id.today_name, R.id.today_medicine1, R.id.today_medicine2}) {
                out.append(((TextView) row.findViewById(v)).getText()).append(' ');
            }
            out.append(left == null ? "+" : left.getText().toString().matches("\\d+") ? "left" : "?");
        }
        return out.toString();
    }

    private static RemindDetailActivity open(HomeActivity home, int row) throws Exception {
        // The position is row + 1 because of the list's header view.
        today(home).performItemClick(null, row + 1, row);
        return (RemindDetailActivity) App.follow(home);
    }

    /**
     * Opens the share dialog and clicks the option with the given id.
     */
    private static Dialog share(RemindDetailActivity detail, int how) {
        detail.findViewById(R.id.btn_remind_detail_sms).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(how).performClick();
        return dialog;
    }

    @Test
    public void anArmedAlarmRingsItsDoseWithTheBellUnlessPrivateOrSwitchedOff() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt(Settings.BELL, 5).apply();
        // Both times are one and two hours ahead but on the previous day. Two repeating alarms are
        // armed, each with a one-day interval.
        MedicationRecord r = add(1, "张三", "13800000001", true, at(HOUR - DAY) + "," + at(2 * HOUR - DAY), "阿司匹林", "维C");
        int id = r.getNotificationIdRealmResults().get(0).getId();
        assertEquals(2, alarms().size());
        assertEquals(DAY, alarm(id).interval);

        android.app.Notification n = ring(id);
        assertEquals("张三该吃药啦~！阿司匹林(1片)、维C(2粒)。医嘱：多喝水", text(n));
        assertEquals(Uri.parse(Settings.BELLS[5]), n.sound);
        // Ringing the same alarm a second time adds no second item to History, and the item's
        // dateTime is today's time slot, at(HOUR), not the stored earlier day. The record joins
        // the medicines with a comma and not 、.
        ring(id);
        History history = realm.where(History.class).equalTo("patientName", "张三").findFirst();
        assertEquals(1, history.getMedicineItemRealmList().size());
        assertEquals("阿司匹林(1片),维C(2粒)", history.getMedicineItemRealmList().get(0).getTakingRecord());
        assertEquals(at(HOUR), TimeUtil.getDate(history.getMedicineItemRealmList().get(0).getDateTime().getTime()));

        // A type 3 one-off reminder still rings, and its NotificationHelper row is gone
        // afterwards.
        int once = add(3, "李四", "13800000002", false, at(HOUR), "维C").getNotificationIdRealmResults().get(0).getId();
        assertNotNull(ring(once));
        assertNull(rows.getNotification(once));

        // tapping it, after another reminder rang, opens its own dose; a call goes to the patient's own number
        RemindDetailActivity detail = App.launch(RemindDetailActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        String texts = App.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("时间 " + at(HOUR).substring(11, 16)) && texts.contains("张三") && texts.contains("维C"));
        share(detail, R.id.share_phone);
        assertEquals("tel:13800000001", shadowOf(detail).getNextStartedActivity().getDataString());

        // With privacy on, the notification shows only a generic line. Once the record's status is
        // set to 0, ringing posts nothing.
        app.getSharedPreferences("settings", 0).edit().putBoolean(Settings.PRIVACY, true).apply();
        assertEquals("您有一条新的提醒", text(ring(id)));
        shown.cancelAll();
        realm.beginTransaction();
        r.setStatus(0);
        realm.commitTransaction();
        assertNull(ring(id));
    }

    @Test
    public void aOneOffRowFromAnEarlierDayIsArmedTodayWhileItsClockTimeIsAhead() {
        int id = add(3, "李四", "13800000002", false, at(HOUR - DAY), "维C").getNotificationIdRealmResults().get(0).getId();
        // The row is dated a day earlier, but its clock time is still ahead, so
        // startOneTickerAfter arms it for today at that time.
        new AlarmSetting(app).startOneTickerAfter(id, rows);
        assertEquals(TimeUtil.getStringToDate(at(HOUR)), alarm(id).triggerAtTime);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void todayListsDosesInTimeOrderTakenOrNotFollowingTimeAndPull() throws Exception {
        String day = TimeUtil.getYearMonDay();
        // 张三's two times are stored out of order and on an old date, yet they appear as the 07:00
        // and 20:00 rows today. 王五's non-repeating type 1 reminder dated 2017-03-01 does not
        // appear, and 李四's type 3 reminder for today does.
        add(1, "张三", "111", true, "2017-03-01 20:00:00,2017-03-01 07:00:00", "阿司匹林", "维C");
        add(3, "李四", "222", false, day + " 12:00:00", "维C");
        add(1, "王五", "333", false, "2017-03-01 09:00:00", "维C");
        HomeActivity home = App.launch(HomeActivity.class);
        ListView list = today(home);
        assertEquals("07:00 张三 阿司匹林 维C left|12:00 李四 维C  left|20:00 张三 阿司匹林 维C left", rows(list));

        RemindDetailActivity detail = open(home, 1);
        share(detail, R.id.share_sms);
        assertEquals("smsto:222", shadowOf(detail).getNextStartedActivity().getDataString());
        // Marking 李四's dose taken turns that row's countdown into +.
        detail.findViewById(R.id.btn_remind_detail_ensure).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("07:00 张三 阿司匹林 维C left|12:00 李四 维C  +|20:00 张三 阿司匹林 维C left", rows(list));

        // A reminder stored after the list loaded appears only after a pull from y 10 to 600, and
        // it sorts between 07:00 and 12:00.
        add(1, "赵六", "444", false, day + " 10:00:00", "阿司匹林");
        PullToRefreshListView pull = home.findViewById(R.id.lv_today_fragment_order_time);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        assertTrue(pull.isRefreshing());
        ShadowLooper.idleMainLooper();
        assertTrue(rows(list), rows(list).contains("|10:00 赵六 阿司匹林  left|12:00"));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void doseDetailMarksTakenUndoesSharesEditsAndStopsTodayUntilTomorrow() throws Exception {
        // The reminder is ten minutes ahead, so its alarm is set for exactly that time. The
        // MissedNotification is dated yesterday for the same record and time.
        String saved = at(10 * MINUTE), hm = saved.substring(11, 16);
        MedicationRecord r = add(1, "张三", "111", true, saved, "阿司匹林", "维C");
        int id = r.getNotificationIdRealmResults().get(0).getId();
        long ring = TimeUtil.getStringToDate(saved);
        assertEquals(ring, alarm(id).triggerAtTime);
        MissedNotification old = new MissedNotification();
        old.setCreateAt(r.getCreatedAt());
        old.setPatientName("张三");
        old.setTakingTime(hm);
        old.setInsertTime(TimeUtil.getYearMonDay(System.currentTimeMillis() - DAY));
        new RealmUtil(app).writeToRealm(old);

        HomeActivity home = App.launch(HomeActivity.class);
        RemindDetailActivity detail = open(home, 0);
        String texts = App.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("时间 " + hm + "\n张三\n还有\n") && texts.contains("阿司匹林\n饭后服\n1片\n维C\n2粒\n"));
        ((ListView) detail.findViewById(R.id.lv_remind_detail_medicine)).performItemClick(null, 1, 0);
        assertEquals("饭后服", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.medicine_remarks)).getText().toString());

        share(detail, R.id.share_sms);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("smsto:111", sms.getDataString());
        // The SMS text uses a half-width ! and leaves out remarks and advice. The WeChat text uses
        // a full-width ！, puts each medicine on its own line with its remark, and ends with the
        // advice.
        assertEquals(hm + " 张三该服药啦~!阿司匹林(1片)、维C(2粒)。", sms.getStringExtra("sms_body"));
        share(detail, R.id.share_wechat);
        assertEquals(hm + " 张三该服药啦~！\n阿司匹林(1片)饭后服\n维C(2粒)\n多喝水",
                ((WXTextObject) ((SendMessageToWX.Req) WXAPIFactory.lastRequest).message.mediaObject).text);

        detail.findViewById(R.id.btn_remind_detail_ensure).performClick();
        assertTrue(detail.isFinishing());
        // Taking the dose moves the repeating alarm to the same time tomorrow.
        assertEquals(ring + DAY, alarm(id).triggerAtTime);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(hm + " 张三 阿司匹林 维C +", rows(today(home)));

        detail = open(home, 0);
        // The button now reads as cancel. Pressing it puts the row back to a countdown and leaves
        // only yesterday's MissedNotification stored.
        assertEquals("取消", ((TextView) detail.findViewById(R.id.btn_remind_detail_ensure)).getText().toString());
        detail.findViewById(R.id.btn_remind_detail_ensure).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(hm + " 张三 阿司匹林 维C left", rows(today(home)));
        assertEquals(1, realm.where(MissedNotification.class).findAll().size());

        detail = open(home, 0);
        detail.findViewById(R.id.image_title_right).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // Editing opens OneDetailActivity and passes the record's createdAt to it.
        assertEquals(OneDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(r.getCreatedAt(), edit.getStringExtra("createdAt"));
    }

    @Test
    public void afterRebootEverySwitchedOnReminderIsArmedAgain() throws Exception {
        String times = at(HOUR) + "," + at(2 * HOUR);
        // The record comes through the download path with an empty patient name and status 1. This
        // path arms nothing on its own, so no alarm exists until the boot receiver runs.
        new RealmUtil(app).medRecordWriteToRealm(new Gson().fromJson("{'medicineRecord':[{'recordType':1,'createdAt':'2017-03-01 10:00:00',"
                + "'patientName':'','isRepeat':1,'status':1,'medicineList':[{'name':'阿司匹林','count':'1','takingTime':'" + times + "'},"
                + "{'name':'维C','count':'2','takingTime':'" + times + "'}]}]}", DownloadModel.class).getMedicineRecord());
        assertTrue(alarms().isEmpty());

        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver only starts StartBootService, so the service is built from that
        // started intent and created, which arms both times.
        Robolectric.buildService(StartBootService.class, shadowOf(app).getNextStartedService()).create();
        assertEquals(2, alarms().size());
        Intent armed = shadowOf(alarms().get(0).operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, armed);
        // With an empty patient name the text begins with 我 and lists the medicine names without
        // counts.
        assertEquals("我该吃药啦~！阿司匹林、维C", text(shadowOf(shown).getNotification(armed.getIntExtra("id", 0))));

        // the first dose taken: its alarm repeats from tomorrow
        long first = TimeUtil.getStringToDate(at(HOUR));
        int id = 0;
        // Picks the notification id whose alarm is set for the first time.
        for (ScheduledAlarm a : alarms()) if (a.triggerAtTime == first) id = shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0);
        // Row 0 of today's list is the earlier dose; marking it taken moves its alarm to tomorrow.
        open(App.launch(HomeActivity.class), 0).findViewById(R.id.btn_remind_detail_ensure).performClick();
        assertEquals(first + DAY, alarm(id).triggerAtTime);
    }

    @Test
    public void patientAndMedicineOfAModeFourReminderStayInUse() {
        // A type 4 reminder is armed one-shot, yet both its patient and its medicine are still
        // counted as in use.
        add(4, "王五", "444", false, at(HOUR), "维C");
        String[][] cases = {{"patient", "王五", "该用药人已经被设置过用药提醒了"}, {"medicine", "维C", "该药品已经被设置过用药提醒了"}};
        for (String[] c : cases) {
            DeleteInformationActivity screen = App.launch(DeleteInformationActivity.class,
                    new Intent().putExtra("type", c[0]).putExtra("name", c[1]));
            screen.findViewById(R.id.btn_delete_information_delete).performClick();
            // startsWith is used because each refusal toast goes on past the shown prefix.
            assertTrue(App.toast(), App.toast().startsWith(c[2]));
        }
    }
}
