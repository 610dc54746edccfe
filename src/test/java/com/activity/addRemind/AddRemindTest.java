package com.activity.addRemind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.addRemind.one.OneChooseActivity;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.host.App;
import com.util.Installation;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.NotificationId;
import realm.manager.Patient;
import realm.manager.PersonalInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adding reminders in the four modes through the screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddRemindTest {
    static final Context APP = RuntimeEnvironment.getApplication();
    Realm realm;

    @Before
    public void logIn() throws Exception {
        App.server();
        String mobile = "137" + (10000000 + new Random().nextInt(89999999));
        post("/user/sendSmsCode", "mobile", mobile, "type", "1");
        String token = post("/user/register", "mobile", mobile, "password", "x", "smsCode", App.server.smsCode(mobile))
                .getAsJsonObject("data").get("token").getAsString();
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Class c : new Class[]{MedicationRecord.class, MedicineItem.class, NotificationId.class, Patient.class,
                Medicine.class, PersonalInfo.class}) {
            realm.delete(c);
        }
        realm.createObject(PersonalInfo.class).setToken(token);
        Patient patient = realm.createObject(Patient.class);
        patient.setName("张三");
        patient.setMobile("13900000000");
        Medicine medicine = realm.createObject(Medicine.class);
        medicine.setName("阿司匹林");
        medicine.setUnit("片");
        realm.commitTransaction();
        Installation.map = null;
    }

    static JsonObject post(String path, String... pairs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(App.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- driving the screens ----

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps row i of a list, as a finger would. */
    static void row(Activity a, int listId, int i) {
        ListView list = a.findViewById(listId);
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(i, null, list);
        }
        if (!row.performClick()) {
            list.performItemClick(row, i, 0);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a finished child screen back to the screen that opened it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static Activity open(Activity from, int id) throws Exception {
        click(from, id);
        return App.follow(from);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sets the wheels of the shown picker (null keeps one) and confirms. */
    static void pick(Integer... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> wheels = views(dialog.getWindow().getDecorView(), NumberPicker.class, null);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) ((NumberPicker) wheels.get(i)).setValue(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button with this text in the dialog on top. */
    static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), TextView.class, text).get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    static List<View> views(View v, Class<?> type, String text) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type, text));
        }
        return found;
    }

    static void await(Activity a) throws Exception {
        App.await(a::isFinishing);
    }

    // ---- reading the store and the alarms ----

    MedicationRecord only() {
        assertEquals(1, realm.where(MedicationRecord.class).findAll().size());
        return realm.where(MedicationRecord.class).findAll().get(0);
    }

    /** The notification rows of a reminder: "date content", in id order. */
    static List<String> rows(MedicationRecord r) {
        List<String> out = new ArrayList<>();
        for (Notification n : new NotificationHelper(APP).getNotification(r.getCreatedAt())) out.add(n.getDate() + " " + n.getContent());
        return out;
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) APP.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static void networkOff() {
        shadowOf((ConnectivityManager) APP.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String today() {
        return com.util.TimeUtil.getYearMonDay();
    }

    // ---- jobs ----

    @Test
    public void modeOneFromHomeWithANewMedicineKeepsTheReminderWithRowsAndAlarms() throws Exception {
        HomeActivity home = App.launch(HomeActivity.class);
        Activity add = open(home, R.id.image_title_right);
        OneChooseActivity one = (OneChooseActivity) open(add, R.id.add_remind_add_one);
        App.await(() -> text(one, R.id.one_choose_balance).contains("余额"));
        assertEquals("自动短信提醒(余额0)", text(one, R.id.one_choose_balance));
        click(one, R.id.image_title_right);
        assertEquals("请选择用药人", App.toast());

        Activity patients = open(one, R.id.one_choose_patient);
        row(patients, R.id.remind_choose_patient_listView, 0);
        back(one, patients);
        assertEquals("张三", text(one, R.id.one_choose_patient));
        click(one, R.id.image_title_right);
        assertEquals("请选择服药次数", App.toast());

        Activity times = open(one, R.id.one_choose_time);
        click(times, R.id.one_choose_time_choose);
        pick(2);
        row(times, R.id.one_choose_time_listView, 2);
        pick(21, 5);
        click(times, R.id.image_title_right);
        back(one, times);
        assertEquals("08:00 12:00 21:05", text(one, R.id.one_choose_time));
        click(one, R.id.image_title_right);
        assertEquals("请选择药品", App.toast());

        // a medicine made on the way: dose screen -> chooser -> "+" -> add medicine
        Activity dose = open(one, R.id.one_choose_add_medicine);
        Activity chooser = open(dose, R.id.remind_add_medicine_choose);
        Activity create = open(chooser, R.id.image_title_right);
        type(create, R.id.edit_add_medicine_name, "维C");
        click(create, R.id.rl_add_medicine_chose_units);
        pick(1);
        click(create, R.id.image_title_right);
        await(create);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(chooser);
        row(chooser, R.id.remind_choose_medicine_listView, 1);
        back(dose, chooser);
        type(dose, R.id.remind_add_medicine_count, "2");
        click(dose, R.id.image_title_right);
        back(one, dose);

        dose = open(one, R.id.one_choose_add_medicine);
        chooser = open(dose, R.id.remind_add_medicine_choose);
        row(chooser, R.id.remind_choose_medicine_listView, 0);
        back(dose, chooser);
        type(dose, R.id.remind_add_medicine_count, "1");
        click(dose, R.id.image_title_right);
        back(one, dose);
        type(one, R.id.one_choose_remarks, "饭后");
        click(one, R.id.one_choose_repeat);

        click(one, R.id.image_title_right);
        await(one);
        assertEquals("添加提醒成功", App.toast());
        MedicationRecord r = only();
        assertEquals(1, r.getRecordType());
        assertEquals(1, r.getStatus());
        assertTrue(r.isRepeat());
        assertEquals(today() + " 08:00:00," + today() + " 12:00:00," + today() + " 21:05:00",
                r.getMedicineItemRealmList().get(0).getTimes());
        assertEquals("[" + today() + " 08:00:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：饭后, "
                + today() + " 12:00:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：饭后, "
                + today() + " 21:05:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：饭后]", rows(r).toString());
        assertEquals(3, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
    }
}
