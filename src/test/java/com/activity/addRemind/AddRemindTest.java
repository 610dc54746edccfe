/*
 * Robolectric tests that drive the add-reminder screens the way a person would, then check what
 * was saved in Realm, the notification rows kept by NotificationHelper, and the alarms in
 * ShadowAlarmManager. Before each test, logIn fixes the clock at 10:00, registers a fresh account
 * through App.post, wipes the Realm models and seeds one patient and two medicines. The static
 * helpers click, tap rows, set picker wheels and hand results from child screens back to parents.
 * Each helper idles the main looper after acting, so the next step sees the work that was posted.
 * The tests cover the four reminder modes, editing, the on/off switch and deleting, including
 * saves refused when the network is off or the token is stale.
 */
package com.activity.addRemind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.qqtheme.framework.picker.TimePicker;

import com.activity.HomeActivity;
import com.activity.addRemind.four.FourChooseActivity;
import com.activity.addRemind.four.FourDetailActivity;
import com.activity.addRemind.one.OneChooseActivity;
import com.activity.addRemind.one.OneChooseTimeActivity;
import com.activity.addRemind.one.OneDetailActivity;
import com.activity.addRemind.three.ThreeChooseActivity;
import com.activity.addRemind.three.ThreeDetailActivity;
import com.activity.addRemind.two.TwoDetailActivity;
import com.fenrozo.siping.TorviTra.R;
import com.host.App;
import com.util.Installation;
import com.util.TimeUtil;
import com.view.RemindTimePicker;
import com.view.togglebutton.zcw.togglebutton.ToggleButton;

import torvitra.model.TorviTraModel;

import db.manager.Notification;
import db.manager.NotificationHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
    /**
     * The default Realm opened in logIn. The read helpers and token() use it on the test thread,
     * so a record fetched through it reflects writes the screens have committed.
     */
    Realm realm;
    /**
     * The token the server issued at registration. token() puts it back after a test has swapped
     * in a stale one.
     */
    String myToken;

    /**
     * Resets the default time zone to App.ZONE after each test, so a zone changed during one test
     * does not carry into the next.
     */
    @After
    public void restoreClock() {
        TimeZone.setDefault(App.ZONE);
    }

    @Before
    public void logIn() throws Exception {
        // The argument is an hour of the day: 10 means 10:00, and timeRules later uses 23.5 for
        // 23:30. At 10:00 an 08:00 dose has already passed and 18:00 is still ahead, which the
        // alarm checks rely on.
        App.clock(10);
        App.server();
        // nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
        // the number always has 11 digits. A random number keeps each test on its own new account.
        String mobile = "137" + (10000000 + new Random().nextInt(89999999));
        App.post("/user/sendSmsCode", "mobile", mobile, "type", "1");
        // The code sent to sendSmsCode is read back from App.server and used to register. The
        // token from the reply is kept both in the local variable and in myToken.
        String token = myToken = App.post("/user/register", "mobile", mobile, "password", "x", "smsCode", App.server.smsCode(mobile))
                .getAsJsonObject("data").get("token").getAsString();
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // One transaction clears every model the screens read, so records, patients and medicines
        // from an earlier test never appear in lists or in only().
        for (Class c : new Class[]{MedicationRecord.class, MedicineItem.class, NotificationId.class, Patient.class,
                Medicine.class, PersonalInfo.class}) {
            realm.delete(c);
        }
        // The only PersonalInfo row, and it holds the fresh token, so the screens' requests go out
        // as this account.
        realm.createObject(PersonalInfo.class).setToken(token);
        // The only patient, so row 0 of any patient chooser is 张三 until
        // editingRebuildsTimesRowsAndAlarms adds 李四 as row 1.
        Patient patient = realm.createObject(Patient.class);
        patient.setName("张三");
        patient.setMobile("13900000000");
        // Seeds two medicines in order. The helpers pick index 0 for 阿司匹林 (unit 片) and index 1 for
        // 维C (unit 粒), which is why the row text reads 维C(2粒).
        for (String[] m : new String[][]{{"阿司匹林", "片"}, {"维C", "粒"}}) {
            Medicine medicine = realm.createObject(Medicine.class);
            medicine.setName(m[0]);
            medicine.setUnit(m[1]);
        }
        realm.commitTransaction();
        // Set back to null here and again in token(), each time the stored token changes.
        Installation.map = null;
    }

    // ---- driving the screens ----

    static void click(Activity a, int id) {
        // performClick only runs the listener. Idling the looper afterwards runs anything it
        // posted, such as a toast or an activity start, before the caller looks.
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps row i of a list, as a finger would. */
    static void row(Activity a, int listId, int i) {
        ListView list = a.findViewById(listId);
        ShadowLooper.idleMainLooper();
        // Looks up the row view already laid out for position i. For example, with i = 1 and the
        // first visible position 0, this is child 1.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        if (row == null) {
            // When position i has not been laid out, a row is built from the adapter instead, so
            // taps also work on lists that were never measured.
            row = list.getAdapter().getView(i, null, list);
        }
        // performClick returns true only when the row view has its own click listener. Otherwise
        // the tap goes to the list's item-click listener, with position i and id 0.
        if (!row.performClick()) {
            list.performItemClick(row, i, 0);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a finished child screen back to the screen that opened it. */
    static void back(Activity parent, Activity child) {
        // Handing back a result from a screen that has not finished would not match what happens
        // on a device, so the test fails early.
        assertTrue(child.isFinishing());
        // Passes the child's starting intent, result code and result data to the parent's
        // onActivityResult through its shadow. This is the only way results travel between screens
        // in these tests.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Callers treat the returned activity as the screen the click opened, and later pass it to
     * back() with the same parent.
     */
    static Activity open(Activity from, int id) throws Exception {
        click(from, id);
        return App.follow(from);
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the view's current text; the id must belong to a TextView or one of its subclasses.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sets the wheels of the shown picker (null keeps one) and confirms. */
    static void pick(Integer... values) {
        // The latest dialog must be an AlertDialog, or this cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Wheels are gathered depth-first, so the values follow the wheels' order in the view
        // tree; for a time picker that is hour, then minute.
        List<View> wheels = views(dialog.getWindow().getDecorView(), NumberPicker.class, null);
        for (int i = 0; i < values.length; i++) {
            // Values are wheel positions, not the labels shown. In the times-per-day picker,
            // position v selects TorviTraModel.TIME[v]. In the mode-3 interval picker, 2 shows
            // 90分钟 and 5 shows 180分钟. In the mode-4 delay picker, 0 gave 15 minutes, 3 one hour
            // and 5 two hours.
            if (values[i] != null) ((NumberPicker) wheels.get(i)).setValue(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button with this text in the dialog on top. */
    static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matches the whole text exactly, and takes the first match in depth-first order; get(0)
        // throws if no view shows this text.
        views(dialog.getWindow().getDecorView(), TextView.class, text).get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a dialog on top that shows this text. */
    static void awaitDialog(String text) throws Exception {
        // Polls until the newest dialog is showing and contains the text, because some dialogs
        // only open after a server reply.
        App.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text).size() > 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    static List<View> views(View v, Class<?> type, String text) {
        List<View> found = new ArrayList<>();
        // The cast to TextView runs only when text is not null, so asking for a text match with a
        // type that is not a TextView throws ClassCastException.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) found.add(v);
        if (v instanceof ViewGroup) {
            // Pre-order recursion: a parent comes before its children, and children in index
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type, text));
        }
        return found;
    }

    static void await(Activity a) throws Exception {
        // The edit and add screens finish only after a save or delete has gone through, so this is
        // how the tests wait for the server reply.
        App.await(a::isFinishing);
    }

    static void patient(Activity a, int id) throws Exception {
        Activity patients = open(a, id);
        // Row 0 is 张三, the only seeded patient.
        row(patients, R.id.remind_choose_patient_listView, 0);
        back(a, patients);
    }

    /** Adds medicine i of the box with a count through the dose screen (modes 1, 3, 4). */
    static void medicine(Activity a, int id, int i, String count) throws Exception {
        Activity dose = open(a, id);
        // Picks medicine i first, then types the count, then confirms; back() then hands the dose
        // screen's result to the reminder screen.
        choose(dose, R.id.remind_add_medicine_choose, i);
        type(dose, R.id.remind_add_medicine_count, count);
        click(dose, R.id.image_title_right);
        back(a, dose);
    }

    static void choose(Activity dose, int id, int i) throws Exception {
        Activity chooser = open(dose, id);
        row(chooser, R.id.remind_choose_medicine_listView, i);
        back(dose, chooser);
    }

    /** Reminders are told apart by their creation time to the second, as a person makes them. */
    static void newSecond() {
        String now = TimeUtil.getDate();
        while (now.equals(TimeUtil.getDate())) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A repeating mode-1 reminder for 张三: 维C 2 at 08:00. */
    static void addOne() throws Exception {
        newSecond();
        addOne(App.launch(OneChooseActivity.class));
    }

    /** Fills an open mode-1 screen with that reminder and saves it. */
    static void addOne(Activity one) throws Exception {
        patient(one, R.id.one_choose_patient);
        Activity times = open(one, R.id.one_choose_time);
        // Confirms the time screen without changing it, so its starting choice is kept; later
        // checks show this as a single 08:00 dose.
        click(times, R.id.image_title_right);
        back(one, times);
        medicine(one, R.id.one_choose_add_medicine, 1, "2");
        // Turns the repeat switch on. The first test reads it back as isRepeat() being true.
        click(one, R.id.one_choose_repeat);
        click(one, R.id.image_title_right);
        await(one);
    }

    /** A mode-3 reminder for 张三: 阿司匹林 1, from 11:00 twice more every 90 minutes. */
    static void addThree() throws Exception {
        newSecond();
        Activity three = App.launch(ThreeChooseActivity.class);
        patient(three, R.id.three_choose_patient);
        medicine(three, R.id.three_choose_addMedicine, 0, "1");
        click(three, R.id.three_choose_startTime);
        // Start time 11:00. Then times position 1 and interval position 2 (90 minutes) give 11:00,
        // 12:30 and 14:00.
        pick(11, 0);
        click(three, R.id.three_choose_times);
        pick(1);
        click(three, R.id.three_choose_space);
        pick(2);
        click(three, R.id.image_title_right);
        await(three);
    }

    /** A mode-4 reminder for 张三 (维C 2) after the picker's delay; no delay is refused. */
    static void addFour(int delay) throws Exception {
        newSecond();
        Activity four = App.launch(FourChooseActivity.class);
        // Saving before a delay is set must be refused, and this is checked before any patient or
        // medicine is chosen.
        click(four, R.id.image_title_right);
        assertEquals("请设置提醒时间", App.toast());
        patient(four, R.id.four_choose_patient);
        medicine(four, R.id.four_choose_addMedicine, 1, "2");
        // The dose row shows the name, (无禁忌), and the count followed by the unit.
        assertTrue(App.texts(four.getWindow().getDecorView()).contains("维C\n(无禁忌)\n2粒"));
        click(four, R.id.four_choose_when);
        pick(delay);
        click(four, R.id.image_title_right);
        await(four);
        assertEquals("添加提醒成功", App.toast());
    }

    // ---- reading the store and the alarms ----

    MedicationRecord only() {
        // Fails unless exactly one reminder is stored, so later asserts read the right one.
        assertEquals(1, realm.where(MedicationRecord.class).findAll().size());
        return realm.where(MedicationRecord.class).findAll().get(0);
    }

    MedicationRecord record(int type) {
        // Returns the first record of that mode, or null; the tests keep at most one per mode, and
        // delete checks rely on the null.
        for (MedicationRecord r : realm.where(MedicationRecord.class).findAll()) if (r.getRecordType() == type) return r;
        return null;
    }

    static String times(MedicationRecord r) {
        List<String> out = new ArrayList<>();
        // Each item's times are one comma-joined string, and List.toString joins items with ", ".
        // For example, "[d 08:00:00,d 18:00:00, d 08:00:00]" is two items, the first with two
        // times.
        for (MedicineItem item : r.getMedicineItemRealmList()) out.add(item.getTimes());
        return out.toString();
    }

    /** The alarms armed, as local "yyyy-MM-dd HH:mm" times in order. */
    static List<String> armed() {
        List<String> out = new ArrayList<>();
        // Trigger times are formatted to the minute and sorted as text. That sort is chronological
        // because "yyyy-MM-dd HH:mm" has fixed width with the largest unit first. Duplicates are
        // kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) out.add(TimeUtil.getDateYearToM(a.triggerAtTime));
        java.util.Collections.sort(out);
        return out;
    }

    /** The notification rows of a reminder: "date content", in id order. */
    static List<String> rows(MedicationRecord r) {
        List<String> out = new ArrayList<>();
        // Rows are looked up by the record's creation time, the same key detail() passes on, so
        // rows of different reminders never mix.
        for (Notification n : new NotificationHelper(RuntimeEnvironment.getApplication()).getNotification(r.getCreatedAt())) out.add(n.getDate() + " " + n.getContent());
        return out;
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Counts every alarm still scheduled; repeating alarms also carry their interval, which
        // the first test checks.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static NetworkInfo net;

    static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network first, so networkOn can restore exactly that one. networkOn
        // must therefore follow a networkOff in the same test.
        net = cm.getActiveNetworkInfo();
        // With no active network, the screens' connectivity check fails and they show 请检查网络
        // without saving.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void networkOn() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
    }

    void token(String token) {
        realm.beginTransaction();
        // Rewrites the one PersonalInfo row in place. With a value the server does not know, the
        // app shows the 登录已失效 dialog and keeps nothing.
        realm.where(PersonalInfo.class).findFirst().setToken(token);
        realm.commitTransaction();
        Installation.map = null;
    }

    static <T extends Activity> T detail(Class<T> type, MedicationRecord r) {
        // Opens an edit screen by the record's creation time, the same extra the all-reminders
        // list sends when a row is tapped.
        return App.launch(type, new Intent().putExtra("createdAt", r.getCreatedAt()));
    }

    static String today() {
        // The date part "yyyy-MM-dd" that starts each stored dose time.
        return TimeUtil.getYearMonDay();
    }

    // ---- jobs ----

    @Test
    public void modeOneFromHomeWithANewMedicineKeepsTheReminderWithRowsAndAlarms() throws Exception {
        HomeActivity home = App.launch(HomeActivity.class);
        Activity add = open(home, R.id.image_title_right);
        OneChooseActivity one = (OneChooseActivity) open(add, R.id.add_remind_add_one);
        click(one, R.id.image_title_right);
        // The checks run in order (patient, then times, then medicine), so each missing field is
        // reported one at a time.
        assertEquals("请选择用药人", App.toast());

        Activity patients = open(one, R.id.one_choose_patient);
        row(patients, R.id.remind_choose_patient_listView, 0);
        back(one, patients);
        assertEquals("张三", text(one, R.id.one_choose_patient));
        click(one, R.id.image_title_right);
        assertEquals("请选择服药次数", App.toast());

        Activity times = open(one, R.id.one_choose_time);
        click(times, R.id.one_choose_time_choose);
        // Position 2 gives the three presets 08:00, 12:00 and 18:00. Tapping row 2 and picking
        // 21:05 changes only the last one.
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
        // Resumes the chooser by hand, as coming back to it would, so its list is reloaded before
        // row 1 is tapped.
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
        // The remarks text ends up after 医嘱： in every notification row.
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
        assertEquals(3, rows(r).size());
        // Medicines appear in the order they were added (维C, then 阿司匹林), each as name(count unit).
        assertEquals(today() + " 21:05:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：饭后", rows(r).get(2));
        assertEquals(3, alarms().size());
        // Each dose time gets its own alarm, repeating once a day because repeat was switched on.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
    }

    @Test
    public void modesTwoThreeAndFourKeepEachTheirOwnTimes() throws Exception {
        Activity add = App.launch(AddRemindActivity.class);
        Activity two = open(add, R.id.add_remind_add_two);
        patient(two, R.id.two_choose_addPatient);
        Activity dose = open(two, R.id.two_choose_addMedicine);
        choose(dose, R.id.two_add_medicine_choose, 0);
        type(dose, R.id.two_add_medicine_count, "1");
        // Mode 2 sets times per medicine: position 1 gives this medicine 08:00 and 18:00, while
        // the second medicine keeps the single 08:00 default.
        click(dose, R.id.two_add_medicine_time);
        pick(1);
        click(dose, R.id.image_title_right);
        back(two, dose);
        dose = open(two, R.id.two_choose_addMedicine);
        choose(dose, R.id.two_add_medicine_choose, 0);
        type(dose, R.id.two_add_medicine_count, "2");
        click(dose, R.id.image_title_right);
        // Choosing a medicine that is already in the reminder is refused, and the dose screen
        // stays open for another choice.
        assertEquals("请不要选择已经添加的药品", App.toast());
        choose(dose, R.id.two_add_medicine_choose, 1);
        click(dose, R.id.image_title_right);
        back(two, dose);
        type(two, R.id.two_choose_remarks, "饭后。多喝水");
        click(two, R.id.image_title_right);
        await(two);
        assertEquals("添加提醒成功", App.toast());
        String d = today();
        MedicationRecord r = record(2);
        assertEquals("[" + d + " 08:00:00," + d + " 18:00:00, " + d + " 08:00:00]", times(r));
        // Rows are per time, not per medicine: 08:00 lists both medicines, and 18:00 only 阿司匹林.
        assertEquals("[" + d + " 08:00:00 张三该吃药啦~！阿司匹林(1片)、维C(2粒)。医嘱：饭后。多喝水, " + d + " 18:00:00 张三该吃药啦~！阿司匹林(1片)。医嘱：饭后。多喝水]",
                rows(r).toString());
        assertEquals("[" + d + " 18:00]", armed().toString()); // one-shot: 08:00 has passed at 10:00
        Activity edit = detail(TwoDetailActivity.class, r);
        // Row 1 is 维C; its count becomes 3 and its times become 08:00 and 18:00, so both rows now
        // list it.
        row(edit, R.id.two_detail_listView, 1);
        dose = App.follow(edit);
        type(dose, R.id.two_add_medicine_count, "3");
        click(dose, R.id.two_add_medicine_time);
        pick(1);
        click(dose, R.id.image_title_right);
        back(edit, dose);
        click(edit, R.id.image_title_right);
        await(edit);
        assertEquals("修改提醒成功", App.toast());
        assertEquals("[" + d + " 08:00:00 张三该吃药啦~！阿司匹林(1片)、维C(3粒)。医嘱：饭后。多喝水, " + d + " 18:00:00 张三该吃药啦~！阿司匹林(1片)、维C(3粒)。医嘱：饭后。多喝水]",
                rows(r).toString());
        // Rebuilding the rows and alarms leaves the single future alarm at 18:00.
        assertEquals("[" + d + " 18:00]", armed().toString());

        addThree();
        r = record(3);
        assertEquals("[" + d + " 11:00:00," + d + " 12:30:00," + d + " 14:00:00]", times(r));
        assertEquals(3, rows(r).size());
        // Mode 3's three alarms join the mode-2 alarm at 18:00, and the list stays sorted by time.
        assertEquals("[" + d + " 11:00, " + d + " 12:30, " + d + " 14:00, " + d + " 18:00]", armed().toString());

        addFour(3);
        r = record(4);
        // Delay position 3 is one hour, so at 10:00 the dose is due at 11:00 on the same day,
        // stored with seconds set to :00.
        String at = TimeUtil.getDateYearToM(System.currentTimeMillis() + 3600000);
        assertEquals("[" + at + ":00]", times(r));
        assertEquals("[" + at + ":00 张三该吃药啦~！维C(2粒)。医嘱：]", rows(r).toString());
        assertTrue(armed().contains(at));
        // 1 mode-2 alarm plus 3 mode-3 alarms plus 1 mode-4 alarm.
        assertEquals(5, alarms().size());
    }

    @Test
    public void aRefusedOrOfflineSaveKeepsNothing() throws Exception {
        Activity one = App.launch(OneChooseActivity.class);
        patient(one, R.id.one_choose_patient);
        Activity times = open(one, R.id.one_choose_time);
        click(times, R.id.image_title_right);
        back(one, times);
        medicine(one, R.id.one_choose_add_medicine, 1, "2");
        networkOff();
        click(one, R.id.image_title_right);
        assertEquals("请检查网络", App.toast());
        // An offline save leaves the screen open and writes nothing.
        assertFalse(one.isFinishing());
        assertEquals(0, realm.where(MedicationRecord.class).findAll().size());

        networkOn();
        token("stale");
        Activity three = App.launch(ThreeChooseActivity.class);
        // With the stale token, the mode-3 screen shows the expired-login dialog as soon as it
        // opens; 取消 closes it and the screen can still be filled in.
        awaitDialog("登录已失效，请重新登录");
        press("取消");
        patient(three, R.id.three_choose_patient);
        medicine(three, R.id.three_choose_addMedicine, 0, "1");
        click(three, R.id.three_choose_startTime);
        pick(11, 0);
        click(three, R.id.three_choose_times);
        pick(0);
        click(three, R.id.three_choose_space);
        pick(0);
        click(three, R.id.image_title_right);
        awaitDialog("登录已失效，请重新登录");
        assertEquals(0, realm.where(MedicationRecord.class).findAll().size());
        // A refused save adds no record, nothing to the patient's list and no alarms.
        assertEquals(0, realm.where(Patient.class).findFirst().getMedicationRecordRealmList().size());
        assertEquals(0, alarms().size());
    }

    @Test
    public void theSmsSwitchIsThePersonsChoiceAndTheReminderSavesWithIt() throws Exception {
        Activity one = App.launch(OneChooseActivity.class);
        // The balance text arrives after a request, so the test waits for it. A new account shows
        // a balance of 0.
        App.await(() -> text(one, R.id.one_choose_balance).length() > 0);
        assertEquals("自动短信提醒(余额0)", text(one, R.id.one_choose_balance));
        ToggleButton sms = one.findViewById(R.id.one_choose_auto);
        sms.performClick();
        // Switching it on asks first: 不要 leaves it off, and 确定 turns it on.
        press("不要");
        assertFalse(sms.isToggleOn());
        sms.performClick();
        press("确定");
        assertTrue(sms.isToggleOn());
        addOne(one);
        assertTrue(only().isAutoSMS());
        // The server's copy of the record has sms set to 1, so the choice reached the server as
        // well as Realm.
        assertEquals(1, App.post("/user/download", "token", myToken).getAsJsonObject("data").getAsJsonArray("medicineRecord")
                .get(0).getAsJsonObject().get("sms").getAsInt());
    }

    @Test
    public void timeRules() throws Exception {
        // edited times leave the presets as they were
        Activity times = App.launch(OneChooseTimeActivity.class);
        click(times, R.id.one_choose_time_choose);
        pick(1);
        row(times, R.id.one_choose_time_listView, 0);
        pick(7, 30);
        // Editing a row changes only what is shown; the shared static preset array still holds
        // 08:00.
        assertEquals("07:30", ((TextView) ((ListView) times.findViewById(R.id.one_choose_time_listView)).getChildAt(0)
                .findViewById(R.id.choose_time_time)).getText().toString());
        assertEquals("08:00", TorviTraModel.TIME[1][0]);

        // a one-digit minute is padded
        RemindTimePicker picker = new RemindTimePicker(times);
        List<String> got = new ArrayList<>();
        picker.setOnComplete(got::add);
        // Reaches the wrapped picker and its listener through private fields, so the minute string
        // "5" can be passed in directly; the result is "09:05".
        TimePicker wheels = ReflectionHelpers.getField(picker, "picker");
        ((TimePicker.OnTimePickListener) ReflectionHelpers.getField(wheels, "listener")).onTimePicked("09", "5");
        assertEquals("[09:05]", got.toString());

        // mode 4: a delay past midnight lands tomorrow
        App.clock(23.5);
        addFour(5);
        // At 23:30, three hours later is 02:30 the next day, so this gives tomorrow's date; the
        // two-hour delay lands at 01:30.
        String tomorrow = TimeUtil.getYearMonDay(System.currentTimeMillis() + 3 * 3600000);
        assertEquals("[" + tomorrow + " 01:30:00]", times(only()));
        assertEquals("[" + tomorrow + " 01:30]", armed().toString());
    }

    @Test
    public void allRemindersListsEachWithItsSwitchAndOpensItsDetail() throws Exception {
        addOne();
        addFour(3);
        // the screen is turned once: the two tabs are not stacked twice, and the list tab shows alone
        AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class).setup().recreate().get();
        ((RadioButton) add.findViewById(R.id.fragment_add_remind_all)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, add.getSupportFragmentManager().getFragments().size());
        assertFalse(add.findViewById(R.id.add_remind_add_one).isShown());
        ListView list = add.findViewById(R.id.add_remind_all_listView);
        String at = TimeUtil.getDateYearToM(System.currentTimeMillis() + 3600000);
        assertEquals("张三\n维C\n类别：一日三次\n张三\n" + at + "\n类别：饭前饭后30分钟服药\n", App.texts(list));
        // One alarm for the mode-1 08:00 dose and one for the mode-4 dose.
        assertEquals(2, alarms().size());

        ToggleButton on = list.getChildAt(0).findViewById(R.id.all_remind_toggleButton);
        on.performClick();
        // Switching off sets status 0 once the server replies, deletes the row and cancels the
        // alarm, leaving only mode 4's alarm.
        App.await(() -> record(1).getStatus() == 0);
        assertEquals(0, rows(record(1)).size());
        assertEquals("[" + at + "]", armed().toString());
        on.performClick();
        // Switching back on rebuilds the one row and its alarm.
        App.await(() -> record(1).getStatus() == 1);
        assertEquals(1, rows(record(1)).size());
        assertEquals(2, alarms().size());

        networkOff();
        on.performClick();
        assertEquals("请检查网络", App.toast());
        ShadowLooper.idleMainLooper();
        // An offline tap is refused: after idling, the switch shows on again and the stored status
        // is still 1.
        assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.all_remind_toggleButton)).isToggleOn());
        assertEquals(1, record(1).getStatus());

        row(add, R.id.add_remind_all_listView, 1);
        // Tapping a row starts the detail screen for that record's mode, keyed by its creation
        // time.
        Intent opened = shadowOf(add).getNextStartedActivity();
        assertEquals(FourDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(record(4).getCreatedAt(), opened.getStringExtra("createdAt"));
    }

    @Test
    public void editingRebuildsTimesRowsAndAlarms() throws Exception {
        addOne();
        Activity one = detail(OneDetailActivity.class, record(1));
        Activity times = open(one, R.id.one_detail_time);
        click(times, R.id.one_choose_time_choose);
        pick(1);
        click(times, R.id.image_title_right);
        back(one, times);
        medicine(one, R.id.one_detail_addMedicine, 0, "1");
        click(one, R.id.image_title_right);
        await(one);
        assertEquals("修改提醒成功", App.toast());
        String d = today(), next = TimeUtil.getYearMonDay(System.currentTimeMillis() + 86400000);
        assertEquals("[" + d + " 08:00:00," + d + " 18:00:00, " + d + " 08:00:00," + d + " 18:00:00]", times(record(1)));
        assertEquals("[" + d + " 08:00:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：, " + d + " 18:00:00 张三该吃药啦~！维C(2粒)、阿司匹林(1片)。医嘱：]",
                rows(record(1)).toString());
        // The two times repeat daily. 08:00 has passed at 10:00, so its alarm is set for 08:00
        // tomorrow, while 18:00 stays today.
        assertEquals("[" + d + " 18:00, " + next + " 08:00]", armed().toString());

        // mode 3 made yesterday: every dose moves to today, the interval as picked, under a new patient only
        addThree();
        String y = TimeUtil.getYearMonDay(System.currentTimeMillis() - 86400000);
        realm.beginTransaction();
        // Moves the stored doses to yesterday and adds 李四 as patient row 1, so the edit has to
        // re-date the doses and move the reminder to another patient.
        record(3).getMedicineItemRealmList().get(0).setTimes(y + " 11:00:00," + y + " 12:30:00," + y + " 14:00:00");
        realm.createObject(Patient.class).setName("李四");
        realm.commitTransaction();
        Activity three = detail(ThreeDetailActivity.class, record(3));
        // The interval shown is worked out from the stored times: 11:00 to 12:30 is 90 minutes.
        assertEquals("90分钟", text(three, R.id.three_detail_space_text));
        click(three, R.id.three_detail_space);
        pick(5);
        assertEquals("180分钟", text(three, R.id.three_detail_space_text));
        Activity patients = open(three, R.id.three_detail_patient);
        row(patients, R.id.remind_choose_patient_listView, 1);
        back(three, patients);
        click(three, R.id.image_title_right);
        await(three);
        assertEquals("修改提醒成功", App.toast());
        // The start time of day is kept and the date becomes today; with 180 minutes the doses are
        // 11:00, 14:00 and 17:00.
        assertEquals("[" + d + " 11:00:00," + d + " 14:00:00," + d + " 17:00:00]", times(record(3)));
        assertEquals(3, rows(record(3)).size());
        // After the move, the record is no longer in 张三's list.
        assertFalse(realm.where(Patient.class).equalTo("name", "张三").findFirst().getMedicationRecordRealmList().contains(record(3)));
        assertEquals("[" + d + " 11:00, " + d + " 14:00, " + d + " 17:00, " + d + " 18:00, " + next + " 08:00]", armed().toString());

        // mode 4: the countdown runs and the medicines show; a new delay, medicine and patient are kept
        addFour(3);
        Activity four = detail(FourDetailActivity.class, record(4));
        ShadowLooper.idleMainLooper();
        // The countdown may show 00:59 or 00:60 depending on rounding of the remaining hour, and
        // both are accepted.
        assertTrue(text(four, R.id.four_detail_whenText), text(four, R.id.four_detail_whenText).matches("00:(59|60)后提醒"));
        assertTrue(App.texts(four.getWindow().getDecorView()).contains("维C\n(无禁忌)\n2粒"));
        click(four, R.id.four_detail_when);
        // Position 0 is a 15-minute delay, counted from the save.
        pick(0);
        medicine(four, R.id.four_detail_addMedicine, 0, "1");
        patients = open(four, R.id.four_detail_patient);
        row(patients, R.id.remind_choose_patient_listView, 1);
        back(four, patients);
        click(four, R.id.image_title_right);
        await(four);
        String at = TimeUtil.getDateYearToM(System.currentTimeMillis() + 15 * 60000);
        // The seconds here are not :00, so they are stripped before a closing "," or "]". Two
        // items are expected because a second medicine was added.
        assertEquals("[" + at + ", " + at + "]", times(record(4)).replaceAll(":\\d\\d([,\\]])", "$1"));
        assertTrue(rows(record(4)).get(0), rows(record(4)).get(0).matches(at + ":\\d\\d 李四该吃药啦~！维C\\(2粒\\)、阿司匹林\\(1片\\)。医嘱："));
        assertFalse(realm.where(Patient.class).equalTo("name", "张三").findFirst().getMedicationRecordRealmList().contains(record(4)));
        assertTrue(armed().contains(at));
        // 2 mode-1 alarms, 3 mode-3 alarms and 1 mode-4 alarm.
        assertEquals(6, alarms().size());
    }

    @Test
    public void deletingRemovesTheReminderRowsAndAlarmsOnlyWhenTheServerAgrees() throws Exception {
        addThree();
        addFour(3);
        Activity three = detail(ThreeDetailActivity.class, record(3));
        networkOff();
        click(three, R.id.three_detail_delete);
        press("确定");
        // Deleting offline is refused after the confirm dialog, and the screen stays open.
        assertEquals("请检查网络", App.toast());
        token("stale");
        networkOn();
        click(three, R.id.three_detail_delete);
        press("确定");
        awaitDialog("登录已失效，请重新登录");
        MedicationRecord r = record(3);
        String createdAt = r.getCreatedAt();
        assertEquals(3, rows(r).size());
        assertEquals(3, r.getNotificationIdRealmResults().size());
        // The refused delete keeps the record, its 3 rows, its 3 notification ids and all 4 alarms
        // (3 for mode 3, 1 for mode 4).
        assertEquals(4, alarms().size());

        token(myToken);
        click(three, R.id.three_detail_delete);
        press("确定");
        await(three);
        assertEquals("删除提醒成功", App.toast());
        assertNull(record(3));
        assertEquals(0, new NotificationHelper(RuntimeEnvironment.getApplication()).getNotification(createdAt).size());
        // Only mode 3's rows and alarms went; mode 4's one alarm is still set.
        assertEquals(1, alarms().size());

        Activity four = detail(FourDetailActivity.class, record(4));
        createdAt = record(4).getCreatedAt();
        click(four, R.id.four_detail_delete);
        press("确定");
        // Checked straight after the confirm press, without await(four): the delete has already
        // finished once press idles the looper.
        assertNull(record(4));
        assertEquals(0, new NotificationHelper(RuntimeEnvironment.getApplication()).getNotification(createdAt).size());
        assertEquals(0, alarms().size());
    }
}
