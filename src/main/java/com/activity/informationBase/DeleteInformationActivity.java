/*
 * Shows one stored patient or medicine, chosen by the "type" and "name" intent extras, and lets
 * the user edit or delete it. Save and delete both go through netUpdate, which picks the server
 * call from type and from the doing field that click sets. Only when the reply reaches onSuccess
 * is the same change applied to local Realm by updateRealm, after which the screen closes. For
 * medicines the name box is also an autocomplete: the activity's own TextWatcher callbacks request
 * a drug list by first character, succeed parses it and posts it to doMessage, which refills the
 * adapter. Picking a suggestion then copies that drug's contraindication text and id.
 */
package com.activity.informationBase;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adapter.FilterAdapter;
import com.dialog.CustomAlertDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.model.DrugResult;
import com.model.UpdateMedicineModel;
import com.model.UpdatePatientModel;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.HttpResultProcess;
import com.util.Installation;
import com.util.MainUtil;
import com.util.NetworkUtil;
import com.util.RealmUtil;
import com.util.ToastUtil;
import com.view.RemindSpacePicker;
import com.torvitra.BaseActivity;
import com.torvitra.DoHandler;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import realm.manager.Medicine;
import realm.manager.Patient;

/**
 * 删除修改页面
 */
public class DeleteInformationActivity extends BaseActivity implements HttpRequestHandler,
        TextWatcher, DoHandler, AdapterView.OnItemClickListener, HttpResultProcess {

    private TextView nameHint, infoHint, remarkHint;
    private AutoCompleteTextView name;
    private EditText info, remark;
    private TextView wordsNumber;
    private Button delete;

    private String type;
    private CustomAlertDialog customAlertDialog;
    /**
     * oldRealmObj is the stored Patient or Medicine loaded in setView; newRealmObj holds the edit
     * model built by update and read back by updateRealm after the server accepts it.
     */
    private RealmObject newRealmObj, oldRealmObj;
    private RealmUtil realmUtil;
    private TextView title;
    Button save;
    TextView unit;
    private ImageView next;
    private RemindSpacePicker remindSpacePicker;
    private String[] array;
    FilterAdapter<String> arrayAdapter;
    List<String> drugNames;
    DrugResult drugResult;
    /**
     * Server id of the drug picked from the suggestions; 0 means none, and every name edit resets
     * it to 0, so it only survives when the pick is the last change before saving.
     */
    int drugId = 0;
    Realm realm;
    /**
     * True when the name box was empty just before the current edit, which tells onTextChanged
     * that a fresh first character needs a new drug list.
     */
    boolean isLoad = false;
    private String strPatient = "patient";
    private String strMedicine = "medicine";
    /**
     * Lets the very first name edit fetch a list even though the box already holds the stored
     * medicine name, where isLoad is false and the length is rarely 1.
     */
    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delect_information);
        initView();
        // The fields stay unfilled when the "name" extra is absent, because setView does nothing
        // without itemName.
        if (getIntent() != null) {
            // Opened here and kept for the life of the screen because the objects read in setView
            // come from it; onDestroy closes it.
            realm = Realm.getDefaultInstance();
            realmUtil = new RealmUtil(this);
            Bundle bundle = getIntent().getExtras();
            type = bundle.getString("type", null);
            itemName = bundle.getString("name", null);
            setView();
        }
        setDoHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    public void initView() {
        nameHint = (TextView) findViewById(R.id.text_delete_information_name_hint);
        infoHint = (TextView) findViewById(R.id.text_delete_information_info_hint);
        remarkHint = (TextView) findViewById(R.id.text_delete_information_remark_hint);
        name = (AutoCompleteTextView) findViewById(R.id.edit_delete_information_name);
        info = (EditText) findViewById(R.id.edit_delete_information_info);
        remark = (EditText) findViewById(R.id.edit_delete_information_remark);
        wordsNumber = (TextView) findViewById(R.id.text_delete_information_text_number);
        delete = (Button) findViewById(R.id.btn_delete_information_delete);
        title = (TextView) findViewById(R.id.text_title);
        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        // The counter shows the remark length out of 140, the same cap the patient branch sets
        // with its LengthFilter.
        remark.addTextChangedListener(textWatcher);
        next = (ImageView) findViewById(R.id.image_delete_information_chose_units);
        unit = (TextView) findViewById(R.id.medicine_unit);
    }

    public void setView() {
        // Both branches cast and read the object found by itemName, so the name must match a
        // stored record; a type other than patient or medicine leaves the layout's defaults
        // untouched.
        if (itemName != null) {

            //如果是用药人详情
            if (type != null && type.equals(strPatient)) {
                setPageName("ztx_page_patient_detail");
                title.setText("用药人详情");
                Patient patient = RealmUtil.getPatient(realm, itemName);
                oldRealmObj = patient;
                nameHint.setText("姓名");
                infoHint.setText("电话");
                remarkHint.setText("备注");
                name.setText(patient.getName());
                info.setText(patient.getMobile());
                info.setEnabled(true);
                remark.setText(patient.getRemarks());
                remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
                name.setHint(R.string.hint_patient_name);
                info.setHint(R.string.hint_patient_phone);
                remark.setHint(R.string.hint_patient_remark);
                delete.setText("删除用药人");
                wordsNumber.setText(remark.length() + "/140");
                //如果是药品详情
            } else if (type != null && type.equals(strMedicine)) {
                setPageName("ztx_page_medicine_detail");
                title.setText("药品详情");
                Medicine medicine = RealmUtil.getMedicine(realm, itemName);
                oldRealmObj = medicine;
                nameHint.setText("药品名称");
                infoHint.setText("计量单位");
                remarkHint.setText("禁忌");
                // For medicines the remark holds contraindications, which come from the picked
                // drug in onItemClick rather than from typing.
                remark.setEnabled(false);
                name.setText(medicine.getName());
                name.setHint(R.string.hint_add_medicine);
                // The autocomplete listeners are attached only after the stored name is put in the
                // box, so filling the screen neither requests a drug list nor clears the remark.
                name.addTextChangedListener(this);
                name.setOnItemClickListener(this);
                arrayAdapter = new FilterAdapter<>(this, R.layout.adapter_add_event, drugNames);
                name.setAdapter(arrayAdapter);
                remark.setHint("");
                unit.setText(medicine.getUnit());
                // The unit changes only through the picker opened by tapping the row; its
                // onComplete writes the chosen option into this label, and update reads it from
                // there.
                unit.setEnabled(false);
                remark.setText(medicine.getRemarks());
                delete.setText("删除药品");
                wordsNumber.setVisibility(View.GONE);
                next.setVisibility(View.VISIBLE);
                array = getResources().getStringArray(R.array.units);
                remindSpacePicker = new RemindSpacePicker(this, array);
                remindSpacePicker.setOnComplete(onComplete);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_delete_information);
                linearLayout.setClipChildren(false);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remindSpacePicker.show();
                    }
                });
            }
        }
    }

    RemindSpacePicker.OnComplete onComplete = new RemindSpacePicker.OnComplete() {
        @Override
        public void onComplete(int index, String option) {
            unit.setText(option);
        }
    };

    /**
     * Click handler for the layout's views; the two buttons first record in doing which action is
     * under way, because netUpdate and updateRealm branch on that string and do not receive it as
     * an argument.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.edit_delete_information_name:
                name.setCursorVisible(true);
                break;
            case R.id.edit_delete_information_info:
                info.setCursorVisible(true);
                break;
            case R.id.edit_delete_information_remark:
                remark.setCursorVisible(true);
                break;
            case R.id.btn_delete_information_delete:
                doing = "delete";
                delete();
                break;
            case R.id.image_title_right:
                doing = "update";
                update();
                break;
            default:
                break;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            wordsNumber.setText(s.toString().length() + "/" + 140);
        }
    };
    String itemName;

    /**
     * Checks the untrimmed name length against the limit for the current type: over 140 characters
     * for a patient or over 15 for a medicine is rejected with a toast, so a 16-character medicine
     * name fails while exactly 15 passes; type must be non-null here.
     */
    public boolean textLength() {
        boolean flg = false;
        if (type.equals(strPatient) && name.getText().length() > 140) {
            MainUtil.makeShortToast(DeleteInformationActivity.this, "姓名长度应小于140");
        } else if (type.equals(strMedicine) && name.getText().length() > 15) {
            MainUtil.makeShortToast(DeleteInformationActivity.this, "药品名长度应小于15");
        } else {
            flg = true;
        }
        return flg;
    }

    public void update() {
        // A blank name stops here, and the toast reuses the field's on-screen label, such as the
        // name or medicine-name hint.
        if (name.getText() == null || name.getText().toString().trim().equals("")) {
            MainUtil.makeShortToast(DeleteInformationActivity.this, "请输入" + nameHint.getText());
        } else {
            if (textLength()) {

                final String changeName = name.getText().toString().trim();
                final String changeInfo = info.getText().toString().trim();
                final String changeRemark = remark.getText().toString().trim();

                if (type != null && type.equals(strPatient)) {
                    // An existing name is rejected only when it differs from the record's current
                    // name, so saving "A" unchanged as "A" passes, while renaming "A" to an
                    // already stored "B" is refused.
                    if (realmUtil.isExistPatient(changeName) && !changeName.equals(((Patient) oldRealmObj).getName())) {
                        MainUtil.makeShortToast(DeleteInformationActivity.this, "输入的用药人已存在");
                    } else {
                        UpdatePatientModel updatePatientModel = new UpdatePatientModel();
                        updatePatientModel.setName(changeName);
                        updatePatientModel.setRemarks(changeRemark);
                        updatePatientModel.setMobile(changeInfo);
                        // The name the record had when loaded is sent as oldName next to the new
                        // values, so the request carries both the old and the new name.
                        updatePatientModel.setOldName(((Patient) oldRealmObj).getName());
                        newRealmObj = updatePatientModel;
                        netUpdate(newRealmObj);
                    }
                } else if (type != null && type.equals(strMedicine)) {
                    if (realmUtil.hasExistMedicine(changeName) && !changeName.equals(((Medicine) oldRealmObj).getName())) {
                        MainUtil.makeShortToast(DeleteInformationActivity.this, "输入的药品名已存在");
                    } else {
                        UpdateMedicineModel medicine = new UpdateMedicineModel();
                        medicine.setName(changeName);
                        medicine.setUnit(unit.getText().toString());
                        medicine.setRemarks(changeRemark);
                        medicine.setOldName(((Medicine) oldRealmObj).getName());
                        newRealmObj = medicine;
                        netUpdate(newRealmObj);
                    }
                }
            }
        }
    }

    private String doing;

    /**
     * Sends the request matching type and doing, with this as the reply handler so the outcome
     * arrives in onSuccess, onFailure or tokenFailure. For updates the argument is the edit model
     * from update; for deletes it is the stored object itself, and only its name is sent. With no
     * network only a toast appears and nothing changes locally.
     */
    public void netUpdate(RealmObject realmObject) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The progress dialog opened here is dismissed by each of the three reply callbacks.
            showDialog();
            RequestParams params = Installation.getRequestParams();
            if (type.equals(strPatient)) {
                if (doing.equals("update")) {
                    UpdatePatientModel patient = (UpdatePatientModel) realmObject;
                    params.put("mobile", patient.getMobile());
                    params.put("name", patient.getName());
                    params.put("remarks", patient.getRemarks());
                    params.put("oldName", patient.getOldName());
                    NetworkManager.ChangePatient(this, params, this);
                } else if (doing.equals("delete")) {
                    params.put("name", ((Patient) realmObject).getName());
                    NetworkManager.DelPatient(this, params, this);
                }
            } else if (type.equals(strMedicine)) {
                if (doing.equals("update")) {
                    UpdateMedicineModel medicine = ((UpdateMedicineModel) realmObject);
                    params.put("name", medicine.getName());
                    params.put("unit", medicine.getUnit());
                    params.put("remarks", medicine.getRemarks());
                    params.put("oldName", medicine.getOldName());
                    // drugNameId is 0 unless a suggestion was picked after the last name edit.
                    params.put("drugNameId", drugId);
                    NetworkManager.ChangeMedicine(this, params, this);
                } else if (doing.equals("delete")) {
                    params.put("name", ((Medicine) realmObject).getName());
                    NetworkManager.DelMedicine(this, params, this);
                }
            }
        } else {
            ToastUtil.show(this, "请检查网络");
        }
    }

    /**
     * A patient or medicine still used by a reminder cannot be deleted; otherwise a confirmation
     * dialog appears and the request is sent only from its positive button.
     */
    public void delete() {
        if (type != null && type.equals(strPatient)) {
            Patient patient = (Patient) oldRealmObj;
            if (realmUtil.isExistPatientRecord(patient.getName())) {
                MainUtil.makeShortToast(this, "该用药人已经被设置过用药提醒了，请先删除与该用药人的用药提醒。");
            } else {
                createDialog(getString(R.string.hint_delete_patient));
            }
        } else if (type != null && type.equals(strMedicine)) {
            Medicine medicine = (Medicine) oldRealmObj;
            if (realmUtil.isExistMedicine(medicine.getName())) {
                MainUtil.makeShortToast(this, "该药品已经被设置过用药提醒了，请先删除与该用药人的用药提醒。");
            } else {
                createDialog(getString(R.string.hint_delete_medicine));
            }
        }
    }

    public void createDialog(String message) {
        // One dialog instance is reused, and a second tap while it is showing does nothing, so
        // confirmations never stack.
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(this);
        }
        if (!customAlertDialog.isShowing()) {
            customAlertDialog.setTitle("提示").setMessage(message).setNegative("取消", null).setPositive("确定", new CustomAlertDialog.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // click set doing to "delete" before this dialog appeared, so netUpdate sends
                    // the delete request for the loaded object.
                    netUpdate(oldRealmObj);
                }
            }).show();
        }
    }

    /**
     * Applies the change the server accepted to local Realm. An update copies fields from
     * newRealmObj onto the loaded object inside a transaction, so the existing record keeps its
     * identity. A delete looks the record up again by itemName and removes it. Both rely on type
     * and doing still holding the values used for the request.
     */
    public void updateRealm() {
        // A separate instance is opened for these writes and closed at the end of the method.
        Realm realm = Realm.getDefaultInstance();
        if (type.equals(strMedicine)) {
            if (doing.equals("update")) {
                UpdateMedicineModel newMedicine = (UpdateMedicineModel) newRealmObj;
                Medicine medicine = (Medicine) oldRealmObj;
                realm.beginTransaction();
                medicine.setName(newMedicine.getName());
                medicine.setUnit(newMedicine.getUnit());
                medicine.setRemarks(newMedicine.getRemarks());
                realm.commitTransaction();
                MainUtil.makeShortToast(DeleteInformationActivity.this, "更新药品成功");
            } else {
                realm.beginTransaction();
                Medicine medicine = realm.where(Medicine.class).equalTo("name", itemName).findFirst();
                medicine.deleteFromRealm();
                realm.commitTransaction();
                MainUtil.makeShortToast(DeleteInformationActivity.this, "删除药品成功");
            }
        } else if (type.equals(strPatient)) {
            if (doing.equals("update")) {
                UpdatePatientModel newPatient = (UpdatePatientModel) newRealmObj;
                Patient patient = (Patient) oldRealmObj;
                realm.beginTransaction();
                patient.setName(newPatient.getName());
                patient.setMobile(newPatient.getMobile());
                patient.setRemarks(newPatient.getRemarks());
                realm.commitTransaction();
                MainUtil.makeShortToast(DeleteInformationActivity.this, "更新用药人成功");
            } else {
                realm.beginTransaction();
                Patient patient = realm.where(Patient.class).equalTo("name", itemName).findFirst();
                patient.deleteFromRealm();
                realm.commitTransaction();
                MainUtil.makeShortToast(DeleteInformationActivity.this, "删除用药人成功");
            }
        }
        realm.close();
    }

    @Override
    public void onSuccess(String message, Object data) {
        // The local change happens only after the server reports success, so a failed request
        // leaves Realm as it was.
        dismissAllDialog();
        updateRealm();
        finish();
    }

    @Override
    public void onFailure(String error) {
        dismissAllDialog();
        ToastUtil.show(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        dismissAllDialog();
        showLoginDialog(error);
    }

    /**
     * These three callbacks watch the medicine name box. Here the old text decides: isLoad records
     * whether it was empty, and any edit clears the remark because that text belonged to the
     * previously picked drug. The first edit of a non-empty stored name fetches suggestions for
     * its first character.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        isLoad = s.length() == 0;
        remark.setText("");
        if (isFirst && s.length() > 0) {
            getDrugList(s.toString().substring(0, 1));
            isFirst = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An emptied box clears the suggestions; otherwise a list is fetched only when a first
        // character is being typed, either into an empty box or leaving one character, so typing
        // "ab" after "a" reuses the list fetched for "a".
        if (s.length() == 0) {
            arrayAdapter.clear();
            arrayAdapter.notifyDataSetChanged();
        } else if (isLoad || s.length() == 1) {
            getDrugList(s.toString().substring(0, 1));
        }
    }

    /**
     * Asks the server for drugs matching the given prefix, always one character at the call sites
     * here; the reply goes to succeed because this is passed as the result callback.
     */
    private void getDrugList(String s) {
        Map<String, String> map = new HashMap<>();
        map.put("drugName", s);
        NetworkManager.getMedicineList(getClient(), map, this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change to the name drops a previously picked drug id.
        drugId = 0;
    }


    @Override
    public void doMessage(Message message) {
        dismissAllDialog();
        switch (message.what) {
            case 1:
                drugResult = (DrugResult) message.obj;
                if (drugResult != null) {
                    // The listener is removed while the text is rewritten, so these setText calls
                    // do not clear the remark, reset drugId or start another fetch.
                    name.removeTextChangedListener(this);
                    drugNames = drugResult.getDataList();
                    arrayAdapter.clear();
                    arrayAdapter.addAll(drugNames);
                    arrayAdapter.notifyDataSetChanged();
                    String content = name.getText().toString();
                    // Clearing and restoring the same text makes the autocomplete handle a text
                    // change again against the new list, and setSelection puts the cursor back at
                    // the end.
                    name.setText("");
                    name.setText(content);
                    name.setSelection(content.length());
                    name.addTextChangedListener(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = arrayAdapter.getItem(position);
        DrugResult.Drug drug = getDrug(name);
        remark.setText(drug.getAvoid());
        remark.setFocusable(false);
        drugId = drug.getDrugNameId();
    }

    /**
     * Linear search of the last drug list for an exact name match; returns the first match, or
     * null when none matches.
     */
    private DrugResult.Drug getDrug(String name) {
        List<DrugResult.Drug> drugList = drugResult.getDrugList();
        for (DrugResult.Drug drug : drugList) {
            if (name.equals(drug.getDrugName())) {
                return drug;
            }
        }
        return null;
    }

    /**
     * Drug-list failures are ignored, so the previous suggestions stay in place.
     */
    @Override
    public void failed(String message) {

    }

    @Override
    public void succeed(String message, String data) {
        Log(data);
        Type type = new TypeToken<DrugResult>() {
        }.getType();
        Gson gson = new Gson();
        DrugResult result = gson.fromJson(data, type);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        handlerMessage(msg);
    }

    @Override
    public void error(String error) {

    }

    @Override
    public void noLogin(String message) {

    }
}
