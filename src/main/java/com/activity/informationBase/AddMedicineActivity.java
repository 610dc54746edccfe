/*
 * Collects a new medicine entry and registers it with the server before storing it locally. Typing
 * into the name field fetches drug names that share its first character. The reply is parsed with
 * Gson in succeed and handed to doMessage as a message, which fills the suggestion adapter.
 * Picking a suggestion copies that drug's avoid text into the locked notes field and records its
 * id. Saving checks the name, the unit and that the name is not already stored locally, then posts
 * the entry. Only after the server reports success is it written to Realm and the screen closed.
 */
package com.activity.informationBase;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adapter.FilterAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.model.DrugResult;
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

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import realm.manager.Medicine;

//添加药品
public class AddMedicineActivity extends BaseActivity implements HttpRequestHandler,
        TextWatcher, HttpResultProcess, DoHandler, AdapterView.OnItemClickListener {
    private AutoCompleteTextView name;
    private EditText attention;
    private TextView units, title;
    private String[] array;
    private RealmUtil realmUtil;
    private RemindSpacePicker remindSpacePicker;
    private Medicine medicine;
    private TextView wordsNumber;
    FilterAdapter<String> arrayAdapter;
    List<String> drugNames;
    DrugResult drugResult;
    /**
     * Server id of the picked suggestion, sent as drugNameId; 0 means no suggestion is linked.
     * onItemClick sets it, and afterTextChanged resets it on every edit of the name.
     */
    int drugId = 0;
    /**
     * True when the name field was empty just before the current change. This lets pasting several
     * characters into an empty field still trigger a lookup, not only typing exactly one
     * character.
     */
    boolean isLoad = false;
    /**
     * Shows the unit label picked in the picker; the index is not used.
     */
    RemindSpacePicker.OnComplete onComplete = new RemindSpacePicker.OnComplete() {
        @Override
        public void onComplete(int index, String option) {
            units.setText(option);
        }
    };
    Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);
        name = (AutoCompleteTextView) findViewById(R.id.edit_add_medicine_name);
        attention = (EditText) findViewById(R.id.edit_add_medicine_attention);
        units = (TextView) findViewById(R.id.text_add_medicine_units);
        title = (TextView) findViewById(R.id.text_title);
        title.setText("添加药品");
        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        wordsNumber = (TextView) findViewById(R.id.text_add_medicine_text_number);
        attention.addTextChangedListener(textWatcher);
        realmUtil = new RealmUtil(this);
        array = getResources().getStringArray(R.array.units);
        remindSpacePicker = new RemindSpacePicker(this, array);
        remindSpacePicker.setOnComplete(onComplete);
        name.addTextChangedListener(this);
        name.setOnItemClickListener(this);
        arrayAdapter = new FilterAdapter<>(this, R.layout.adapter_add_event,
                drugNames);
        name.setAdapter(arrayAdapter);
        setDoHandler(this);
        setPageName("ztx_page_add_medicine");
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.rl_add_medicine_chose_units:
                remindSpacePicker.show();
                break;
            case R.id.image_title_right:
                // Checks run in order: non-blank name, then a chosen unit, then no local medicine
                // with the same trimmed name. The first failure shows its toast and nothing is
                // sent.
                if (name.getText() != null && !name.getText().toString().trim().equals("")) {
                    if (units.getText() != null && !units.getText().toString().trim().equals("")) {
                        String medicineName = name.getText().toString().trim();
                        if (!realmUtil.hasExistMedicine(medicineName)) {
                            // The entry is built before the request so that onSuccess can store
                            // exactly what was sent; the notes are trimmed, the unit is not.
                            medicine = new Medicine(medicineName, units.getText().toString(), attention.getText().toString().trim());
                            addMed();
                        } else {
                            MainUtil.makeShortToast(this, "药品名已存在，请重新输入！");
                        }
                    } else
                        MainUtil.makeShortToast(this, "请选择计量单位");
                } else
                    MainUtil.makeShortToast(this, "请输入药品名称");
                break;
        }
    }

    //添加药品
    public void addMed() {
        // Without a network nothing is sent and the entry is not stored locally either.
        if (NetworkUtil.isNetworkAvailable(this)) {
            showDialog();
            RequestParams requestParams = Installation.getRequestParams();
            requestParams.put("name", medicine.getName());
            requestParams.put("remarks", medicine.getRemarks());
            requestParams.put("unit", medicine.getUnit());
            // Stays 0 when the name was typed by hand or edited after a suggestion was picked.
            requestParams.put("drugNameId", drugId);
            NetworkManager.AddMedicine(this, requestParams, this);
        } else {
            ToastUtil.show(this, "请检查网络");
        }
    }

    public void save() {
        realmUtil.writeToRealm(medicine);
    }

    @Override
    public void onSuccess(String method, Object result) {
        MainUtil.makeShortToast(this, "添加成功！");
        // The local Realm write happens only here, after the server accepted the entry, so a
        // failed request leaves no local copy.
        save();
        MainUtil.hintKeyboardAndFinish(this);
        finish();
    }

    @Override
    public void onFailure(String error) {
        // Closes the progress dialog opened in addMed, since the screen stays open for another
        // try.
        dismissAllDialog();
        MainUtil.makeShortToast(this, error);
    }

    @Override
    public void tokenFailure(String error) {
        dismissAllDialog();
        showLoginDialog(error, false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        isLoad = s.length() == 0;
        // Any edit of the name clears the notes, so notes copied from a previously picked drug do
        // not stay attached to a different name.
        attention.setText("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An emptied field drops all suggestions so none from the old first character are shown.
        if (s.length() == 0) {
            arrayAdapter.clear();
            arrayAdapter.notifyDataSetChanged();
        } else {
            // Only the first character is sent to the server. Typing "ab" into an empty field
            // sends "a" (isLoad is true). Typing "b" after an existing "a" sends nothing (length
            // 2, isLoad false), and the adapter filters the list it already holds.
            if (isLoad || s.length() == 1) {
                Map<String, String> params = new HashMap<>();
                params.put("drugName", s.toString().substring(0, 1));
                NetworkManager.getMedicineList(getClient(), params, this);
            }
            // Re-enables the notes field, which onItemClick locks after a pick.
            attention.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        drugId = 0;
    }

    @Override
    public void failed(String method) {

    }

    @Override
    public void succeed(String method, String json) {
        Log(json);
        Type type = new TypeToken<DrugResult>() {
        }.getType();
        Gson gson = new Gson();
        DrugResult result = gson.fromJson(json, type);
        // what = 1 is the only case doMessage handles; the parsed result travels in obj.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        handlerMessage(msg);
    }

    @Override
    public void error(String method) {

    }

    @Override
    public void noLogin(String method) {

    }

    @Override
    public void doMessage(Message msg) {
        switch (msg.what) {
            case 1:
                drugResult = (DrugResult) msg.obj;
                if (drugResult != null) {
                    // The watcher is detached while the text is re-set. Otherwise the reset would
                    // clear the notes, zero drugId and could start another lookup.
                    name.removeTextChangedListener(this);
                    drugNames = drugResult.getDataList();
                    arrayAdapter.clear();
                    arrayAdapter.addAll(drugNames);
                    arrayAdapter.notifyDataSetChanged();
                    String s = name.getText().toString();
                    // Clearing and restoring the same text makes the field filter again against
                    // the newly loaded list and show the matches. The cursor is then put back at
                    // the end.
                    name.setText("");
                    name.setText(s);
                    name.setSelection(s.length());
                    name.addTextChangedListener(this);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds only names, so the full drug record is found again by name in the last
        // server result.
        String item = arrayAdapter.getItem(position);
        DrugResult.Drug drug = getDrug(item);
        attention.setText(drug.getAvoid());
        // Locks the notes so the avoid text copied from the server record is kept as it was
        // loaded.
        attention.setEnabled(false);
        drugId = drug.getDrugNameId();
    }

    /**
     * Scans the last result's drugs and returns the first whose name matches exactly, or null when
     * none does.
     */
    private DrugResult.Drug getDrug(String drugName) {
        List<DrugResult.Drug> drugList = drugResult.getDrugList();
        Iterator<DrugResult.Drug> iterator = drugList.iterator();
        while (iterator.hasNext()) {
            DrugResult.Drug drug = iterator.next();
            if (drugName.equals(drug.getDrugName()))
                return drug;
        }
        return null;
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
            // Shows the current notes length against 140, e.g. 12 characters gives "12/140".
            wordsNumber.setText(s.toString().length() + "/140");
        }
    };
}
