/*
 * Shows one medication reminder. A list header holds the patient name, the dose time and a live
 * countdown or overdue counter, the rows list that dose's medicines, and a footer shows the
 * advice. The reminder is either rebuilt from a Realm MedicationRecord using intent extras, or
 * taken as the OrderDetail held by the application object. Whether today's MissedNotification row
 * exists sets the screen's mode: the confirm button inserts the row when it is absent, also
 * stopping the alarm, and deletes it when present. The title button reopens the record in the
 * editor for its record type, and a share dialog offers dialling, SMS or WeChat text.
 */
package com.activity.remind;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.MyApplication;
import com.activity.HomeActivity;
import com.activity.addRemind.four.FourDetailActivity;
import com.activity.addRemind.one.OneDetailActivity;
import com.activity.addRemind.three.ThreeDetailActivity;
import com.activity.addRemind.two.TwoDetailActivity;
import com.adapter.RemindDetailAdapter;
import com.dialog.MedicineDialog;
import com.dialog.ShareDialog;
import com.fenrozo.siping.TorviTra.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.util.AlarmSetting;
import com.util.RealmUtil;
import com.util.TimeUtil;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import db.manager.NotificationHelper;

import io.realm.Realm;

import java.util.List;

import realm.manager.MedicationRecord;
import realm.manager.Medicine;
import realm.manager.MedicineItem;
import realm.manager.MissedNotification;

import torvitra.model.OrderDetail;

public class RemindDetailActivity extends BaseActivity implements IWXAPIEventHandler, ShareDialog.ShareTo
        , DoHandler, View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private View head, foot;
    private TextView name, time, advice, title;
    TextView eatTime, hintText, missTime;
    private OrderDetail orderDetail;
    Button ensure, edit;
    /**
     * True when no MissedNotification row exists for this reminder today. It is computed once in
     * onCreate and drives the button text, the header layout, the countdown and what the confirm
     * button writes.
     */
    private boolean isMissed;
    /**
     * Comes from the "isBack" extra. When true, closing through the confirm button opens
     * HomeActivity first, and the flag is passed to the editors as "goMain".
     */
    private boolean isBack = false;
    private MyApplication myApplication;

    RemindDetailAdapter remindDetailAdapter;
    ShareDialog shareDialog;
    LinearLayout noEat, hasEat;

    /**
     * With a "createAt" extra, the reminder is rebuilt from Realm using the extra's time and name.
     * Otherwise it is the OrderDetail that TodayRemindFragment stored on the application before
     * launching. The order matters: isMissed must be known before initView picks the layout, and
     * initView must run before setAdapter and refresh because it assigns listView, hintText and
     * missTime. The 10000 ms message starts the periodic countdown update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_detail);
        myApplication = (MyApplication) getApplication();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("createAt") != null) {
                String createAt = intent.getStringExtra("createAt");
                String time = intent.getStringExtra("time");
                String name = intent.getStringExtra("name");
                isBack = intent.getBooleanExtra("isBack", false);
                orderDetail = getOrderDetail(createAt, time, name);
            } else {
                orderDetail = myApplication.getOrderDetail();
            }

            //如果orderDetail为空，新建一个而不是使用null
            if (orderDetail == null) {
                orderDetail = new OrderDetail();
            }

            isMissed = isMissed();
            initView();
            setAdapter();
            setPageName("ztx_page_today_remind_detail");
            refresh();
            handlerMessage(1, 10000);
        }
    }

    /**
     * 查看漏服记录表中今天是否有这一条吃药记录
     *
     * @return true：表中没有该记录；false：表中已有该记录
     */
    public boolean isMissed() {
        // Opens the default Realm only for this query and closes it right after; only the null
        // test of the result is used afterwards.
        Realm realm = Realm.getDefaultInstance();
        String createdAt = orderDetail.getCreateAt();
        String name = orderDetail.getName();
        String time = TimeUtil.longToHourAndMin(orderDetail.getTime());
        // Matches on record id, patient name, hour-minute of the dose and today's date, so the
        // same reminder on another day or at another time of day is a different row.
        MissedNotification missedNotification = realm.where(MissedNotification.class)
                .equalTo("createAt", createdAt)
                .equalTo("patientName", name)
                .equalTo("takingTime", time)
                .equalTo("insertTime", TimeUtil.getYearMonDay())
                .findFirst();
        realm.close();
        return missedNotification == null;
    }

    /**
     * 计算还剩多长时间吃药
     *
     * @param shouldEatTime 应该吃药的时间
     * @return 返回应该吃药时间与当前时间差的绝对值（分钟）
     */
    public int remainingMinute(long shouldEatTime) {
        long currentTime = System.currentTimeMillis();
        //提醒应该服药的时间
        long orderTime = TimeUtil.timeToToday(shouldEatTime);

        // Integer division truncates toward zero before the absolute value is taken: 90.5 minutes
        // ahead gives 90, and 45.7 minutes overdue gives -45, returned as 45.
        int minute = (int) ((orderTime - currentTime) / (1000 * 60));
        return Math.abs(minute);
    }

    /**
     * Updates the header only while no row is recorded; otherwise has_eat is shown and nothing
     * changes. Overdue and pending doses differ only in label and colour, while the number is the
     * same absolute minute gap.
     */
    public void refresh() {
        if (isMissed) {
            //服药时间已过
            if (TimeUtil.isBeforeNow(TimeUtil.timeToToday(orderDetail.getTime()))) {
                hintText.setText("超时");
                missTime.setTextColor(Color.rgb(255, 165, 188));
            } else {
                hintText.setText("还有");
                missTime.setTextColor(Color.rgb(100, 182, 255));
            }

            // A gap of 90 minutes gives hour 1 and minute 30, rendered as
            // <big>1</big>时<big>30</big>分钟. A gap of 45 gives hour 0, so the hour part is dropped
            // and only <big>45</big>分钟 remains.
            int mistiming = remainingMinute(orderDetail.getTime());
            int hour = mistiming / 60;
            int minute = mistiming % 60;
            StringBuilder builder = new StringBuilder();
            if (hour > 0) {
                builder.append("<big>").append(hour).append("</big>").append("时");
            }
            builder.append("<big>").append(minute).append("</big>").append("分钟");
            missTime.setText(Html.fromHtml(builder.toString()));
        }
    }

    /**
     * Builds the list header and footer by inflation and fills them from orderDetail, so it must
     * run after orderDetail and isMissed are set.
     */
    public void initView() {
        listView = (ListView) findViewById(R.id.lv_remind_detail_medicine);
        head = View.inflate(this, R.layout.remind_detail_head, null);
        time = (TextView) head.findViewById(R.id.text_remind_detail_time);
        name = (TextView) head.findViewById(R.id.text_remind_detail_name);
        title = (TextView) findViewById(R.id.text_title);
        title.setText("提醒详情");

        edit = (Button) findViewById(R.id.image_title_right);
        edit.setText("编辑");
        edit.setOnClickListener(this);

        eatTime = (TextView) head.findViewById(R.id.should_eat_time);
        hintText = (TextView) head.findViewById(R.id.hint_text);
        missTime = (TextView) head.findViewById(R.id.should_eat_time);
        ensure = (Button) findViewById(R.id.btn_remind_detail_ensure);
        noEat = (LinearLayout) head.findViewById(R.id.not_eat);
        hasEat = (LinearLayout) head.findViewById(R.id.has_eat);

        // Only one of not_eat and has_eat is made visible. The confirm button reads 已服用 when no
        // row exists yet and 取消 when it does.
        if (isMissed) {
            ensure.setText("已服用");
            noEat.setVisibility(View.VISIBLE);
        } else {
            ensure.setText("取消");
            hasEat.setVisibility(View.VISIBLE);
        }

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The dialog gets the default display width in pixels and this activity as its ShareTo, so
        // sharePhone, shareSms and shareWechat below receive its choices.
        shareDialog = new ShareDialog(this, R.style.dialog, display.getWidth());
        shareDialog.setShareTo(this);

        foot = View.inflate(this, R.layout.remind_detail_foot, null);
        advice = (TextView) foot.findViewById(R.id.text_remind_detail_advice);
        setDoHandler(this);

        // Header and footer are added before onCreate calls setAdapter, which older ListView
        // versions require. The header takes position 0, which onItemClick relies on.
        listView.addHeaderView(head);
        listView.addFooterView(foot);
        listView.setOnItemClickListener(this);

        // Null and empty advice both show the 无医嘱 text.
        if (orderDetail.getAdvice() != null && orderDetail.getAdvice().length() != 0) {
            advice.setText("医嘱：" + orderDetail.getAdvice());
        } else {
            advice.setText("医嘱：无医嘱");
        }

        name.setText(orderDetail.getName());
        time.setText("时间 " + TimeUtil.longToHourAndMin(orderDetail.getTime()));
    }

    /**
     * Always opens HomeActivity before the base class handles the back action, unlike
     * finishActivity, which does so only when isBack is set.
     */
    @Override
    public void goBack(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        super.goBack(view);
    }

    //打开分享对话框，或确认服药状态后关闭
    public void click(View view) {
        switch (view.getId()) {
            case R.id.btn_remind_detail_sms:
                shareDialog.show();
                break;
            case R.id.btn_remind_detail_ensure:
                // The row is written before the screen closes, so the state change is stored even
                // though the activity finishes right after. A dose taken stops today's alarm.
                if (isMissed) stopNotification();
                writeToMissed();
                finishActivity();

                break;
            default:
                break;
        }
    }

    /**
     * Runs after the confirm button. Without isBack the screen just finishes and the user returns
     * to whatever launched it.
     */
    public void finishActivity() {
        if (isBack) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Stops today's alarm for this record and dose time through a fresh AlarmSetting and
     * NotificationHelper. For repeating reminders it then schedules the same alarm for tomorrow,
     * so stopping today does not end the series.
     */
    public void stopNotification() {
        AlarmSetting alarmSetting = new AlarmSetting(this);
        NotificationHelper notificationHelper = new NotificationHelper(this);
        alarmSetting.stopTicker(orderDetail.getCreateAt(), TimeUtil.getDate(orderDetail.getTime()), notificationHelper);
        if (orderDetail.isRepeat()) {
            alarmSetting.startRepeatTickerTomorrow(orderDetail.getCreateAt(), TimeUtil.getDate(orderDetail.getTime()), notificationHelper);
        }
    }

    /**
     * 如果isMissed为true,把吃药记录插入到漏服记录表，否则，把该条漏服记录删除
     */
    public void writeToMissed() {

        Realm realm = Realm.getDefaultInstance();
        // Same lookup as isMissed: today's row for this record, patient and hour-minute.
        final MissedNotification missedNotification = realm.where(MissedNotification.class)
                .equalTo("createAt", orderDetail.getCreateAt())
                .equalTo("patientName", orderDetail.getName())
                .equalTo("takingTime", TimeUtil.longToHourAndMin(orderDetail.getTime()))
                .equalTo("insertTime", TimeUtil.getYearMonDay())
                .findFirst();

        //插入记录
        if (isMissed) {
            // The null check keeps an existing row from being duplicated. The new row is marked
            // read and stamped with today's date and the dose's hour-minute, so isMissed finds it
            // next time.
            if (missedNotification == null) {
                MissedNotification newMissedNotification = new MissedNotification();
                newMissedNotification.setCreateAt(orderDetail.getCreateAt());
                newMissedNotification.setInsertTime(TimeUtil.getYearMonDay());
                newMissedNotification.setIsRead(true);
                newMissedNotification.setPatientName(orderDetail.getName());
                newMissedNotification.setTakingTime(TimeUtil.longToHourAndMin(orderDetail.getTime()));
                // Insertion goes through RealmUtil rather than through the instance opened above.
                RealmUtil realmUtil = new RealmUtil(this);
                realmUtil.writeToRealm(newMissedNotification);
            }
        }
        //删除该条记录
        else {
            // Deletion must happen inside a write transaction. The object is deleted through the
            // same instance that found it, before that instance is closed.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (missedNotification != null) {
                        missedNotification.deleteFromRealm();
                    }
                }
            });
        }
        realm.close();
    }

    /**
     * The medicines and their counts are passed as two parallel lists. getOrderDetail fills them
     * together, so index i of one matches index i of the other.
     */
    public void setAdapter() {
        remindDetailAdapter = new RemindDetailAdapter(this, orderDetail.getMedicineList(), orderDetail.getMedicineCount());
        listView.setAdapter(remindDetailAdapter);
    }

    /**
     * Returns null when no MedicationRecord has this createdAt, and onCreate then uses an empty
     * OrderDetail. The name and time come from the caller, not the record; only the phone, advice,
     * flags, type and medicines are read from Realm.
     */
    public OrderDetail getOrderDetail(String createdAt, String time, String name) {
        RealmUtil realmUtil = new RealmUtil(this);
        MedicationRecord record = realmUtil.getRealm().where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        OrderDetail orderDetail;
        //转为orderDetail对象
        if (record == null) {
            orderDetail = null;
        } else {
            orderDetail = new OrderDetail();
            orderDetail.setPhone(record.getPatient().getMobile());
            // Type 4 records keep only advice, id, name, time and phone. No medicines, repeat flag
            // or type are copied, so their list is empty and stopNotification never schedules
            // tomorrow for them.
            if (record.getRecordType() == 4) {
                orderDetail.setAdvice(record.getAdvice());
                orderDetail.setCreateAt(createdAt);
                orderDetail.setName(name);
                orderDetail.setTime(TimeUtil.getStringToDate(time));
            } else {
                List<MedicineItem> medicineItems = record.getMedicineItemRealmList();
                String advice = record.getAdvice();
                boolean isRepeat = record.isRepeat();
                boolean isAuto = record.isAutoSMS();
                String createAt = record.getCreatedAt();
                orderDetail.setIsRepeat(isRepeat);
                orderDetail.setCreateAt(createAt);
                orderDetail.setName(name);
                orderDetail.setTime(TimeUtil.getStringToDate(time));
                orderDetail.setAuto(isAuto);
                orderDetail.setAdvice(advice);
                orderDetail.setType(record.getRecordType());
                // A medicine is kept when its times string contains the dose's hour-minute text as
                // a substring; for example, an HM of 08:00 matches a times value holding 08:00 and
                // 20:00. Each match appends its count and its medicine together.
                final String HM = TimeUtil.getHourAndMin(time);
                for (MedicineItem medicineItem : medicineItems) {
                    String times = medicineItem.getTimes();
                    if (times.contains(HM)) {
                        int count = medicineItem.getCount();
                        orderDetail.getMedicineCount().add(String.valueOf(count));
                        orderDetail.getMedicineList().add(medicineItem.getMedicine());
                    }
                }
            }

        }
        return orderDetail;
    }


    private static final String APP_ID = "YOUR_WECHAT_APP_ID";  //appid
    /**
     * Created lazily by regToWx on the first WeChat share and reused afterwards.
     */
    private IWXAPI iwxapi; //发送信息对象

    /**
     * Creates the WeChat API object with signature checking enabled and registers the app id
     * before any request is sent.
     */
    private void regToWx() {
        iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true); //初始化一个WXAPIFactory
        iwxapi.registerApp(APP_ID); //将appid注册到微信
    }

    /**
     * Sends plain text to a WeChat chat session. The current time in milliseconds serves as the
     * request's transaction id, and the same text is also used as the description.
     */
    public void shareText(String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        iwxapi.sendReq(req);
    }

    /**
     * Joins the medicines as name(count unit), separated by 、 with the last one ending in 。; for
     * two medicines this gives A(1片)、B(2粒)。 An empty list adds no medicine text. The patient name
     * is read from the header TextView.
     */
    public String smsShareText() {
        List<String> counts = orderDetail.getMedicineCount();
        List<Medicine> medicineList = orderDetail.getMedicineList();
        String medicineInfo = "";
        for (int i = 0; i < medicineList.size(); i++) {
            Medicine medicine = medicineList.get(i);
            if (i == medicineList.size() - 1) {
                medicineInfo = medicineInfo + medicine.getName() + "(" + counts.get(i) + medicine.getUnit() + ")" + "。";
            } else {
                medicineInfo = medicineInfo + medicine.getName() + "(" + counts.get(i) + medicine.getUnit() + ")" + "、";
            }
        }
        return TimeUtil.longToHourAndMin(orderDetail.getTime()) + " " + name.getText().toString() + "该服药啦~!" + medicineInfo;
    }

    /**
     * Puts each medicine on its own line as name(count unit) followed by its remarks, then appends
     * the advice after the last line.
     */
    public String wxShareText() {
        String advice = orderDetail.getAdvice();
        List<String> counts = orderDetail.getMedicineCount();
        List<Medicine> medicineList = orderDetail.getMedicineList();
        String medicineInfo = "";
        for (int i = 0; i < medicineList.size(); i++) {
            Medicine medicine = medicineList.get(i);
            medicineInfo = medicineInfo + medicine.getName() + "(" + counts.get(i) + medicine.getUnit() + ")" + medicine.getRemarks() + "\n";
        }
        return TimeUtil.longToHourAndMin(orderDetail.getTime()) + " " + name.getText().toString() + "该服药啦~！\n" + medicineInfo + advice;
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_COMM:
                break;
            case BaseResp.ErrCode.ERR_OK:
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
        }

    }

    /**
     * Opens the dialler with the patient's phone number filled in, rather than placing the call.
     */
    @Override
    public void sharePhone() {
        String number = orderDetail.getPhone();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void shareWechat() {
        if (iwxapi == null) {
            regToWx();
        }
        shareText(wxShareText());
    }

    /**
     * Opens an SMS composer addressed to the patient's phone, with the reminder text prefilled
     * through the sms_body extra.
     */
    @Override
    public void shareSms() {
        Uri smsToUri = Uri.parse("smsto:" + orderDetail.getPhone());
        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body", smsShareText());
        startActivity(mIntent);
    }

    /**
     * Each handled message refreshes the countdown and asks for the same message again in 10000
     * ms, so the header keeps updating while the screen is open.
     */
    @Override
    public void doMessage(Message msg) {
        refresh();
        handlerMessage(1, 10000);
    }

    /**
     * Handles only the title's edit button. The record's current type is read from Realm at click
     * time and decides which editor opens; if the record no longer exists, nothing happens.
     */
    @Override
    public void onClick(View v) {
        String createdAt = orderDetail.getCreateAt();
        Realm realm = Realm.getDefaultInstance();
        MedicationRecord record = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
        if (record != null) {
            Intent intent = new Intent();
            int aim = record.getRecordType();
            intent.putExtra("createdAt", createdAt);
            intent.putExtra("goMain", isBack);
            startActivity(aim, intent);
        }
        realm.close();
    }

    /**
     * Types 1 to 4 map to the four editor screens. Any other type returns without starting or
     * finishing anything, while a match replaces this screen with the editor.
     */
    public void startActivity(int aim, Intent intent) {
        switch (aim) {
            case 1:
                intent.setClass(this, OneDetailActivity.class);
                break;
            case 2:
                intent.setClass(this, TwoDetailActivity.class);
                break;
            case 3:
                intent.setClass(this, ThreeDetailActivity.class);
                break;
            case 4:
                intent.setClass(this, FourDetailActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
        finish();
    }

    /**
     * Positions count the header as 0 and the footer as one past the last medicine. With three
     * medicines, rows 1 to 3 map to adapter items 0 to 2, and position 4, the footer, is ignored.
     * The detail dialog opens only when the medicine has non-empty remarks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //位置 0 是 head view
        if (position != 0 && position <= remindDetailAdapter.getCount()) {
            int index = position - 1;
            Medicine medicine = remindDetailAdapter.getItem(index);
            if (medicine != null) {
                String remarks = medicine.getRemarks();
                if (remarks != null && remarks.length() > 0) {
                    new MedicineDialog(this, medicine).show();
                }
            }
        }
    }

}
