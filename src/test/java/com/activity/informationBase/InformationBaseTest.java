package com.activity.informationBase;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.MyApplication;
import com.activity.HomeActivity;
import com.activity.start.LoginActivity;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.JsonObject;
import com.host.App;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.util.Installation;
import com.util.RealmUtil;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import realm.manager.Medicine;
import realm.manager.Patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InformationBaseTest {
    String token;
    HomeActivity home;

    /** The account holds three medicines, three patients and a daily reminder of 张三's aspirin. */
    @Before
    public void setUp() throws Exception {
        App.server();
        Installation.map = null;
        String mobile = "138" + String.valueOf(System.nanoTime()).substring(5, 13);
        token = App.register(mobile);
        String[] medicines = {"阿司匹林肠溶片", "片", "活动性溃疡病患者禁用", "板蓝根颗粒", "袋", "", "布洛芬缓释胶囊", "粒", ""};
        for (int i = 0; i < medicines.length; i += 3) {
            App.post("/medicine/addMedicine", "token", token, "name", medicines[i], "unit", medicines[i + 1], "remarks", medicines[i + 2]);
        }
        String[] patients = {"张三", "李四", "王五"};
        for (int i = 0; i < patients.length; i++) {
            App.post("/patient/addPatient", "token", token, "name", patients[i], "mobile", "1380000000" + i, "remarks", "");
        }
        App.post("/record/addRecord", "token", token, "createdAt", "2017-03-05 08:00:00", "patientName", "张三",
                "recordType", "1", "isRepeat", "1", "advice", "",
                "medicineItem", "[{medicineName:'阿司匹林肠溶片',count:1,takingTime:'2017-03-05 08:00:00'}]");
        Activity login = App.launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_login_phone_number)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.text_login).performClick();
        App.await(login::isFinishing);
        token = MyApplication.getToken();
        home = App.launch(HomeActivity.class);
    }

    private String server(String list) throws Exception {
        StringBuilder names = new StringBuilder();
        for (com.google.gson.JsonElement e : App.post("/user/download", "token", token).getAsJsonObject("data").getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            names.append(o.get("name").getAsString()).append(' ');
        }
        return names.toString();
    }

    private static String texts(View view) {
        return App.texts(view).replace('\n', ' ');
    }

    /** Clicks the shown view of the latest dialog that has this text. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private ListView tab(int tab, Class<?> fragment) {
        ((RadioButton) home.findViewById(R.id.home_today)).performClick();
        ((RadioButton) home.findViewById(tab)).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == fragment) return f.getView().findViewById(R.id.info_base_listView);
        }
        return null;
    }

    private Activity open(ListView list, int row) throws Exception {
        list.performItemClick(list.getChildAt(row), row, row);
        return App.follow(home);
    }

    @Test
    public void addMedicineOffersTheServersDrugsTakesAUnitAndSavesOrRefuses() throws Exception {
        tab(R.id.home_medicine, MedicineSortFragment.class);
        home.findViewById(R.id.image_title_right).performClick();
        Activity add = App.follow(home);
        View save = add.findViewById(R.id.image_title_right);
        save.performClick();
        assertEquals("请输入药品名称", App.toast());
        AutoCompleteTextView name = add.findViewById(R.id.edit_add_medicine_name);
        name.requestFocus();
        name.setText("阿");
        App.await(() -> name.getAdapter().getCount() == 2);
        name.showDropDown();
        ShadowLooper.idleMainLooper();
        ListView drugs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("阿司匹林肠溶片 阿莫西林胶囊 ", texts(drugs));
        drugs.performItemClick(drugs.getChildAt(1), 1, 1);
        TextView remarks = add.findViewById(R.id.edit_add_medicine_attention);
        assertEquals("阿莫西林胶囊 青霉素过敏者禁用 false", name.getText() + " " + remarks.getText() + " " + remarks.isEnabled());
        save.performClick();
        assertEquals("请选择计量单位", App.toast());
        add.findViewById(R.id.rl_add_medicine_chose_units).performClick();
        App.pick(1);
        save.performClick();
        App.await(add::isFinishing);
        assertEquals("添加成功！", App.toast());
        Medicine stored = Realm.getDefaultInstance().where(Medicine.class).equalTo("name", "阿莫西林胶囊").findFirst();
        assertEquals("粒 青霉素过敏者禁用", stored.getUnit() + " " + stored.getRemarks());
        assertEquals("阿司匹林肠溶片 板蓝根颗粒 布洛芬缓释胶囊 阿莫西林胶囊 ", server("medicine"));
        assertTrue(texts(tab(R.id.home_medicine, MedicineSortFragment.class)).endsWith("阿莫西林胶囊 青霉素过敏者禁用 "));

        home.findViewById(R.id.image_title_right).performClick();
        add = App.follow(home);
        ((TextView) add.findViewById(R.id.edit_add_medicine_name)).setText(" 板蓝根颗粒 ");
        add.findViewById(R.id.rl_add_medicine_chose_units).performClick();
        App.pick(2);
        add.findViewById(R.id.image_title_right).performClick();
        assertEquals("药品名已存在，请重新输入！", App.toast());
        ((TextView) add.findViewById(R.id.edit_add_medicine_name)).setText("维生素C");
        shadowOf(add.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        add.findViewById(R.id.image_title_right).performClick();
        assertEquals("请检查网络", App.toast());
        assertFalse(add.isFinishing());
        assertEquals(4, Realm.getDefaultInstance().where(Medicine.class).findAll().size());
    }

    @Test
    public void smoke() throws Exception {
        System.out.println(texts(tab(R.id.home_medicine, MedicineSortFragment.class)));
        System.out.println(texts(tab(R.id.home_person, PatientSortFragment.class)));
        System.out.println(server("medicine") + " / " + server("patient"));
    }
}
