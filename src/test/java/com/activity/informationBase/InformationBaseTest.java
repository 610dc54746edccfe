/*
 * These tests cover the medicine box and patient tabs of HomeActivity and their add, edit and
 * delete screens. They run against the server started by App.server. setUp posts three medicines,
 * three patients and one reminder for an account, then logs in through LoginActivity so that the
 * app holds that account's data. Each step is checked through its toast, a Realm query, or the
 * names server() reads back from /user/download. tab switches to a tab and returns the list inside
 * its fragment, and open clicks a row and gives the screen that click starts.
 */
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

/**
 * The tall screen keeps every row laid out, because open and the text checks only see children
 * that exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class InformationBaseTest {
    /**
     * Set first by register. After log-in it is replaced by MyApplication.getToken, so server()
     * queries with the token the app itself holds.
     */
    String token;
    HomeActivity home;

    /** The account holds three medicines, three patients and a daily reminder of 张三's aspirin. */
    @Before
    public void setUp() throws Exception {
        App.server();
        Installation.map = null;
        String mobile = App.mobile();
        token = App.register(mobile);
        // The array holds triples of name, unit and remarks, which is why the loop steps by 3. For
        // example, i = 3 posts 板蓝根颗粒 with unit 袋 and empty remarks.
        String[] medicines = {"阿司匹林肠溶片", "片", "活动性溃疡病患者禁用", "板蓝根颗粒", "袋", "", "布洛芬缓释胶囊", "粒", ""};
        for (int i = 0; i < medicines.length; i += 3) {
            App.post("/medicine/addMedicine", "token", token, "name", medicines[i], "unit", medicines[i + 1], "remarks", medicines[i + 2]);
        }
        String[] patients = {"张三", "李四", "王五"};
        for (int i = 0; i < patients.length; i++) {
            // The mobile numbers come out as 13800000000, 13800000001 and 13800000002 for 张三, 李四
            // and 王五, as the patient tab later shows.
            App.post("/patient/addPatient", "token", token, "name", patients[i], "mobile", "1380000000" + i, "remarks", "");
        }
        // This repeating reminder links 张三 to 阿司匹林肠溶片. That is why the delete test finds exactly
        // these two in use.
        App.post("/record/addRecord", "token", token, "createdAt", "2017-03-05 08:00:00", "patientName", "张三",
                "recordType", "1", "isRepeat", "1", "advice", "",
                "medicineItem", "[{medicineName:'阿司匹林肠溶片',count:1,takingTime:'2017-03-05 08:00:00'}]");
        Activity login = App.launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_login_phone_number)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
        login.findViewById(R.id.text_login).performClick();
        // Log-in finishes asynchronously, so the test waits for it before reading the app's token.
        App.await(login::isFinishing);
        token = MyApplication.getToken();
        home = App.launch(HomeActivity.class);
    }

    /**
     * Gives the name of each object in data.<list> of the download, each followed by a space and
     * in the server's order, for example "张三 李四 王五 ".
     */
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
        // Depth-first search: a view's own text is checked before its children. The first TextView
        // whose whole text equals the given text is clicked and the result of performClick is
        // returned; if nothing matches, the result is false.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so leaves end the
        // search here.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Clicking the today tab first means the click on the wanted tab is a real change of selection
     * even when that tab was already current.
     */
    private ListView tab(int tab, Class<?> fragment) {
        ((RadioButton) home.findViewById(R.id.home_today)).performClick();
        ((RadioButton) home.findViewById(tab)).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment is matched by its exact class, and its info_base_listView is returned. If
        // no attached fragment has that class, the result is null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == fragment) return f.getView().findViewById(R.id.info_base_listView);
        }
        return null;
    }

    private Activity open(ListView list, int row) throws Exception {
        // row is used as the child index, the position and the id, so it only works for rows that
        // are laid out on screen.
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
        // Typing 阿 is expected to offer two drugs. 阿莫西林胶囊 is not among the account's medicines, so
        // the suggestions are not limited to them.
        App.await(() -> name.getAdapter().getCount() == 2);
        name.showDropDown();
        ShadowLooper.idleMainLooper();
        ListView drugs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("阿司匹林肠溶片 阿莫西林胶囊 ", texts(drugs));
        drugs.performItemClick(drugs.getChildAt(1), 1, 1);
        TextView remarks = add.findViewById(R.id.edit_add_medicine_attention);
        // Choosing a suggestion fills in the name and its remarks and makes the remarks field
        // uneditable.
        assertEquals("阿莫西林胶囊 青霉素过敏者禁用 false", name.getText() + " " + remarks.getText() + " " + remarks.isEnabled());
        save.performClick();
        assertEquals("请选择计量单位", App.toast());
        add.findViewById(R.id.rl_add_medicine_chose_units).performClick();
        // The second unit, 粒, as the Realm check below shows.
        App.pick(1);
        save.performClick();
        App.await(add::isFinishing);
        assertEquals("添加成功！", App.toast());
        Medicine stored = Realm.getDefaultInstance().where(Medicine.class).equalTo("name", "阿莫西林胶囊").findFirst();
        assertEquals("粒 青霉素过敏者禁用", stored.getUnit() + " " + stored.getRemarks());
        // The server appends the new medicine after the three posted in setUp.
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
        // Without an active network the save is refused before anything is stored, which leaves
        // Realm at four medicines.
        shadowOf(add.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        add.findViewById(R.id.image_title_right).performClick();
        assertEquals("请检查网络", App.toast());
        assertEquals(4, Realm.getDefaultInstance().where(Medicine.class).findAll().size());
    }

    /** The phone's contacts, as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            String[] people = {"赵六", "13900000006", "Amy", "13900000001", "李雷", "13900000002", "张三", "13800000000", "王小明", "13900000003"};
            for (int i = 0; i < people.length; i += 2) {
                cursor.addRow(new Object[]{people[i], people[i + 1]});
            }
            return cursor;
        }

        /**
         * The remaining provider methods are stubs; only query is used by the add-patient screen.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void addPatientFromContactsByLetterOrTypedIn() throws Exception {
        // The permission is granted and the provider registered under the contacts authority
        // before the add screen opens and reads contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        tab(R.id.home_person, PatientSortFragment.class);
        home.findViewById(R.id.image_title_right).performClick();
        Activity add = App.follow(home);
        RecyclerView contacts = add.findViewById(R.id.recyclerView);
        // Each row's header id is cast to a char and printed as its letter. Amy gives A, 李雷 gives
        // L, 王小明 gives W, and both 张三 and 赵六 give Z, with 张三 first. Because the letter is printed
        // for every row, Z appears twice.
        StickyRecyclerHeadersAdapter<?> headers = (StickyRecyclerHeadersAdapter<?>) contacts.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < contacts.getChildCount(); i++) {
            rows.append((char) headers.getHeaderId(i)).append(": ").append(texts(contacts.getChildAt(i)));
        }
        assertEquals("A: Amy 13900000001 L: 李雷 13900000002 W: 王小明 13900000003 Z: 张三 13800000000 Z: 赵六 13900000006 ", rows.toString());
        View side = add.findViewById(R.id.quickSideBarView), tips = add.findViewById(R.id.quickSideBarTipsView);
        long t = SystemClock.uptimeMillis();
        // Touching the bottom pixel row of the side bar shows the letter tip, and lifting hides it
        // again.
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, side.getHeight() - 1, 0));
        assertTrue(tips.isShown());
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, side.getHeight() - 1, 0));
        assertFalse(tips.isShown());

        View save = add.findViewById(R.id.image_title_right);
        save.performClick();
        assertEquals("请选择联系人", App.toast());
        // Child 3 is 张三, who is already a patient, so saving is refused. The next click selects
        // 赵六, and only 赵六 is saved, as the server list shows.
        contacts.getChildAt(3).performClick();
        save.performClick();
        assertEquals("所选用药人已存在", App.toast());
        contacts.getChildAt(4).performClick();
        save.performClick();
        App.await(add::isFinishing);
        assertEquals("添加成功！", App.toast());

        home.findViewById(R.id.image_title_right).performClick();
        add = App.follow(home);
        add.findViewById(R.id.view_add_patient_input).performClick();
        Activity input = App.follow(add);
        input.findViewById(R.id.image_title_right).performClick();
        assertEquals("请输入用药人姓名", App.toast());
        ((TextView) input.findViewById(R.id.edit_input_patient_name)).setText("李四");
        input.findViewById(R.id.image_title_right).performClick();
        assertEquals("输入的用药人已存在，请重新输入！", App.toast());
        ((TextView) input.findViewById(R.id.edit_input_patient_name)).setText(" 孙七 ");
        ((TextView) input.findViewById(R.id.edit_input_patient_phone)).setText("13900000007");
        ((TextView) input.findViewById(R.id.edit_input_patient_remark)).setText("女儿");
        input.findViewById(R.id.image_title_right).performClick();
        App.await(input::isFinishing);
        assertEquals("添加成功！", App.toast());
        Patient typed = Realm.getDefaultInstance().where(Patient.class).equalTo("name", "孙七").findFirst();
        Patient picked = Realm.getDefaultInstance().where(Patient.class).equalTo("name", "赵六").findFirst();
        // A contact picked from the list is stored with its number and empty remarks.
        assertEquals("13900000007 女儿 13900000006 ", typed.getMobile() + " " + typed.getRemarks() + " " + picked.getMobile() + " " + picked.getRemarks());
        assertEquals("张三 李四 王五 赵六 孙七 ", server("patient"));
        // The tab orders patients by the same letters the contact list uses, L, S, W, Z, Z, and
        // not by when they were added.
        assertEquals("李四 13800000001 孙七 13900000007 王五 13800000002 张三 13800000000 赵六 13900000006 ",
                texts(tab(R.id.home_person, PatientSortFragment.class)));
    }

    @Test
    public void medicineBoxAndPatientTabsListEveryRowAndARowOpensToEditIt() throws Exception {
        ListView medicines = tab(R.id.home_medicine, MedicineSortFragment.class);
        // Remarks are shown only for the medicine that has them.
        assertEquals("阿司匹林肠溶片 活动性溃疡病患者禁用 板蓝根颗粒 布洛芬缓释胶囊 ", texts(medicines));
        Activity edit = open(medicines, 1);
        assertEquals("返回 药品详情 保存 药品名称 板蓝根颗粒 计量单位 袋 禁忌 删除药品 ", texts(edit.getWindow().getDecorView()));
        ((TextView) edit.findViewById(R.id.edit_delete_information_name)).setText("板蓝根冲剂");
        edit.findViewById(R.id.rl_delete_information).performClick();
        // The fifth unit, 瓶, as the Realm check shows.
        App.pick(4);
        edit.findViewById(R.id.image_title_right).performClick();
        App.await(edit::isFinishing);
        assertEquals("更新药品成功", App.toast());
        assertEquals("瓶", Realm.getDefaultInstance().where(Medicine.class).equalTo("name", "板蓝根冲剂").findFirst().getUnit());
        // After the rename the server lists the medicine last, while the tab keeps it in its
        // former second row.
        assertEquals("阿司匹林肠溶片 布洛芬缓释胶囊 板蓝根冲剂 ", server("medicine"));
        assertEquals("阿司匹林肠溶片 活动性溃疡病患者禁用 板蓝根冲剂 布洛芬缓释胶囊 ", texts(tab(R.id.home_medicine, MedicineSortFragment.class)));

        ListView patients = tab(R.id.home_person, PatientSortFragment.class);
        // Ordered by letter, so row 1 is 王五.
        assertEquals("李四 13800000001 王五 13800000002 张三 13800000000 ", texts(patients));
        edit = open(patients, 1);
        // The remarks box shows 0/140 characters used.
        assertEquals("返回 用药人详情 保存 姓名 王五 电话 13800000002 备注 0/140 删除用药人 ", texts(edit.getWindow().getDecorView()));
        ((TextView) edit.findViewById(R.id.edit_delete_information_name)).setText("王老五");
        ((TextView) edit.findViewById(R.id.edit_delete_information_info)).setText("13900000005");
        ((TextView) edit.findViewById(R.id.edit_delete_information_remark)).setText("邻居");
        edit.findViewById(R.id.image_title_right).performClick();
        App.await(edit::isFinishing);
        assertEquals("更新用药人成功", App.toast());
        assertEquals("张三 李四 王老五 ", server("patient"));
        assertEquals("李四 13800000001 王老五 13900000005 张三 13800000000 ", texts(tab(R.id.home_person, PatientSortFragment.class)));
    }

    @Test
    public void aMedicineOrPatientThatAReminderUsesIsNotDeletedAnUnusedOneIs() throws Exception {
        ListView medicines = tab(R.id.home_medicine, MedicineSortFragment.class);
        Activity edit = open(medicines, 0);
        // Row 0 is 阿司匹林肠溶片, which the setUp reminder uses, so deleting it is refused with a toast.
        // Row 2, 布洛芬缓释胶囊, is deleted after the confirm dialog.
        edit.findViewById(R.id.btn_delete_information_delete).performClick();
        assertEquals("该药品已经被设置过用药提醒了，请先删除与该用药人的用药提醒。", App.toast());
        edit = open(medicines, 2);
        edit.findViewById(R.id.btn_delete_information_delete).performClick();
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        App.await(edit::isFinishing);
        assertEquals("删除药品成功", App.toast());
        assertEquals("阿司匹林肠溶片 板蓝根颗粒 ", server("medicine"));

        ListView patients = tab(R.id.home_person, PatientSortFragment.class);
        // In the tab's order row 2 is 张三, who is in use, and row 0 is 李四, who is deleted.
        edit = open(patients, 2);
        edit.findViewById(R.id.btn_delete_information_delete).performClick();
        assertEquals("该用药人已经被设置过用药提醒了，请先删除与该用药人的用药提醒。", App.toast());
        edit = open(patients, 0);
        edit.findViewById(R.id.btn_delete_information_delete).performClick();
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        App.await(edit::isFinishing);
        assertEquals("删除用药人成功", App.toast());
        assertEquals("张三 王五 ", server("patient"));
        assertEquals("阿司匹林肠溶片 活动性溃疡病患者禁用 板蓝根颗粒 王五 13800000002 张三 13800000000 ",
                texts(tab(R.id.home_medicine, MedicineSortFragment.class)) + texts(tab(R.id.home_person, PatientSortFragment.class)));
    }

    @Test
    public void aMedicineIsNotRenamedToAnotherStoredOnesNameAndAPatientWithoutRemarksOpens() throws Exception {
        Activity edit = open(tab(R.id.home_medicine, MedicineSortFragment.class), 1);
        ((TextView) edit.findViewById(R.id.edit_delete_information_name)).setText("布洛芬缓释胶囊");
        edit.findViewById(R.id.image_title_right).performClick();
        assertEquals("输入的药品名已存在", App.toast());

        // This patient is written straight to Realm with null remarks, and it sorts into row 3,
        // after 张三. The detail still opens and shows 0/140.
        new RealmUtil(home).writeToRealm(new Patient("赵六", "13900000006", null));
        edit = open(tab(R.id.home_person, PatientSortFragment.class), 3);
        assertEquals("返回 用药人详情 保存 姓名 赵六 电话 13900000006 备注 0/140 删除用药人 ", texts(edit.getWindow().getDecorView()));
    }
}
