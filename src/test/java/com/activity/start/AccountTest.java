package com.activity.start;

import android.app.Activity;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.host.App;
import com.util.Installation;

import io.realm.Realm;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import realm.manager.History;
import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.Patient;
import realm.manager.PersonalInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through their screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static int next;
    private String mobile;

    @Before
    public void setUp() throws Exception {
        App.server();
        Installation.map = null;
        mobile = "139" + String.format("%08d", ++next + (System.nanoTime() / 1000 % 1000) * 1000);
    }

    /** A form post straight to the server stand-in (the account's other phone). */
    private static JsonObject post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(App.server.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** An account made on another phone; gives its token. */
    private String account(String password) throws Exception {
        post("/user/sendSmsCode", "mobile", mobile, "type", "1");
        return post("/user/register", "mobile", mobile, "password", password, "encode", "2", "smsCode",
                App.server.smsCode(mobile), "nickName", "老王", "age", "31-40岁", "gender", "1")
                .getAsJsonObject("data").get("token").getAsString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Types into the login screen and presses 登录; gives the login screen. */
    private LoginActivity login(LoginActivity login, String password) throws Exception {
        type(login, R.id.et_login_phone_number, mobile);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.text_login).performClick();
        App.await(() -> login.isFinishing() || App.toast() != null);
        return login;
    }

    private static int leftIcon(Activity home) {
        return shadowOf(home.findViewById(R.id.image_title_left).getBackground()).getCreatedFromResId();
    }

    @Test
    public void loginBringsTheAccountsDataDownArmsItsAlarmsAndHomeShowsLoggedIn() throws Exception {
        String token = account("secret1");
        post("/patient/addPatient", "token", token, "name", "张三", "mobile", "13800000000", "remarks", "");
        post("/medicine/addMedicine", "token", token, "name", "阿司匹林", "unit", "片", "remarks", "");
        post("/record/addRecord", "token", token, "createdAt", "2030-01-01 07:00:00", "patientName", "张三",
                "mobile", "13800000000", "advice", "", "recordType", "2", "medicineItem",
                "[{medicineName:'阿司匹林',count:2,takingTime:'2030-01-01 08:00:00,2030-01-01 20:00:00'}]");
        post("/History/addHistory", "token", token, "history", "[{patientName:'张三',takingTime:'2017-03-01',"
                + "medicineHistory:[{dateTime:'2017-03-01 08:00:00',takingRecord:'阿司匹林(2片)'}]}]");
        HomeActivity home = App.launch(HomeActivity.class);
        assertEquals(R.drawable.home_login, leftIcon(home));
        home.findViewById(R.id.image_title_left).performClick();
        LoginActivity login = login((LoginActivity) App.follow(home), "secret1");
        assertTrue(login.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("老王", realm.where(PersonalInfo.class).findFirst().getNickName());
        assertEquals("13800000000", realm.where(Patient.class).findFirst().getMobile());
        assertEquals("片", realm.where(Medicine.class).findFirst().getUnit());
        assertEquals("阿司匹林(2片)", realm.where(History.class).findFirst().getMedicineItemRealmList().get(0).getTakingRecord());
        assertEquals(2, realm.where(MedicationRecord.class).findFirst().getNotificationIdRealmResults().size());
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(R.drawable.home_logined, leftIcon(App.follow(login)));
    }
}
