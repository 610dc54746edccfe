/*
 * Serves both registration and password reset from one layout, chosen by the sign extra set by the
 * caller: register keeps the age, sex, nickname and agreement rows, and forget hides them. The
 * get-code button checks the phone and requests an SMS code, and a 60-second countdown starts on
 * success. The confirm button checks every field and sends a registration, answered by its own
 * callback that stores the new PersonalInfo, or a reset, answered by this activity's callbacks.
 * The flg field tells those shared callbacks which request finished, and chooseType tells the
 * picker callback which field to fill.
 */
package com.activity.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.Installation;
import com.util.MD5;
import com.util.MainUtil;
import com.util.RealmUtil;
import com.view.RemindSpacePicker;
import com.torvitra.BaseActivity;

import realm.manager.PersonalInfo;

/**
 * Implements the untyped HttpRequestHandler so one set of callbacks can answer both the SMS-code
 * request and the password reset; neither reply's data is read here.
 */
public class RegisterAndForgetActivity extends BaseActivity implements HttpRequestHandler {

    private EditText phoneNumber, password, verificationCode, ensurePassword, nickName;
    private TextView age, sex, title, getVerification;
    private CheckBox protocol;
    private Button ensure;
    private String sign;
    private String[] ageArray;
    private String[] sexArray;
    private RealmUtil realmUtil;
    /**
     * Holds age or sex. click sets it before show(), and onComplete reads it, so the picker writes
     * into the field that opened it.
     */
    private String chooseType;
    /**
     * Set just before each request that reports to this activity, and read in onSuccess; the
     * registration request has its own callback and leaves it alone.
     */
    private String flg; //"sms"-获取短信验证码;"psw"-修改密码；
    private RemindSpacePicker remindSpacePicker;
    private TimeCount time;
    private View ageView;
    private View sexView;
    private View nickView;
    private View protocolView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        //是否注册界面
        sign = getIntent().getStringExtra("sign");
        realmUtil = new RealmUtil(this);
        // A missing sign closes the screen before initView runs, so initView and every handler can
        // treat sign as non-null.
        if (sign == null) {
            finish();
            return;
        }

        initView(sign);
        // Loaded after initView; they are read only when a picker opens.
        ageArray = getResources().getStringArray(R.array.age);
        sexArray = getResources().getStringArray(R.array.sex);
    }

    public void initView(String sign) {
        phoneNumber = (EditText) findViewById(R.id.edit_register_phone);
        verificationCode = (EditText) findViewById(R.id.edit_register_verification);
        password = (EditText) findViewById(R.id.edit_register_password);
        ensurePassword = (EditText) findViewById(R.id.edit_register_ensure_password);
        getVerification = (TextView) findViewById(R.id.btn_register_get_verification);
        title = (TextView) findViewById(R.id.text_title);
        protocol = (CheckBox) findViewById(R.id.check_register_protocol);
        ensure = (Button) findViewById(R.id.btn_register_ensure);
        age = (TextView) findViewById(R.id.edit_register_age);
        sex = (TextView) findViewById(R.id.edit_register_sex);
        findViewById(R.id.image_title_right).setVisibility(View.GONE);
        ageView = findViewById(R.id.ll_register_age);
        sexView = findViewById(R.id.ll_register_sex);
        nickView = findViewById(R.id.ll_register_nick_name);
        protocolView = findViewById(R.id.ll_register_protocol);
        nickName = (EditText) findViewById(R.id.edit_register_nick);

        // 60 000 ms in total with a tick every 1 000 ms; built once here and started again on each
        // successful SMS send.
        time = new TimeCount(60 * 1000, 1000);
        // A sign other than register or forget keeps the layout's default texts and leaves every
        // row visible.
        if (sign.equals("register")) {
            title.setText(R.string.text_register);
            ensure.setText(R.string.ensure_register);
            setPageName("ztx_page_register");
        } else if (sign.equals("forget")) {
            ageView.setVisibility(View.GONE);
            sexView.setVisibility(View.GONE);
            nickView.setVisibility(View.GONE);
            protocolView.setVisibility(View.GONE);
            title.setText(R.string.title_forget_password);
            ensure.setText(R.string.ensure_change);
            setPageName("ztx_page_forget_password");
        }
    }

    /**
     * Dispatches by view id. Both register and user ids for age and sex open the same picker, with
     * chooseType set first so the choice lands in the right field.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.image_title_left:
                returnBack();
                break;
            case R.id.btn_register_get_verification:
                // flg becomes sms only after the phone passes, so a failed check leaves the
                // previous value in place.
                if (isEmptyPhoneNumber()) {
                    flg = "sms";
                    sendSmsCode();
                }
                break;
            case R.id.ll_register_age:
            case R.id.ll_user_age:
                //show age
                chooseType = "age";
                show();
                break;
            case R.id.ll_register_sex:
            case R.id.ll_user_sex:
                //show sex
                chooseType = "sex";
                show();
                break;
            case R.id.text_register_protocol:
                //go to protocol activity
                Intent in = new Intent(this, ProtocolActivity.class);
                startActivity(in);
                break;
            case R.id.btn_register_ensure:
                if (isEmpty()) {
                    showDialog();
                    // Any sex text other than 男 maps to 2. On the forget path the hidden sex field
                    // is blank and gives 2, but that path never sends gender.
                    register(phoneNumber.getText().toString(), password.getText().toString(),
                            age.getText().toString(), sex.getText().toString().equals("男") ? 1 : 2,
                            nickName.getText() == null ? "" : nickName.getText().toString(), verificationCode.getText().toString());
                }
                break;

        }
    }

    /**
     * RemindPicker show
     */
    public void show() {
        // A new picker is built on each call, from the age or sex array loaded in onCreate.
        if (chooseType.equals("age")) {
            remindSpacePicker = new RemindSpacePicker(this, ageArray);
            remindSpacePicker.setOnComplete(onComplete);
        } else {
            remindSpacePicker = new RemindSpacePicker(this, sexArray);
            remindSpacePicker.setOnComplete(onComplete);
        }
        remindSpacePicker.show();
    }

    /**
     * The index passed as which is ignored; only the chosen option text is copied into the age or
     * sex field.
     */
    RemindSpacePicker.OnComplete onComplete = new RemindSpacePicker.OnComplete() {
        @Override
        public void onComplete(int which, String option) {
            if (chooseType.equals("age")) {
                age.setText(option);
            } else {
                sex.setText(option);
            }
        }
    };


    /**
     * 注册或修改密码
     *
     * @param phoneNumber 手机号码
     * @param password    登录密码
     * @param age         年龄
     * @param gender      1男,2女
     * @param nickName    昵称
     * @param smsCode     短信验证码
     */
    private void register(String phoneNumber, String password, String age,
                          int gender, String nickName, String smsCode) {
        RequestParams params = new RequestParams();
        params.put("mobile", phoneNumber);
        // If MD5.getMD5 returns an empty string, the raw password is sent with encode 2; otherwise
        // the hash is sent with encode 1.
        String pwd = MD5.getMD5(password);
        if (pwd.equals("")) {
            params.put("encode", 2);
            params.put("password", password);
        } else {
            params.put("password", pwd);
            params.put("encode", 1);
        }


        // Both paths send the SMS code and this installation's id.
        params.put("smsCode", smsCode);
        params.put("uuid", Installation.id(RegisterAndForgetActivity.this));

        if (sign.equals("register")) {
            params.put("age", age);
            params.put("gender", gender);
            params.put("nickName", nickName);
            // On success with data, the callback binds the push alias to the new user id, stores a
            // PersonalInfo and closes the screen. On success with null data it dismisses the
            // dialog but keeps the screen open with a failure toast.
            NetworkManager.Register(this, params, new HttpRequestHandler<LoginInfo>() {

                @Override
                public void onSuccess(String message, LoginInfo data) {
                    dialogDismiss();
                    if (data != null) {
                        JPushInterface.setAliasAndTags(getApplicationContext(), data.getUserId(), null, null);
                        PersonalInfo personalInfo = new PersonalInfo(data.getMobile(), data.getNickName(), data.getAge(), data.getGender(), data.getToken());
                        realmUtil.writeToRealm(personalInfo);
                        MainUtil.makeShortToast(RegisterAndForgetActivity.this, "注册成功！");
                        finish();
                    } else {
                        MainUtil.makeShortToast(RegisterAndForgetActivity.this, "注册失败！");
                    }
                }

                @Override
                public void onFailure(String error) {
                    MainUtil.makeShortToast(RegisterAndForgetActivity.this, error);
                    dialogDismiss();
                }

                @Override
                public void tokenFailure(String error) {

                }
            });

        } else {
            // Marks the pending request so that this activity's onSuccess treats the reply as a
            // password change.
            flg = "psw";
            NetworkManager.ForgetPsw(this, params, this);
        }
    }

    /**
     * 向手机发送短信验证码
     */
    private void sendSmsCode() {
        RequestParams params = new RequestParams();
        params.put("mobile", phoneNumber.getText().toString());
        // type 1 requests a registration code; any other sign sends type 2.
        if (sign.equals("register")) {
            params.put("type", 1);
        } else {
            params.put("type", 2);
        }
        NetworkManager.SetSendSmsCode(this, params, this);
    }


    /**
     * Returns true only when every check passes. The shared checks run first, and the
     * register-only checks for age, sex and the agreement run only when those passed. Length uses
     * trimmed text: abcd fails, and " abcde " passes at length 5. The match check compares the
     * untrimmed texts, so " abcde " against abcde fails.
     */
    public boolean isEmpty() {
        boolean flg = false;
        if (MainUtil.isTextEmpty(phoneNumber)) {
            MainUtil.makeShortToast(this, "请输入手机号码");
        } else if (!MainUtil.isMobileNum(phoneNumber.getText().toString())) {
            MainUtil.makeShortToast(this, "手机号码格式不对");
        } else if (MainUtil.isTextEmpty(verificationCode)) {
            MainUtil.makeShortToast(this, "请输入验证码");
        } else if (MainUtil.isTextEmpty(password)) {
            MainUtil.makeShortToast(this, "请输入密码");
        } else if (password.getText().toString().trim().length() < 5 || password.getText().toString().trim().length() > 16) {
            MainUtil.makeShortToast(this, "密码长度为5到16位");
        } else if (MainUtil.isTextEmpty(ensurePassword)) {
            MainUtil.makeShortToast(this, "请再次输入密码");
        } else if (!password.getText().toString().equals(ensurePassword.getText().toString())) {
            MainUtil.makeShortToast(this, "两次输入密码不同");
        } else {
            flg = true;
        }

        if (sign.equals("register") && flg) {
            if (MainUtil.isTextEmpty(age)) {
                MainUtil.makeShortToast(this, "请选择年龄");
                flg = false;
            } else if (MainUtil.isTextEmpty(sex)) {
                MainUtil.makeShortToast(this, "请选择性别");
                flg = false;
            } else if (!protocol.isChecked()) {
                MainUtil.makeShortToast(this, "请勾选用户协议");
                flg = false;
            }
        }

        return flg;
    }

    /**
     * Runs the same first two checks as isEmpty: a blank phone, then a bad format.
     */
    public boolean isEmptyPhoneNumber() {
        boolean flg = false;
        if (MainUtil.isTextEmpty(phoneNumber)) {
            MainUtil.makeShortToast(this, "请输入手机号码");
        } else if (!MainUtil.isMobileNum(phoneNumber.getText().toString())) {
            MainUtil.makeShortToast(this, "手机号码格式不对");
        } else {
            flg = true;
        }
        return flg;
    }

    /**
     * Starts a new LoginActivity, whose onCreate clears stored account data, then closes this
     * screen.
     */
    public void returnBack() {
        Intent in = new Intent(this, LoginActivity.class);
        startActivity(in);
        finish();
    }

    @Override
    public void onSuccess(String message, Object data) {
        // Only psw is treated as the reset reply; any other value, including sms, is taken as the
        // SMS-code reply. That branch dismisses no dialog because sendSmsCode never shows one.
        if (flg.equals("psw")) {
            //modify password
            dialogDismiss();
            MainUtil.makeShortToast(this, "密码修改成功");
            finish();
        } else {
            //send sms code

            time.start();
            MainUtil.makeShortToast(this, "验证码发送成功");
        }
    }

    @Override
    public void onFailure(String error) {
        dialogDismiss();
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        // Passes the message to the base class's login dialog instead of a toast.
        showLoginDialog(error);
    }


    public void dialogDismiss() {
        dismissAllDialog();
    }

    /**
     * Locks the get-code button for the timer's span. Each tick greys the button out, disables it
     * and shows the whole seconds left: at 42 500 ms, 42 500 / 1000 shows (42). onFinish restores
     * the blue background, the clickable state and the first label.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//millisInFuture总计时长，countDownInterval时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            getVerification.setText("获取验证码");
            getVerification.setClickable(true);
            getVerification.setBackgroundResource(R.drawable.bg_solid_blue);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            getVerification.setBackgroundResource(R.drawable.bg_solid_gray);
            getVerification.setClickable(false);
            getVerification.setText("(" + millisUntilFinished / 1000 + ")重新获取");
        }
    }

}
