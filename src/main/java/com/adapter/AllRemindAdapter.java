/*
 * Lists medication reminder records from Realm, one row each, and lets the user switch a reminder
 * on or off. Rows of record type 4 show a time and no switch; other rows show the medicine names
 * and a switch that is on when status is 1. Toggling sends the new status to the server through
 * NetworkManager.setStatue while a loading dialog shows. Each outcome is posted to handler, and on
 * success setAlarm writes the status to the Realm record and creates or cancels its notifications.
 */
package com.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;

import com.activity.start.LoginActivity;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.net.NetworkManager;
import com.util.AlarmSetting;
import com.util.CreateNotification;
import com.util.HttpResultProcess;
import com.util.Installation;
import com.util.NetworkUtil;
import com.util.ToastUtil;
import com.view.togglebutton.zcw.togglebutton.ToggleButton;
import com.milato.AllRemindTag;

import db.manager.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;
import java.util.Map;

import realm.manager.MedicationRecord;
import realm.manager.MedicineItem;
import realm.manager.NotificationId;

/**
 * 类的作用：所有提醒
 */
public class AllRemindAdapter extends BaseAdapter {

    Context context;
    List<MedicationRecord> list;
    /**
     * Realm used by setAlarm for its write transaction; setAlarm does nothing while this or
     * context is null.
     */
    Realm realm;
    /**
     * Created on the first toggle and then reused for every later request.
     */
    Dialog loadingDialog;

    NotificationHelper helper;
    CreateNotification createNotification;

    public AllRemindAdapter(Context context, Realm realm) {
        this.context = context;
        this.realm = realm;
        helper = new NotificationHelper(context);
        createNotification = new CreateNotification(context);
    }

    public void setList(List<MedicationRecord> list) {
        this.list = list;
    }


    @Override
    public int getCount() {
        int count = 0;
        if (list != null) {
            if (list.size() > 0) {
                // Only the first record is checked, so the whole list counts as zero rows once
                // that record is no longer valid.
                MedicationRecord record = list.get(0);
                if (record != null) {
                    //记录可能已被删除，先检查是否仍然有效
                    if (record.isValid()) {
                        count = list.size();
                    }
                }
            }

        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AllRemindTag tag;
        if (view == null) {
            view = View.inflate(context, R.layout.listview_item_all_remind, null);
            tag = new AllRemindTag();
            tag.initView(view);
            view.setTag(tag);
        } else {
            tag = (AllRemindTag) view.getTag();
        }

        final MedicationRecord record = list.get(i);
        tag.setWho(record.getPatient().getName());
        tag.setCategory(record.getRecordType());

        // Type 4 rows need at least one medicine item whose times string has 16 or more
        // characters, since its first 16 characters are shown.
        if (record.getRecordType() == 4) {
            tag.toggleButton.setVisibility(View.GONE);
            MedicineItem medicineItem = record.getMedicineItemRealmList().get(0);
            tag.setMedicines(medicineItem.getTimes().substring(0, 16));
        } else {
            tag.setMedicines(getMedicines(record.getMedicineItemRealmList()));
            tag.toggleButton.setVisibility(View.VISIBLE);
            // A recycled switch may still hold the listener of the record it showed before. That
            // listener is removed before the switch is set to this record's status, and a listener
            // bound to this record is attached afterwards.
            tag.toggleButton.setOnToggleChanged(null);
            if (record.getStatus() == 1) {
                tag.toggleButton.setToggle(true);
            } else {
                tag.toggleButton.setToggle(false);
            }

            tag.toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                @Override
                public void onToggle(boolean on) {
                    // On maps to status 1 and off to status 0, matching the check above.
                    updateStatus(record, on ? 1 : 0);
                }
            });
        }
        return view;
    }

    private void updateStatus(final MedicationRecord record, final int status) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(context, R.style.Translucent_NoTitle);
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.dialog_loading);
                loadingDialog.setCanceledOnTouchOutside(false);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            // The request carries the device info from Installation plus the record's createdAt
            // key, its type, the new status and the patient's name and mobile.
            Map<String, String> map = Installation.getPhoneInfo();
            map.put("createdAt", record.getCreatedAt());
            map.put("recordType", String.valueOf(record.getRecordType()));
            map.put("status", String.valueOf(status));
            map.put("patientName", record.getPatient().getName());
            map.put("mobile", record.getPatient().getMobile());

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams(map);

            // Each callback turns its outcome into a Message: what 0 for failure, 1 for success
            // and -1 when not logged in. Error is handled as a failure.
            NetworkManager.setStatue(client, params, new HttpResultProcess() {
                @Override
                public void failed(String message) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }

                @Override
                public void succeed(String message, String data) {
                    Message msg = new Message();
                    msg.what = 1;
                    // On success, obj holds the record's createdAt and arg1 holds the requested
                    // status, because setAlarm looks the record up again by createdAt.
                    msg.obj = record.getCreatedAt();
                    msg.arg1 = status;
                    handler.sendMessage(msg);
                }

                @Override
                public void error(String message) {
                    failed(message);
                }

                @Override
                public void noLogin(String message) {
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }
            });
        } else {
            // Redraws the row so the switch goes back to the stored status.
            notifyDataSetChanged();
            ToastUtil.show(context, "请检查网络");
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that created the adapter. The dialog is dismissed first for every outcome.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // obj is the record's createdAt only when what is 1; for 0 and -1 it is the server
            // message, and arg1 is set only on success.
            String createdAt = (String) msg.obj;
            int toggle = msg.arg1;

            switch (msg.what) {
                case 0:
                    // Redrawing rebinds the switch to the unchanged stored status, undoing the
                    // user's toggle.
                    notifyDataSetChanged();
                    ToastUtil.show(context, (String) msg.obj);
                    break;
                case 1:
                    setAlarm(createdAt, toggle);
                    break;

                case -1:
                    notifyDataSetChanged();
                    showLoginDialog((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    private void showLoginDialog(String msg) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle("提示").setMessage(msg);
        dialog.setPositive("去登录", new CustomAlertDialog.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button opens LoginActivity.
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        }).setNegative("取消", null);
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    private void setAlarm(String createdAt, int toggle) {
        if (realm != null && context != null) {
            // The status write and the notification changes happen in one transaction. The record
            // is found again by createdAt rather than reusing the one captured by the row.
            realm.beginTransaction();
            MedicationRecord record = realm.where(MedicationRecord.class).equalTo("createdAt", createdAt).findFirst();
            if (record != null) {
                record.setStatus(toggle);
                if (toggle == 1) {
                    createNotification.createNotification(realm, record);
                } else {
                    // Alarms are stopped before the notification id list is cleared, because
                    // stopAlarm reads the ids from that list.
                    stopAlarm(record);
                    helper.deleteNotification(record.getCreatedAt());
                    record.getNotificationIdRealmResults().clear();
                }
            }
            realm.commitTransaction();
        }
    }

    /**
     * Stops the alarm for each notification id stored on the record.
     */
    private void stopAlarm(MedicationRecord record) {
        AlarmSetting setting = new AlarmSetting(context);
        RealmList<NotificationId> realmList = record.getNotificationIdRealmResults();
        for (NotificationId notificationId : realmList) {
            setting.stopTicker(notificationId.getId());
        }
    }


    /**
     * Joins medicine names with 、, so items for A and B give "A、B". A null item, an item without a
     * medicine, or a null list makes the whole result empty.
     */
    private String getMedicines(RealmList<MedicineItem> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MedicineItem item = items.get(i);
                if (item == null) {
                    return "";
                } else {
                    if (item.getMedicine() == null) {
                        return "";
                    } else {
                        if (i != 0) {
                            sb.append("、");
                        }
                        sb.append(item.getMedicine().getName());
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }
}
