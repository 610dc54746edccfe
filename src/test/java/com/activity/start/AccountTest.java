/*
 * Robolectric tests drive the account flows through their screens: login, register, password
 * reset, profile edits, password change, logout and an expired token. Accounts are usually made
 * straight on the server with App.post, as if on another phone, and then logged in through the UI.
 * Results are checked in the default Realm, in the AlarmManager shadow and on the server via
 * /user/download. Helpers chain together: smsCode walks from home through login to the register or
 * reset screen and fills it; login, ensure and save press a button and wait with App.await for a
 * toast or a new dialog; press taps a dialog button by its label. setUp gives each test a fresh
 * mobile from App.mobile().
 */
package com.activity.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.MyApplication;
import com.activity.HomeActivity;
import com.activity.user.ChangePasswordActivity;
import com.activity.user.UserInfoActivity;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.google.gson.JsonObject;
import com.host.App;
import com.util.Installation;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * The number every helper registers and types; set in setUp and replaced mid-test when a
     * second account is needed.
     */
    private String mobile;

    @Before
    public void setUp() throws Exception {
        App.server();
        Installation.map = null;
        mobile = App.mobile();
    }

    /** An account made on another phone; gives its token. */
    private String account(String password) throws Exception {
        // The SMS code must be requested before register so App.server.smsCode can hand it back.
        App.post("/user/sendSmsCode", "mobile", mobile, "type", "1");
        // Registers nickname 老王, age "31-40岁" and gender 1, which the profile shows as 男. Returns
        // the token from data.token for direct server calls.
        return App.post("/user/register", "mobile", mobile, "password", password, "encode", "2", "smsCode",
                App.server.smsCode(mobile), "nickName", "老王", "age", "31-40岁", "gender", "1")
                .getAsJsonObject("data").get("token").getAsString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Types into the login screen and presses 登录; gives the login screen. */
    private LoginActivity login(LoginActivity login, String password) throws Exception {
        // Reset so the wait below needs a new toast rather than one left from an earlier step.
        ShadowToast.reset();
        type(login, R.id.et_login_phone_number, mobile);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.text_login).performClick();
        // Success finishes the screen; a refusal leaves a toast. Callers read isFinishing to tell
        // which happened.
        App.await(() -> login.isFinishing() || App.toast() != null);
        return login;
    }

    private static int leftIcon(Activity home) {
        // The resource the title-left background was made from: home_login when logged out,
        // home_logined when logged in.
        return shadowOf(home.findViewById(R.id.image_title_left).getBackground()).getCreatedFromResId();
    }

    /** An account made on another phone with a patient, a medicine, a reminder (two doses) and a day's history. */
    private void accountWithData(String password) throws Exception {
        String token = account(password);
        App.post("/patient/addPatient", "token", token, "name", "张三", "mobile", "13800000000", "remarks", "");
        App.post("/medicine/addMedicine", "token", token, "name", "阿司匹林", "unit", "片", "remarks", "");
        // One takingTime string holds two times separated by a comma: two doses, which the login
        // test counts as two notification ids and two alarms.
        App.post("/record/addRecord", "token", token, "createdAt", "2030-01-01 07:00:00", "patientName", "张三",
                "mobile", "13800000000", "advice", "", "recordType", "2", "medicineItem",
                "[{medicineName:'阿司匹林',count:2,takingTime:'2030-01-01 08:00:00,2030-01-01 20:00:00'}]");
        App.post("/History/addHistory", "token", token, "history", "[{patientName:'张三',takingTime:'2017-03-01',"
                + "medicineHistory:[{dateTime:'2017-03-01 08:00:00',takingRecord:'阿司匹林(2片)'}]}]");
    }

    private static int alarms() {
        // How many alarms are scheduled with the application's AlarmManager right now.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void loginBringsTheAccountsDataDownArmsItsAlarmsAndHomeShowsLoggedIn() throws Exception {
        accountWithData("secret1");
        HomeActivity home = App.launch(HomeActivity.class);
        assertEquals(R.drawable.home_login, leftIcon(home));
        home.findViewById(R.id.image_title_left).performClick();
        // Login is reached from home's left button, as a logged-out user would reach it.
        LoginActivity login = login((LoginActivity) App.follow(home), "secret1");
        assertTrue(login.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("老王", realm.where(PersonalInfo.class).findFirst().getNickName());
        assertEquals("13800000000", realm.where(Patient.class).findFirst().getMobile());
        assertEquals("片", realm.where(Medicine.class).findFirst().getUnit());
        assertEquals("阿司匹林(2片)", realm.where(History.class).findFirst().getMedicineItemRealmList().get(0).getTakingRecord());
        // Two doses give two notification ids and two scheduled alarms.
        assertEquals(2, realm.where(MedicationRecord.class).findFirst().getNotificationIdRealmResults().size());
        assertEquals(2, alarms());
        // The screen login starts on success is home, now showing the logged-in icon.
        assertEquals(R.drawable.home_logined, leftIcon(App.follow(login)));
    }

    @Test
    public void loginRefusesAnEmptyFieldBeforeAnyRequestAndShowsTheServersWordOnAWrongPassword() throws Exception {
        account("secret1");
        LoginActivity login = App.launch(LoginActivity.class);
        // The phone is checked first, then the password; each refusal is only a toast.
        login.findViewById(R.id.text_login).performClick();
        assertEquals("请输入手机号码", App.toast());
        type(login, R.id.et_login_phone_number, mobile);
        login.findViewById(R.id.text_login).performClick();
        assertEquals("请输入密码", App.toast());
        // No dialog has been created at all, so the empty-field refusals never got as far as one.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login(login, "secret9").isFinishing());
        assertEquals("手机号或密码错误", App.toast());
        // After the wrong-password reply, the login button is clickable again and nothing is
        // stored in Realm.
        assertTrue(login.findViewById(R.id.text_login).isClickable());
        assertNull(Realm.getDefaultInstance().where(PersonalInfo.class).findFirst());
    }

    /** Picks an option in the picker the row opens. */
    private static void pick(Activity screen, int row, int index) {
        // The row opens an AlertDialog with a NumberPicker; its value is set and OK is pressed.
        // Index 2 on age gives "31-40岁", index 3 gives "41-50岁", and index 1 on sex gives gender
        // 2.
        screen.findViewById(row).performClick();
        AlertDialog wheel = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) find(wheel.getWindow().getDecorView(), NumberPicker.class, null)).setValue(index);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the row show the picked value before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Class<?> type, String text) {
        // With text null, the first view of the type matches. With text set, the view is cast to
        // TextView and must match exactly, so the type must be a TextView kind.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses the button of the latest dialog that reads this text; gives the dialog's texts. */
    private static String press(String button) {
        // Takes the latest dialog even if it is not showing. Its texts are read before the click,
        // which may dismiss it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = App.texts(dialog.getWindow().getDecorView());
        find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
        ShadowLooper.idleMainLooper();
        return texts;
    }

    /** The register/forget screen as the login screen opens it; asks for the SMS code and types it. */
    private RegisterAndForgetActivity smsCode(int button, String password) throws Exception {
        HomeActivity home = App.launch(HomeActivity.class);
        // Home, then login, then the register or reset screen, depending on which login button id
        // is passed.
        home.findViewById(R.id.image_title_left).performClick();
        LoginActivity login = (LoginActivity) App.follow(home);
        login.findViewById(button).performClick();
        RegisterAndForgetActivity screen = (RegisterAndForgetActivity) App.follow(login);
        type(screen, R.id.edit_register_phone, mobile);
        TextView get = screen.findViewById(R.id.btn_register_get_verification);
        get.performClick();
        App.await(() -> App.toast() != null);
        assertEquals("验证码发送成功", App.toast());
        // Sending starts a 60-second countdown with the button disabled. Idling 60 seconds of
        // looper time restores its label and makes it clickable again.
        assertEquals("(60)重新获取", get.getText().toString());
        assertFalse(get.isClickable());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("获取验证码", get.getText().toString());
        assertTrue(get.isClickable());
        // The code the server issued is typed after the countdown; the password goes into both
        // fields.
        type(screen, R.id.edit_register_verification, App.server.smsCode(mobile));
        type(screen, R.id.edit_register_password, password);
        type(screen, R.id.edit_register_ensure_password, password);
        return screen;
    }

    private String ensure(Activity screen) throws Exception {
        // Reset so the wait needs the toast this press produces.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_register_ensure).performClick();
        App.await(() -> App.toast() != null);
        return App.toast();
    }

    @Test
    public void registerWithTheSmsCodeLogsTheNewAccountInAndAWrongCodeIsRefused() throws Exception {
        RegisterAndForgetActivity register = smsCode(R.id.image_title_right, "secret1");
        type(register, R.id.edit_register_nick, "小李");
        pick(register, R.id.ll_register_age, 2);
        pick(register, R.id.ll_register_sex, 1);
        // The protocol link opens ProtocolActivity; the checkbox is then ticked, as register
        // expects.
        register.findViewById(R.id.text_register_protocol).performClick();
        assertTrue(App.follow(register) instanceof ProtocolActivity);
        ((CheckBox) register.findViewById(R.id.check_register_protocol)).setChecked(true);
        // Code "0" is refused and nothing is stored in Realm.
        type(register, R.id.edit_register_verification, "0");
        assertEquals("验证码错误", ensure(register));
        assertNull(Realm.getDefaultInstance().where(PersonalInfo.class).findFirst());
        type(register, R.id.edit_register_verification, App.server.smsCode(mobile));
        assertEquals("注册成功！", ensure(register));
        // The loading dialog is dismissed once registration succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(register.isFinishing());
        PersonalInfo info = Realm.getDefaultInstance().where(PersonalInfo.class).findFirst();
        // Age comes from picker index 2 and gender 2 from sex index 1.
        assertEquals(mobile + " 小李 31-40岁 2", info.getMobile() + " " + info.getNickName() + " " + info.getAge() + " " + info.getGender());
        assertEquals("￥0 充值", text(profile(), R.id.user_last_money));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeThenOnlyTheNewOneLogsIn() throws Exception {
        account("secret1");
        // Same screen reached through the forgot-password link, setting secret2.
        RegisterAndForgetActivity forget = smsCode(R.id.text_login_forget_password, "secret2");
        assertEquals("密码修改成功", ensure(forget));
        assertTrue(forget.isFinishing());
        // After the reset, the old password is refused and only the new one logs in.
        assertFalse(login(App.launch(LoginActivity.class), "secret1").isFinishing());
        assertEquals("手机号或密码错误", App.toast());
        assertTrue(login(App.launch(LoginActivity.class), "secret2").isFinishing());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the profile from home's left button (logged in) and waits for the balance or a dialog. */
    private UserInfoActivity profile() throws Exception {
        HomeActivity home = App.launch(HomeActivity.class);
        assertEquals(R.drawable.home_logined, leftIcon(home));
        home.findViewById(R.id.image_title_left).performClick();
        UserInfoActivity user = (UserInfoActivity) App.follow(home);
        // Waits for the balance text or a CustomAlertDialog, which appears when the profile cannot
        // load for the current login.
        App.await(() -> text(user, R.id.user_last_money).length() > 0 || ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        return user;
    }

    private static String save(Activity screen) throws Exception {
        ShadowToast.reset();
        // The dialog before the click is remembered, so a newly created dialog also ends the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.image_title_right).performClick();
        App.await(() -> App.toast() != null || ShadowDialog.getLatestDialog() != before);
        // Null when only a dialog appeared and no toast came.
        return App.toast();
    }

    @Test
    public void profileShowsTheAccountAndSavesEditsToTheServerAndTheStoreButNoEmptyNickname() throws Exception {
        account("secret1");
        login(App.launch(LoginActivity.class), "secret1");
        UserInfoActivity user = profile();
        // Gender 1 from account() is shown as 男.
        assertEquals("老王 31-40岁 男 " + mobile + " ￥0 充值", text(user, R.id.edit_user_nickname) + " " + text(user, R.id.edit_user_age)
                + " " + text(user, R.id.edit_user_sex) + " " + text(user, R.id.edit_user_phone) + " " + text(user, R.id.user_last_money));
        TextView alter = user.findViewById(R.id.image_title_right);
        // The first click on the title button switches to editing, and the button reads 保存.
        alter.performClick();
        assertEquals("保存", alter.getText().toString());
        // A nickname of one space is refused as empty, and the button stays clickable.
        type(user, R.id.edit_user_nickname, " ");
        assertEquals("昵称不能为空", save(user));
        assertTrue(alter.isClickable());
        type(user, R.id.edit_user_nickname, "小王");
        pick(user, R.id.ll_user_age, 3);
        pick(user, R.id.ll_user_sex, 1);
        assertEquals("修改成功", save(user));
        // After a successful save, the button reads 修改 again.
        assertEquals("修改", alter.getText().toString());
        PersonalInfo info = Realm.getDefaultInstance().where(PersonalInfo.class).findFirst();
        assertEquals("小王 41-50岁 2", info.getNickName() + " " + info.getAge() + " " + info.getGender());
        JsonObject server = App.post("/user/download", "token", info.getToken()).getAsJsonObject("data").getAsJsonObject("userInfo");
        // get("gender") prints its JSON form, so the expected "2" with no quotes means the server
        // holds gender as a number.
        assertEquals("小王 41-50岁 2", server.get("nickName").getAsString() + " " + server.get("age").getAsString() + " " + server.get("gender"));
    }

    @Test
    public void aProfileOpenedLoggedOutSavesOnceLoggedInThroughItsDialog() throws Exception {
        account("secret1");
        // Opened logged out, the profile shows its dialog; 去登录 leads to login, and afterwards the
        // same screen saves.
        UserInfoActivity user = App.launch(UserInfoActivity.class);
        App.await(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        press("去登录");
        assertTrue(login((LoginActivity) App.follow(user), "secret1").isFinishing());
        user.findViewById(R.id.image_title_right).performClick();
        type(user, R.id.edit_user_nickname, "小王");
        assertEquals("修改成功", save(user));
        assertEquals("小王", Realm.getDefaultInstance().where(PersonalInfo.class).findFirst().getNickName());
    }

    private ChangePasswordActivity changePassword(UserInfoActivity user, String old, String password) throws Exception {
        // Opens the change-password screen from the profile row and types the old password and the
        // new one twice.
        user.findViewById(R.id.ll_user_change_pwd).performClick();
        ChangePasswordActivity change = (ChangePasswordActivity) App.follow(user);
        type(change, R.id.edit_change_pwd_old, old);
        type(change, R.id.edit_change_pwd_new, password);
        type(change, R.id.edit_change_pwd_ensure, password);
        return change;
    }

    @Test
    public void changedPasswordIsTheOnlyOneThatLogsInAndAWrongOldOneIsRefused() throws Exception {
        account("secret1");
        login(App.launch(LoginActivity.class), "secret1");
        UserInfoActivity user = profile();
        ChangePasswordActivity change = changePassword(user, "secret9", "secret2");
        // A wrong old password gets a toast and the screen stays.
        assertEquals("旧密码错误", save(change));
        type(change, R.id.edit_change_pwd_old, "secret1");
        assertEquals("修改成功", save(change));
        assertTrue(change.isFinishing());
        // Finishing returns to the profile screen.
        assertTrue(App.follow(change) instanceof UserInfoActivity);
        assertFalse(login(App.launch(LoginActivity.class), "secret1").isFinishing());
        assertTrue(login(App.launch(LoginActivity.class), "secret2").isFinishing());
    }

    @Test
    public void logoutAfterTheConfirmDialogLeavesNoRecordNorAlarmAndHomeShowsLoggedOut() throws Exception {
        accountWithData("secret1");
        login(App.launch(LoginActivity.class), "secret1");
        UserInfoActivity user = profile();
        // The first account's token, kept to show later that its server data was left alone.
        String token = MyApplication.getToken();
        assertEquals(2, alarms());
        user.findViewById(R.id.btn_user_logout).performClick();
        // press returns the dialog's texts read before the click, so the confirm question can be
        // checked.
        assertTrue(press("确定").contains("您确定要注销当前登录账号吗？"));
        assertTrue(user.isFinishing());
        Realm realm = Realm.getDefaultInstance();
        // Every model class must be empty; the class name labels a failing count.
        for (Class<? extends RealmModel> type : Arrays.asList(PersonalInfo.class, Patient.class, Medicine.class, MedicationRecord.class, History.class)) {
            assertEquals(type.getSimpleName(), 0, realm.where(type).findAll().size());
        }
        assertEquals(0, alarms());
        assertEquals(R.drawable.home_login, leftIcon(App.launch(HomeActivity.class)));

        // A second account is registered on a new number after logout.
        mobile = App.mobile();
        RegisterAndForgetActivity register = smsCode(R.id.image_title_right, "secret2");
        pick(register, R.id.ll_register_age, 2);
        pick(register, R.id.ll_register_sex, 1);
        ((CheckBox) register.findViewById(R.id.check_register_protocol)).setChecked(true);
        assertEquals("注册成功！", ensure(register));
        UserInfoActivity other = profile();
        other.findViewById(R.id.image_title_right).performClick();
        type(other, R.id.edit_user_nickname, "小李");
        assertEquals("修改成功", save(other));
        // The nickname edit reaches only the new account; the first token still reads 老王.
        assertEquals("小李", nickName(MyApplication.getToken()));
        assertEquals("老王", nickName(token));
    }

    private static String nickName(String token) throws Exception {
        return App.post("/user/download", "token", token).getAsJsonObject("data").getAsJsonObject("userInfo").get("nickName").getAsString();
    }

    @Test
    public void anUnknownTokenShowsTheLogInAgainDialogWhoseButtonOpensLogin() throws Exception {
        account("secret1");
        login(App.launch(LoginActivity.class), "secret1");
        // A second login for the same account made outside the app. The dialog text below shows
        // the app's stored token is then rejected as expired.
        App.post("/user/login", "mobile", mobile, "password", "secret1", "encode", "2");
        UserInfoActivity user = profile();
        // Cancel only closes the dialog; the profile stays open.
        assertTrue(press("取消").contains("登录已失效，请重新登录"));
        ChangePasswordActivity change = changePassword(user, "secret1", "secret2");
        // The save gets the expired dialog and no toast, so save returns null, and the button
        // stays clickable.
        assertNull(save(change));
        assertTrue(change.findViewById(R.id.image_title_right).isClickable());
        // 去登录 in that dialog opens LoginActivity.
        assertTrue(press("去登录").contains("登录已失效，请重新登录"));
        assertTrue(App.follow(change) instanceof LoginActivity);
    }
}
