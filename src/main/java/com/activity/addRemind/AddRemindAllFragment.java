/*
 * Lists stored medication records and opens a detail screen for the tapped one. On every resume,
 * readRemind queries all records from Realm inside a transaction and hands an UPDATE_UI message to
 * handlerMessage. doMessage then drops unusable records, keeps the filtered list in the list field
 * and feeds it to the adapter. Item clicks read that same list field, so positions line up with
 * the filtered rows. A long press sends OPEN_DELETE, which opens a confirmation dialog. The
 * hierarchy listener shows the hint text whenever the ListView has no child views.
 */
package com.activity.addRemind;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.addRemind.four.FourDetailActivity;
import com.activity.addRemind.one.OneDetailActivity;
import com.activity.addRemind.three.ThreeDetailActivity;
import com.activity.addRemind.two.TwoDetailActivity;
import com.adapter.AllRemindAdapter;
import com.dialog.CustomAlertDialog;
import com.fenrozo.siping.TorviTra.R;
import com.umeng.analytics.MobclickAgent;
import com.util.RealmUtil;
import com.util.TimeUtil;
import com.torvitra.BaseFragment;
import com.torvitra.DoHandler;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import realm.manager.MedicationRecord;

public class AddRemindAllFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,DoHandler,ViewGroup.OnHierarchyChangeListener{
    ListView listView;
    TextView hint;
    AllRemindAdapter allRemindAdapter;
    CustomAlertDialog customAlertDialog;
    List<MedicationRecord> list;
    Realm realm;

    /**
     * Message codes handled in doMessage: OPEN_DELETE carries the pressed position in arg1, and
     * UPDATE_UI carries the record list in obj.
     */
    public static final int OPEN_DELETE = 100;
    public static final int UPDATE_UI = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_remind_all,container,false);
        initView(view);
        initHandler();
        setDoHandler(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void dismissAllDialog() {
        // The dialog is only dismissed when it exists and is showing, so this is harmless to call
        // at any time.
        if(customAlertDialog != null && customAlertDialog.isShowing()){
            customAlertDialog.dismiss();
        }
    }

    @Override
    public void removeAllHandlerNeed() {

    }

    @Override
    public void initDialog() {
        // The dialog is created lazily and reused, so repeated calls never stack dialogs.
        if(customAlertDialog == null){
            customAlertDialog = new CustomAlertDialog(getActivity());
        }
    }

    public void initView(View view){
        // The same Realm instance is shared with the adapter and used by readRemind.
        realm = Realm.getDefaultInstance();
        hint = (TextView)view.findViewById(R.id.add_remind_all_hint);
        listView = (ListView)view.findViewById(R.id.add_remind_all_listView);
        allRemindAdapter = new AllRemindAdapter(getActivity(),realm);
        listView.setAdapter(allRemindAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnHierarchyChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ztx_page_remind_list");
        // Re-reading on every resume makes the list reflect records added or changed in the
        // chooser and detail screens.
        readRemind();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ztx_page_remind_list");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(getActivity() != null){
            Intent intent = new Intent();
            // i indexes the filtered list set by UPDATE_UI, so list must have been filled before
            // the first tap.
            String id = list.get(i).getCreatedAt();
            // Records with a null or empty createdAt get no detail screen, because that value is
            // the only key passed on.
            if(id != null && !"".equals(id)){
                int aim = list.get(i).getRecordType();
                intent.putExtra("createdAt",id);
                startActivity(aim,intent);
            }
        }
    }

    /**
     * Maps record type 1 to 4 onto its detail activity. For example, type 3 opens
     * ThreeDetailActivity. Any other type returns before anything starts.
     */
    public void startActivity(int aim,Intent intent){
        switch (aim){
            case 1:
                intent.setClass(getActivity(),OneDetailActivity.class);
                break;
            case 2:
                intent.setClass(getActivity(),TwoDetailActivity.class);
                break;
            case 3:
                intent.setClass(getActivity(),ThreeDetailActivity.class);
                break;
            case 4:
                intent.setClass(getActivity(),FourDetailActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Message message = new Message();
        message.what = OPEN_DELETE;
        message.arg1 = i;
        handlerMessage(message);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void doMessage(Message message) {
        switch(message.what){
            case OPEN_DELETE:
                // The dialog only opens if initDialog has already created it and it is not on
                // screen, which prevents a second copy. arg1 is not read here.
                if(customAlertDialog != null && !customAlertDialog.isShowing()){
                    customAlertDialog.setMessage("是否确认删除该提醒？")
                            .setPositive("确定", new CustomAlertDialog.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).setNegative("取消",null);
                    customAlertDialog.show();
                }
                break;
            case UPDATE_UI:
                list = (List<MedicationRecord>)message.obj;
                // Records to drop are gathered first and removed after the loop. Removing inside
                // the for-each would throw ConcurrentModificationException.
                List<MedicationRecord> removeList = new ArrayList<>();
                if(list != null){
                    for(MedicationRecord medicationRecord : list){
                        String id = medicationRecord.getCreatedAt();
                        // getCreatedAt must not return null here, or equals throws. An id of "0"
                        // or "" is dropped.
                        if(id.equals("0") || id.length() == 0){
                            removeList.add(medicationRecord);
                            continue;
                        }

                        if(medicationRecord.getPatient() == null){
                            removeList.add(medicationRecord);
                            continue;
                        }

                        // The checks run in order, so the get(0) below is only reached when the
                        // item list is non-null and non-empty.
                        if(medicationRecord.getMedicineItemRealmList() == null ||
                                medicationRecord.getMedicineItemRealmList().size() == 0){
                            removeList.add(medicationRecord);
                            continue;
                        }

                        String time = medicationRecord.getMedicineItemRealmList().get(0).getTimes();
                        // Only type 4 records are time-checked, using the first item's times. If
                        // TimeUtil.isBeforeNow reports that time as past, the record is dropped.
                        if(medicationRecord.getRecordType() == 4 && TimeUtil.isBeforeNow(time)){
                            removeList.add(medicationRecord);
                            continue;
                        }
                    }
                    for(MedicationRecord medicationRecord : removeList){
                        list.remove(medicationRecord);
                    }
                }
                // A null list is passed to the adapter unchanged.
                allRemindAdapter.setList(list);
                allRemindAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    public void readRemind(){
        realm.executeTransaction(new Realm.Transaction(){
            @Override
            public void execute(Realm realm){
                Message message = new Message();
                // The query runs inside a write transaction on this fragment's Realm, and the
                // results object is handed over in the message.
                message.obj = RealmUtil.getAllMedicationRecord(realm);
                message.what = UPDATE_UI;
                handlerMessage(message);
            }
        });
    }

    @Override
    public void onChildViewAdded(View view, View view1) {
        // getChildCount counts the row views currently attached, not data items. The hint is
        // therefore visible whenever no rows are laid out.
        if(listView.getChildCount() == 0){
            hint.setVisibility(View.VISIBLE);
        }else{
            hint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChildViewRemoved(View view, View view1) {
        // The same check runs on removal, so the hint reappears once the last row view is
        // detached.
        if(listView.getChildCount() == 0){
            hint.setVisibility(View.VISIBLE);
        }else{
            hint.setVisibility(View.GONE);
        }
    }
}
