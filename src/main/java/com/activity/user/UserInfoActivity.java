/*
 * Shows the user's cached profile, taken from the first PersonalInfo record in Realm, lets the
 * user switch into an edit mode and submit changes, and reloads the account balance each time the
 * screen resumes. The title's right-hand text view is a two-state toggle driven by the type field:
 * in "alter" it unlocks editing, and in "save" it disables itself and calls change(). The network
 * callbacks then either write the edits into Realm and return to view mode, or only re-enable the
 * toggle. Balance results are wrapped as Messages with what -1, 0 or 1 and routed through
 * handlerMessage to doMessage.
 */
package com.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activity.setting.ChooseMoneyActivity;
import com.activity.start.LoginActivity;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.umeng.analytics.MobclickAgent;
import com.util.AlarmSetting;
import com.util.HttpResultProcess;
import com.util.Installation;
import com.util.MainUtil;
import com.util.RealmUtil;
import com.util.RechargeUtil;
import com.util.ToastUtil;
import com.view.RemindSpacePicker;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import realm.manager.PersonalInfo;

public class UserInfoActivity extends BaseActivity implements
		HttpRequestHandler, OnClickListener,DoHandler {

	private EditText nickname;
	private TextView age, sex, phone, alter,title,balance,expense;
	private PersonalInfo personalInfo;
	private RealmUtil realmUtil;
	private Button logout;
	private ImageView ageArrow, sexArrow;

	private String[] ageArray, sexArray;
	private String chooseType;
	private RemindSpacePicker remindSpacePicker;
	private LinearLayout recharge;

	private String type;

	private View ageView, sexView,changePassword;

	/**
	 * Picks which analytics page onPause ends; alterSetVisible sets it true and no code here sets
	 * it back to false.
	 */
	boolean isEdit = false;
	CustomAlertDialog exitDialog;
	
	/**
	 * getUserInfo must run before initView, because initView fills the fields from personalInfo.
	 * type starts as "alter", so the first toggle tap enters edit mode, and setDoHandler registers
	 * doMessage as the receiver for balance messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		realmUtil = new RealmUtil(this);
		getUserInfo();
		initView();
		type = "alter";
		ageArray = getResources().getStringArray(R.array.age);
		sexArray = getResources().getStringArray(R.array.sex);
		this.setDoHandler(this);
	}

	/**
	 * The balance is fetched on every resume, so it is reloaded after returning from the recharge
	 * or expense screens; the progress dialog shown by getBalance is dismissed in doMessage.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ztx_page_user_info");
		getBalance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isEdit) {
			MobclickAgent.onPageEnd("ztx_page_edit_user_info");
		} else {
			MobclickAgent.onPageEnd("ztx_page_user_info");
		}
	}

	/**
	 * In save mode the toggle is made unclickable before change() so repeated taps cannot send
	 * duplicate requests; a callback or the empty-nickname branch re-enables it. type returns to
	 * "alter" only in onSuccess, so after a failure the next tap submits again.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.image_title_left:
			finish();
			break;
		case R.id.image_title_right:
			if (type.equals("alter")) {
				alterSetVisible();
				type = "save";
			} else {
				alter.setClickable(false);
				change();
			}
			break;
		case R.id.ll_user_change_pwd:
			Intent intent = new Intent(this,ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_user_logout:
			showExitDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * On confirm the push alias is cleared with an empty alias and null tags, realmUtil.deleteAll
	 * is given alarm and notification helpers, and the screen closes.
	 */
	private void showExitDialog() {
		exitDialog = new CustomAlertDialog(this);
		exitDialog
		.setTitle("提示")
		.setMessage("您确定要注销当前登录账号吗？")
		.setNegative("取消", null)
		.setPositive("确定", new CustomAlertDialog.OnClickListener() {

			@Override
			public void onClick(View v) {
				JPushInterface.setAliasAndTags(getApplicationContext(), "", null,
						null);
				realmUtil.deleteAll(new AlarmSetting(getApplicationContext()),
						new NotificationHelper(getApplicationContext()));
				finish();
			}
		})
		.show();		
	}
	
	/**
	 * Extends the base dismissal to the logout dialog; doMessage calls this for every balance
	 * result, so an open logout dialog also closes then.
	 */
	@Override
	public void dismissAllDialog() {
		super.dismissAllDialog();
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}
	
	/**
	 * Without a cached profile the text fields keep their layout defaults. Gender 1 shows as "男"
	 * and any other value as "女", the inverse of the mapping used when saving.
	 */
	public void initView() {
		nickname = (EditText) findViewById(R.id.edit_user_nickname);
		age = (TextView) findViewById(R.id.edit_user_age);
		sex = (TextView) findViewById(R.id.edit_user_sex);
		phone = (TextView) findViewById(R.id.edit_user_phone);
		alter = (TextView) findViewById(R.id.image_title_right);
		logout = (Button) findViewById(R.id.btn_user_logout);
		ageArrow = (ImageView) findViewById(R.id.image_user_age_next);
		sexArrow = (ImageView) findViewById(R.id.image_user_sex_next);
		title = (TextView) findViewById(R.id.text_title);
		ageView = findViewById(R.id.ll_user_age);
		sexView = findViewById(R.id.ll_user_sex);
		changePassword = findViewById(R.id.ll_user_change_pwd);
		recharge = (LinearLayout) findViewById(R.id.user_recharge);
		recharge.setOnClickListener(this);
		balance = (TextView) findViewById(R.id.user_last_money);
		expense = (TextView) findViewById(R.id.user_expense);
		expense.setOnClickListener(this);
		
		alter.setText(R.string.alter);
		alter.setTextColor(getResources().getColor(R.color.white));
		title.setText(R.string.user_info);
		if (personalInfo != null) {

			nickname.setText(personalInfo.getNickName());
			age.setText(personalInfo.getAge());
			sex.setText(personalInfo.getGender() == 1 ? "男" : "女");
			phone.setText(personalInfo.getMobile());
		}
	}

	/**
	 * chooseType must already be set, as clickListener does; a new picker is built each time from
	 * the matching array, and both kinds share onComplete.
	 */
	public void show() {
		if (chooseType.equals("age")) {
			remindSpacePicker = new RemindSpacePicker(this, ageArray);
			remindSpacePicker.setOnComplete(onComplete);
		} else {
			remindSpacePicker = new RemindSpacePicker(this, sexArray);
			remindSpacePicker.setOnComplete(onComplete);
		}
		remindSpacePicker.show();
	}

	public void change() {
		// An empty nickname is refused before any request is built; alter, disabled by the click
		// handler, is made clickable again here since no callback will do it.
		if (MainUtil.isTextEmpty(nickname)) {
			MainUtil.makeShortToast(this, "昵称不能为空");
			alter.setClickable(true);
		} else {

			alter.setTextColor(getResources().getColor(R.color.text_hint_gray));
			String textNick = nickname.getText().toString().trim();
			String textAge = age.getText().toString();
			String textSex = sex.getText().toString();
			RequestParams params = Installation.getRequestParams();
			params.put("age", textAge);
			// "男" is sent as 1 and any other label as 2, so a sex field left at its layout default
			// is sent as 2.
			params.put("gender", textSex.equals("男") ? 1 : 2);
			params.put("nickName", textNick);
			// This activity is passed as both context and handler, so the result arrives in
			// onSuccess, onFailure or tokenFailure.
			NetworkManager.ChangeUserInfo(this, params, this);
		}

	}

	/**
	 * Only the first record is used; with no records personalInfo keeps its earlier value, which
	 * is null on the first call.
	 */
	public void getUserInfo() {
		RealmResults realmResults = realmUtil.queryAll(PersonalInfo.class);
		if (realmResults.size() > 0)
			personalInfo = (PersonalInfo) realmResults.get(0);
	}

	/**
	 * Swaps the analytics page from view to edit, unlocks the nickname, hides logout and
	 * change-password, and attaches clickListener to the age and sex rows.
	 */
	public void alterSetVisible() {
		MobclickAgent.onPageEnd("ztx_page_user_info");
		isEdit = true;
		MobclickAgent.onPageStart("ztx_page_edit_user_info");
		logout.setVisibility(View.GONE);
		nickname.setFocusableInTouchMode(true);
		nickname.setEnabled(true);
		nickname.setCursorVisible(true);
		nickname.setFocusable(true);
		changePassword.setVisibility(View.GONE);
		nickname.setGravity(Gravity.LEFT);
		nickname.setTextColor(getResources().getColor(R.color.black));
		alter.setText(R.string.save);
		ageArrow.setVisibility(View.VISIBLE);
		sexArrow.setVisibility(View.VISIBLE);
		ageView.setClickable(true);
		sexView.setClickable(true);
		ageView.setOnClickListener(clickListener);
		sexView.setOnClickListener(clickListener);
	}

	/**
	 * The row listeners stay attached; making the rows unclickable is what stops the taps, and
	 * alterSetVisible makes them clickable again.
	 */
	public void saveSetVisible() {
		logout.setVisibility(View.VISIBLE);
		nickname.setEnabled(false);
		nickname.setCursorVisible(false);
		nickname.setGravity(Gravity.RIGHT);
		changePassword.setVisibility(View.VISIBLE);
		nickname.setTextColor(getResources().getColor(R.color.text_hint_gray));
		alter.setText(R.string.alter);
		ageArrow.setVisibility(View.GONE);
		sexArrow.setVisibility(View.GONE);
		ageView.setClickable(false);
		sexView.setClickable(false);
		ageView.setFocusable(false);
		sexView.setFocusable(false);
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_user_age:
				chooseType = "age";
				show();
				break;
			case R.id.ll_user_sex:
				chooseType = "sex";
				show();
				break;
			}
		}
	};

	/**
	 * 选择器的选择监听
	 */
	RemindSpacePicker.OnComplete onComplete = new RemindSpacePicker.OnComplete() {

		@Override
		public void onComplete(int index, String option) {
			if (chooseType.equals("age"))
				age.setText(option);
			else
				sex.setText(option);
		}
	};

	@Override
	public void onSuccess(String type, Object data) {
		// Runs only after the profile update call succeeds, so the cached profile changes only
		// once the server has accepted it. The record is read again, since a login made from this
		// screen stores it after onCreate.
		alter.setTextColor(getResources().getColor(R.color.white));
		getUserInfo();
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// The edits are copied from the on-screen fields inside a transaction on the default
		// Realm, and that instance is closed after commit.
		personalInfo.setAge(age.getText().toString());
		personalInfo.setGender(sex.getText().toString().equals("男") ? 1 : 2);
		personalInfo.setNickName(nickname.getText().toString());
		realm.commitTransaction();
		realm.close();
		MainUtil.makeShortToast(this, "修改成功");
		this.type = "alter";
		alter.setClickable(true);
		saveSetVisible();
	}

	/**
	 * Cancel closes this screen; "去登录" opens LoginActivity with the extra flg set to "userInfo".
	 */
	public void createDialog(String message) {
		new CustomAlertDialog(this)
				.setTitle("提示")
				.setMessage(message)
				.setNegative("取消", new CustomAlertDialog.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				})
				.setPositive("去登录", new CustomAlertDialog.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this,
								LoginActivity.class);
						intent.putExtra("flg", "userInfo");
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * Restores the toggle colour and clickability that change() altered; type stays "save", so the
	 * screen remains in edit mode.
	 */
	@Override
	public void onFailure(String failureMessage) {
		alter.setTextColor(getResources().getColor(R.color.white));
		alter.setClickable(true);
		MainUtil.makeShortToast(this, failureMessage);
	}

	/**
	 * Does the same reset as onFailure, then hands the message to the base class login prompt.
	 */
	@Override
	public void tokenFailure(String message) {
		alter.setTextColor(getResources().getColor(R.color.white));
		alter.setClickable(true);
		showLoginDialog(message);
	}

	/**
	 * Handles the recharge and expense rows that initView registered with this activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_recharge:
			startActivity(new Intent(this,ChooseMoneyActivity.class));
			break;
		case R.id.user_expense:
			startActivity(new Intent(this,ExpenseActivity.class));
			break;
		}
	}
	
	/**
	 * The request map is sent empty; balanceProcess converts each outcome into a message for
	 * doMessage.
	 */
	public void getBalance() {
		showDialog();
		Map<String, String> map = new HashMap<String, String>();
		RechargeUtil.getBalance(getClient(), map, balanceProcess);
	}

	/**
	 * Codes used: -1 for not logged in, 0 for failure or error, 1 for success carrying the score
	 * text.
	 */
	HttpResultProcess balanceProcess = new HttpResultProcess() {

		@Override
		public void noLogin(String message) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = message;
			handlerMessage(msg);
		}

		@Override
		public void failed(String msg) {
			Message message = new Message();
			message.what = 0;
			message.obj = msg;
			handlerMessage(message);
		}

		@Override
		public void error(String e) {
			Message message = new Message();
			message.what = 0;
			// A transport error shows a fixed hint in place of the error text e.
			message.obj = "请检查网络";
			handlerMessage(message);
		}

		@Override
		public void succeed(String msg, String jsonData) {
			Message message = new Message();
			message.what = 1;
			try {
				// Reads the "score" field; if parsing throws, obj stays unset but a message with
				// what 1 is still sent.
				String str = new JSONObject(jsonData).getString("score");
				message.obj = str;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			handlerMessage(message);
		}
	};
	
	/**
	 * Dismissing every dialog first closes the progress dialog opened by getBalance, whatever the
	 * outcome.
	 */
	@Override
	public void doMessage(Message msg) {
		dismissAllDialog();
		switch (msg.what) {
		case -1:
			showLoginDialog((String)msg.obj);
			break;
		case 0:
			ToastUtil.show(this, (String)msg.obj);
			break;
		case 1:
			// For a score of "12.5" the label reads "￥12.5 充值".
			balance.setText("￥"+ (String)msg.obj+" 充值");
			break;
		}
	}
}
