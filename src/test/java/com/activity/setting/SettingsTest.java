/*
 * Robolectric tests drive HomeActivity's settings tab and the screens it opens. They cover the
 * bell and switch choices kept in the "settings" preferences and the reminder notification that
 * uses them, the web, guide and about pages, sharing, the update dialog with its download and
 * install through DownloadService, and a pushed broadcast that posts a low-balance notice. Before
 * each test, setUp calls App.server() and resets Installation.map. Every homeOnSettings call
 * builds a new HomeActivity, so homeCtl and home always hold the latest one. Error paths aim
 * NetworkUtil.BASE_URL or a download URL at a local HttpServer that answers with an error status.
 */
package com.activity.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.user.UserInfoActivity;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.host.App;
import com.model.DownloadModel;
import com.server.AppServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torvitra.DownloadService;
import com.torvitra.Settings;
import com.util.CreateNotification;
import com.util.Installation;
import com.util.NetworkUtil;
import com.util.RealmUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import realm.manager.MedicationRecord;
import realm.manager.PersonalInfo;

/** The settings tab and what it opens, the update check and the push message, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, used for system services, shared preferences and broadcasts.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by homeOnSettings and replaced on each call; null in a test that never calls it.
     */
    ActivityController<HomeActivity> homeCtl;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and Installation.map is reset to null so each test begins with
        // it unset.
        App.server();
        Installation.map = null;
    }

    /** Home on its "更多" tab. */
    void homeOnSettings() {
        // setup() takes the activity through create, start and resume, so its views and tab
        // buttons exist before the click.
        homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeCtl.get();
        home.findViewById(R.id.home_more).performClick();
        // Runs the work the tab click posted, so the settings views are filled before a caller
        // reads them.
        ShadowLooper.idleMainLooper();
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog shownDialog() {
        // getLatestDialog keeps returning the last dialog created even after it is dismissed,
        // hence the isShowing check: callers use null to mean no dialog is visible.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Depth-first search for the first TextView, Buttons included since they extend TextView,
     * whose text equals the given one exactly. Gives null when nothing matches; tests use it to
     * press dialog buttons by their label.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Registers an account on the server stand-in and keeps it as LoginActivity does; gives its mobile. */
    public static String login() throws Exception {
        // "139" plus a number from 10000000 to 99999998, since (int)(r * 89999999) is at most
        // 89999998 for r below 1. That makes an 11-digit mobile, random so repeated runs seldom
        // register one twice.
        String mobile = "139" + (10000000 + (int) (Math.random() * 89999999));
        // The code must be requested before register, so smsCode(mobile) can read the code issued
        // for this number.
        App.post("/user/sendSmsCode", "type", "1", "mobile", mobile);
        String token = App.post("/user/register", "encode", "2", "password", "abc123", "mobile", mobile,
                "smsCode", App.server.smsCode(mobile)).getAsJsonObject("data").get("token").getAsString();
        // The token goes into the PersonalInfo row, which is how the app sees a logged-in user.
        new RealmUtil(RuntimeEnvironment.getApplication()).writeToRealm(new PersonalInfo(mobile, "", "", 1, token));
        Installation.map = null;
        return mobile;
    }

    @Test
    public void switchesAndBellAreKeptAndTheNextReminderRingsWithThem() throws Exception {
        for (String bell : Settings.BELLS) {
            // Robolectric's media player needs media info registered for a data source before it
            // can prepare and play it; 1000 ms duration, no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(bell)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // with no bell kept yet, the list checks the one the tab names and the alarm plays by default
        ListView list = App.launch(BellChooseActivity.class).findViewById(R.id.bell_choose_listView);
        // With nothing stored, exactly one of the first five rows, index 2, is checked.
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2, ((CheckBox) list.getChildAt(i).findViewById(R.id.choose_bell_checkBox)).isChecked());
        }
        homeOnSettings();
        assertEquals("默认铃声", text(home, R.id.setting_ring));
        // Privacy and forget are clicked once each; the preference check below expects both true
        // afterwards.
        home.findViewById(R.id.setting_privacy).performClick();
        home.findViewById(R.id.setting_forget).performClick();
        home.findViewById(R.id.setting_bell).performClick();
        // Pausing home here makes the later resume re-read the chosen bell into setting_ring.
        homeCtl.pause();
        BellChooseActivity bells = (BellChooseActivity) App.follow(home);
        list = bells.findViewById(R.id.bell_choose_listView);
        // Choosing a row plays its bell at once as a preview.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals(DataSource.toDataSource(app, Uri.parse(Settings.BELLS[4])), shadowOf(bells.mediaPlayer).getDataSource());
        assertTrue(bells.mediaPlayer.isPlaying());
        // A second click on the same row unchecks it, so confirming with nothing chosen only shows
        // a toast and the screen stays open.
        list.performItemClick(list.getChildAt(4), 4, 4);
        bells.findViewById(R.id.image_title_right).performClick();
        assertEquals("请选择提醒铃声", App.toast());
        assertFalse(bells.isFinishing());
        // A third click checks row 4 again, and confirming now finishes the screen.
        list.performItemClick(list.getChildAt(4), 4, 4);
        bells.findViewById(R.id.image_title_right).performClick();
        assertTrue(bells.isFinishing());

        homeCtl.resume();
        assertEquals("铃声1", text(home, R.id.setting_ring));
        homeCtl.pause();
        // Mode 0 is MODE_PRIVATE. The defaults -1 and false make a missing key show up in the
        // joined string instead of passing.
        SharedPreferences prefs = app.getSharedPreferences("settings", 0);
        assertEquals("[4, true, true]", "[" + prefs.getInt("bell", -1) + ", " + prefs.getBoolean("privacy", false)
                + ", " + prefs.getBoolean("forget", false) + "]");

        // a reminder fires: it hides its medicines and rings with the chosen bell
        RealmUtil realmUtil = new RealmUtil(app);
        // Gson's fromJson on a string reads leniently, which accepts the single-quoted JSON: one
        // repeating record with one medicine.
        realmUtil.medRecordWriteToRealm(new Gson().fromJson("{'medicineRecord':[{'recordType':2,'createdAt':'2017-03-01 10:00:00',"
                + "'patientName':'张三','isRepeat':1,'status':1,'medicineList':[{'name':'阿司匹林','count':'2',"
                + "'takingTime':'2017-03-01 08:00:00'}]}]}", DownloadModel.class).getMedicineRecord());
        // Schedules alarms for every stored record.
        new CreateNotification(app).createNotification(realmUtil.getRealm(), realmUtil.getRealm().where(MedicationRecord.class).findAll());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the first scheduled alarm straight away whatever its time; idling then lets the
        // resulting notification be posted.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("您有一条新的提醒", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification sound is the bell kept above, index 4.
        assertEquals(Uri.parse(Settings.BELLS[4]), n.sound);
    }

    @Test
    public void pagesShareAndShopOpenFromTheTab() throws Exception {
        homeOnSettings();
        home.findViewById(R.id.setting_scientific).performClick();
        Activity page = App.follow(home);
        // The science page loads its address into the web_science view.
        assertEquals("http://www.medguide.example/index/science", shadowOf((WebView) page.findViewById(R.id.web_science)).getLastLoadedUrl());

        home.findViewById(R.id.setting_newbie).performClick();
        Activity guide = App.follow(home);
        assertTrue(guide instanceof NewbieActivity);
        ((android.support.v4.view.ViewPager) guide.findViewById(R.id.pager_new_bie)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.btn_guide_four_next).performClick();
        assertTrue(guide.isFinishing());
        // Finishing the guide from the tab starts no other screen.
        assertNull(shadowOf(guide).getNextStartedActivity());

        home.findViewById(R.id.setting_aboutUs).performClick();
        assertEquals("Version 1.0.0", text(App.follow(home), R.id.text_about_us_version));

        home.findViewById(R.id.setting_wechat).performClick();
        // The share request is read from WXAPIFactory.lastRequest, and no dialog is left showing
        // after it.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
        assertTrue(((WXTextObject) req.message.mediaObject).text.contains("Z提醒"));
        assertNull(shownDialog());

        home.findViewById(R.id.setting_mall).performClick();
        // The mall address arrives asynchronously, so the test waits until the started intent
        // carries a "url" extra.
        App.await(() -> shadowOf(home).peekNextStartedActivity() != null
                && shadowOf(home).peekNextStartedActivity().hasExtra("url"));
        Activity mall = App.follow(home);
        // The mall page reuses the same web_science view.
        assertEquals("http://www.vendor.example/index/shop", shadowOf((WebView) mall.findViewById(R.id.web_science)).getLastLoadedUrl());

        // an address that answers with a server error: the loading dialog closes
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> { ex.sendResponseHeaders(502, -1); ex.close(); });
        broken.start();
        NetworkUtil.BASE_URL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/api200";
        try {
            home.findViewById(R.id.setting_mall).performClick();
            // The loading dialog shows while the request is pending and must close once the error
            // comes back.
            assertNotNull(shownDialog());
            App.await(() -> shownDialog() == null);
            assertNull(shownDialog());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            broken.stop(0);
        }
    }

    @Test
    public void updateIsOfferedToAnOlderClientOnlyAndAcceptingDownloadsAndInstalls() throws Exception {
        homeOnSettings();
        // the same version as the server's: the reply comes and no dialog shows
        App.await(() -> ShadowLog.getLogsForTag("zhang").stream().anyMatch(l -> l.msg.contains("updateInfo")));
        assertTrue(ShadowLog.getLogsForTag("zhang").stream().anyMatch(l -> l.msg.contains("\"forceUpdate\":0")));
        assertNull(shownDialog());

        // Version "0.9" makes this client older than the version the server reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // Reflection reaches AppServer's private static DATA, so the server's update reply can be
        // changed for this run.
        Field f = AppServer.class.getDeclaredField("DATA");
        f.setAccessible(true);
        JsonObject data = (JsonObject) f.get(null);
        // With forceUpdate 2, cancelling the offer closes home itself.
        data.addProperty("forceUpdate", 2);
        try {
            Installation.map = null;
            homeOnSettings();
            App.await(() -> shownDialog() != null);
            find(shownDialog().getWindow().getDecorView(), "取消").performClick();
            assertTrue(home.isFinishing());
        } finally {
            // Set to 1 in finally. The steps below rely on it: the offer can be declined and home
            // stays open.
            data.addProperty("forceUpdate", 1);
        }

        homeOnSettings();
        App.await(() -> shownDialog() != null);
        Dialog offer = shownDialog();
        assertNotNull(find(offer.getWindow().getDecorView(), "检测到App版本低于线上版本，是否立即升级？"));
        find(offer.getWindow().getDecorView(), "取消").performClick();
        assertFalse(home.isFinishing());

        homeOnSettings();
        App.await(() -> shownDialog() != null);
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Routes home's bindService for DownloadService to this service's binder, so the download
        // runs in the test process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(home, DownloadService.class),
                new ComponentName(home, DownloadService.class), service.onBind(null));
        // Pressing the upgrade button downloads the package and then starts an ACTION_VIEW intent
        // with the package-archive MIME type.
        find(shownDialog().getWindow().getDecorView(), "升级").performClick();
        App.await(() -> shadowOf(home).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(home).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Opening the file as a zip and finding version.txt shows a complete archive was written.
        try (ZipFile apk = new ZipFile(new File(install.getData().getPath()))) {
            assertNotNull(apk.getEntry("version.txt"));
        }

        // a download answered with a server error saves and installs nothing, and its notice goes
        new File(install.getData().getPath()).delete();
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 404 with a small HTML body; length 0 makes the body chunked.
        broken.createContext("/", ex -> { ex.sendResponseHeaders(404, 0); ex.getResponseBody().write("<html/>".getBytes()); ex.close(); });
        broken.start();
        try {
            service.startDownload("http://127.0.0.1:" + broken.getAddress().getPort() + "/download/app.apk");
            // Notification id -1 is the download notice; the test waits until it has been removed.
            App.await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1) == null);
            assertFalse(new File(install.getData().getPath()).exists());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void pushMessageShowsTheLowBalanceNoticeWhichOpensTheUsersInfo() throws Exception {
        // Logs in first, so the user info screen opened later has a token to fetch the balance
        // with.
        login();
        homeOnSettings();
        // The broadcast carries message "余额" and empty extras "{}".
        app.sendBroadcast(new Intent(HomeActivity.MESSAGE_RECEIVED_ACTION).putExtra("message", "余额").putExtra("extras", "{}"));
        ShadowLooper.idleMainLooper();
        // The low-balance notice is posted under id -100.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-100);
        assertEquals("余额不足，请充值", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notice's content intent targets UserInfoActivity, and the screen is launched with
        // that same intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
        Activity info = App.launch(UserInfoActivity.class, open);
        // The balance text starts with "￥" only once the server reply has been shown; a new
        // account has 0.
        App.await(() -> text(info, R.id.user_last_money).startsWith("￥"));
        assertEquals("￥0 充值", text(info, R.id.user_last_money));
    }
}
