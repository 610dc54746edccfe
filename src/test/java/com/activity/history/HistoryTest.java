/*
 * These tests drive the history tab of HomeActivity under Robolectric. storeDays parses the DAYS
 * JSON with Gson, turns its history through DownloadListUtil and writes it to Realm. openTab then
 * builds HomeActivity and clicks the history radio button, and list flattens every text in the
 * expandable list into one line that is compared with an expected string. The tests cover grouping
 * by day, name search, pull to refresh, opening a dose detail, the date filter screen, the pinned
 * day header, and history coming back after logging out and in again. openTab sets controller and
 * home, so it must run before ptr or list are used.
 */
package com.activity.history;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.start.LoginActivity;
import com.activity.start.SplashActivity;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.Gson;
import com.host.App;
import com.library.PullToRefreshExpandableListView;
import com.model.DownloadModel;
import com.util.AlarmSetting;
import com.util.DownloadListUtil;
import com.util.Installation;
import com.util.RealmUtil;

import db.manager.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import realm.manager.PersonalInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1200dp height qualifier gives a tall screen, so many rows are laid out as children at once;
 * list and getChildAt can only read laid-out rows. The pinned-header test overrides it with 400dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HistoryTest {
    /** Four days of doses of three patients, as a login download brings them. */
    static final String DAYS = "{history:["
            + "{patientName:'张三',takingTime:'2017-03-04',medicineHistory:[{takingRecord:'阿莫西林胶囊(2粒)',dateTime:'2017-03-04 08:00:00'}]},"
            + "{patientName:'李四',takingTime:'2017-03-05',medicineHistory:[{takingRecord:'阿司匹林肠溶片(1片),板蓝根颗粒(1袋)',dateTime:'2017-03-05 12:30:00'}]},"
            + "{patientName:'张三',takingTime:'2017-03-05',medicineHistory:[{takingRecord:'阿莫西林胶囊(2粒)',dateTime:'2017-03-05 08:00:00'}]},"
            + "{patientName:'王五',takingTime:'2017-03-07',medicineHistory:[{takingRecord:'氯雷他定片(1片)',dateTime:'2017-03-07 09:05:00'}]}]}";
    /**
     * Days come newest first (03-07, 03-05, 03-04), and 03-06 has no group because no dose falls
     * on it. Within 03-05, 李四 at 12:30 comes before 张三 at 08:00, which is the order in DAYS and
     * not clock order. Each row is the patient name followed by 时间 and HH:mm.
     */
    static final String ALL = "2017-03-07 王五 时间09:05 2017-03-05 李四 时间12:30 张三 时间08:00 2017-03-04 张三 时间08:00 ";

    /**
     * Kept as a field so the log-in test can pause and resume the same activity before it checks
     * the list again.
     */
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        App.server();
        // Installation.map is static, so clearing it before each test keeps a value set in an
        // earlier test out of this one.
        Installation.map = null;
    }

    private RealmUtil realmUtil() {
        return new RealmUtil(RuntimeEnvironment.getApplication());
    }

    private void storeDays() {
        // Gson parses DAYS into a DownloadModel, setHistoryValues converts its history list, and
        // historyWriteToRealm stores the result. This must run before openTab so the tab finds the
        // doses on its first display.
        realmUtil().historyWriteToRealm(DownloadListUtil.setHistoryValues(new Gson().fromJson(DAYS, DownloadModel.class).getHistory()));
    }

    private void openTab() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ((RadioButton) home.findViewById(R.id.home_history)).performClick();
        // Runs work posted to the main looper over 3 simulated seconds, so the tab has loaded its
        // rows before any assertion reads them.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private PullToRefreshExpandableListView ptr() {
        return home.findViewById(R.id.history_listView);
    }

    private String list() {
        // Newlines become spaces so that multi-line row texts compare as one flat string.
        return App.texts(ptr().getRefreshableView()).replace('\n', ' ');
    }

    private void touch(View view, int action, float y) {
        // Down time and event time are both the current uptime. x stays at 100 and only y varies
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void historyTabGroupsByDayNewestFirstSearchesRefreshesAndOpensADetail() throws Exception {
        storeDays();
        openTab();
        assertEquals(ALL, list());
        // No PersonalInfo is written in this test, and the hint asking the user to log in is
        // expected to be visible.
        assertTrue(home.findViewById(R.id.history_hint_login).isShown());

        EditText search = home.findViewById(R.id.history_search);
        // Searching with an empty box gives a toast asking for a patient name.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入用药人姓名", App.toast());
        search.setText("张");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // Only 张三's two rows are left. They are listed oldest day first (03-04 before 03-05),
        // unlike the full list, and the leading 张 is the search text itself, which sits inside the
        // refreshable view.
        assertEquals("张 2017-03-04 张三 时间08:00 2017-03-05 张三 时间08:00 ", list());

        // Dragging from y 300 to 700 pulls the list 400 pixels down, which is enough to start a
        // refresh.
        touch(ptr(), MotionEvent.ACTION_DOWN, 300);
        touch(ptr(), MotionEvent.ACTION_MOVE, 700);
        touch(ptr(), MotionEvent.ACTION_UP, 700);
        assertTrue(ptr().isRefreshing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(ptr().isRefreshing());
        // After the refresh the full ALL list is back, and it no longer begins with 张, so a
        // refresh also drops the search term and its filter.
        assertEquals(ALL, list());

        ExpandableListView lv = ptr().getRefreshableView();
        // Packed position (group 1, child 0) is the first dose of the 03-05 group, 李四 at 12:30.
        // The flat position minus the first visible position gives its index among the laid-out
        // children.
        int at = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        lv.performItemClick(lv.getChildAt(at - lv.getFirstVisiblePosition()), at, 0);
        Activity detail = App.follow(home);
        // The detail splits the stored record "阿司匹林肠溶片(1片),板蓝根颗粒(1袋)" at the comma and at the
        // parentheses, so each medicine appears with its amount shown separately.
        assertEquals("返回 李四的提醒 李四 2017-03-05 12:30 阿司匹林肠溶片 1片 板蓝根颗粒 1袋 ",
                App.texts(detail.getWindow().getDecorView()).replace('\n', ' '));
    }

    @Test
    public void dateFilterShowsTheDaysBetweenBothEndsPickedFrom2016To2018() throws Exception {
        storeDays();
        openTab();
        home.findViewById(R.id.image_title_right).performClick();
        // The filter screen is started for a result. The captured intent launches it here, and its
        // result is handed back to home at the end of the test.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Activity screen = App.launch(HistoryScreenActivity.class, request.intent);
        View sure = screen.findViewById(R.id.image_title_right);
        sure.performClick();
        assertEquals("请选择起始时间", App.toast());
        screen.findViewById(R.id.history_screen_start).performClick();
        // The year wheel offers only 2016 to 2018.
        assertEquals("[2016, 2017, 2018]", Arrays.toString(App.wheels().get(0).getDisplayedValues()));
        // As the expected text below shows, pick(1, 2, 3) lands on 2017-03-04 and pick(1, 2, 4)
        // lands on 2017-03-05. So this start is 03-05, and the end picked next (03-04) lies before
        // it, which gives the time error toast.
        App.pick(1, 2, 4);
        sure.performClick();
        assertEquals("请选择结束时间", App.toast());
        screen.findViewById(R.id.history_screen_end).performClick();
        App.pick(1, 2, 3);
        sure.performClick();
        assertEquals("时间选择错误", App.toast());
        screen.findViewById(R.id.history_screen_start).performClick();
        App.pick(1, 2, 3);
        screen.findViewById(R.id.history_screen_end).performClick();
        App.pick(1, 2, 4);
        assertEquals("返回 历史筛选 确认 开始日期 2017年03月04日 结束日期 2017年03月05日 用药人 ",
                App.texts(screen.getWindow().getDecorView()).replace('\n', ' '));
        sure.performClick();
        assertTrue(screen.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Both ends of 03-04 to 03-05 are kept and 03-07 is dropped, so the range includes both
        // picked days.
        assertEquals("2017-03-05 李四 时间12:30 张三 时间08:00 2017-03-04 张三 时间08:00 ", list());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void pinnedDayHeaderShowsTheTopDayAndCollapsesIt() throws Exception {
        storeDays();
        openTab();
        ExpandableListView lv = ptr().getRefreshableView();
        View pinned = home.findViewById(R.id.indicatorGroup);
        // At the top of the list the first group header is itself on screen, and the pinned copy
        // stays hidden.
        assertFalse(pinned.isShown());
        // Flat positions are 0 for day 03-07, 1 for 王五, 2 for day 03-05, 3 for 李四 and 4 for 张三.
        // Selecting 4 puts a child of group 1 at the top, so the pinned header shows 2017-03-05,
        // and clicking it collapses group 1.
        lv.setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals("2017-03-05\n", App.texts(pinned));
        pinned.performClick();
        assertFalse(lv.isGroupExpanded(1));
    }

    @Test
    public void historyUploadedAtStartComesBackWithTheLoginAfterLoggingOut() throws Exception {
        String mobile = App.mobile();
        String token = App.register(mobile);
        RealmUtil realmUtil = realmUtil();
        // Storing PersonalInfo with the registered token makes the app start as this account.
        realmUtil.writeToRealm(new PersonalInfo(mobile, "", "", 1, token));
        storeDays();
        App.launch(SplashActivity.class);
        // Waits until the server's download for the token holds all four days uploaded after the
        // splash screen launched.
        App.await(() -> App.post("/user/download", "token", token).getAsJsonObject("data").getAsJsonArray("history").size() == 4);
        assertEquals(4, App.post("/user/download", "token", token).getAsJsonObject("data").getAsJsonArray("history").size());

        // Wipes the local Realm, passing the alarm and notification helpers, so the tab opens
        // empty with the log-in hint shown.
        realmUtil.deleteAll(new AlarmSetting(RuntimeEnvironment.getApplication()), new NotificationHelper(RuntimeEnvironment.getApplication()));
        openTab();
        assertEquals("", list());
        assertTrue(home.findViewById(R.id.history_empty_linearLayout).isShown());
        assertTrue(home.findViewById(R.id.history_hint_login).isShown());
        home.findViewById(R.id.image_title_left).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The log-in screen is started for a result with request code 1.
        assertEquals(1, request.requestCode);
        Activity login = App.launch(LoginActivity.class, request.intent);
        ((TextView) login.findViewById(R.id.et_login_phone_number)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.text_login).performClick();
        App.await(login::isFinishing);
        assertTrue(login.isFinishing());
        // Hands the log-in result back to home. The pause and resume cycle that follows must
        // happen before the list is expected to show ALL again, this time from the log-in
        // download.
        shadowOf(home).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(ALL, list());
        assertFalse(home.findViewById(R.id.history_hint_login).isShown());
    }
}
