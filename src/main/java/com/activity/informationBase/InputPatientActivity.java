/*
 * Form for adding a new patient with name, phone and remark. The save button in click trims the
 * three fields, builds a Patient from them, rejects an empty name or one already stored in Realm,
 * and otherwise posts it through addPatient. Only when the server reply reaches onSuccess is that
 * same Patient written to Realm by save, after which the screen closes; a failed request just
 * shows the error.
 */
package com.activity.informationBase;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.siping.TorviTra.R;
import com.loopj.android.http.RequestParams;
import com.net.HttpRequestHandler;
import com.net.NetworkManager;
import com.util.Installation;
import com.util.MainUtil;
import com.util.NetworkUtil;
import com.util.RealmUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;

import realm.manager.Patient;

/**
 * 添加用药人
 */
public class InputPatientActivity extends BaseActivity implements HttpRequestHandler {

    private EditText name, phone, remark;
    private TextView wordsNumber;
    private Patient patient;
    TextView title;
    Button save;
    private RealmUtil realmUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_patient);
        name = (EditText) findViewById(R.id.edit_input_patient_name);
        phone = (EditText) findViewById(R.id.edit_input_patient_phone);
        remark = (EditText) findViewById(R.id.edit_input_patient_remark);
        title = (TextView) findViewById(R.id.text_title);
        title.setText("手动输入");
        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        wordsNumber = (TextView) findViewById(R.id.text_add_medicine_text_number);
        // Keeps the remark length counter shown as n/140 while typing.
        remark.addTextChangedListener(textWatcher);

        realmUtil = new RealmUtil(this);

        setPageName("ztx_page_input_patient");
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

    public void click(View view) {
        String nameText = null, phoneText = null, remarkText = null;
        switch (view.getId()) {

            case R.id.image_title_right:
                nameText = name.getText().toString().trim();
                phoneText = phone.getText().toString().trim();
                remarkText = remark.getText().toString().trim();
                // The Patient is built before validation; the one from the latest save tap is what
                // addPatient sends and what save later stores.
                patient = new Patient(nameText, phoneText, remarkText);
                if (nameText.equals("")) {
                    Toast.makeText(this, "请输入用药人姓名", Toast.LENGTH_SHORT).show();
                } else {
                    // Duplicates are checked against local Realm only, using the trimmed name, so
                    // "A " and "A" count as the same patient.
                    if (realmUtil.isExistPatient(nameText)) {
                        MainUtil.makeShortToast(InputPatientActivity.this, "输入的用药人已存在，请重新输入！");
                    } else {
                        addPatient();
                    }
                }
                break;
        }
    }

    public void addPatient() {
        // Without a network only a toast appears; nothing is sent or stored.
        if (NetworkUtil.isNetworkAvailable(InputPatientActivity.this)) {
            final RequestParams params = Installation.getRequestParams();
            params.put("name", patient.getName());
            params.put("remarks", patient.getRemarks());
            params.put("mobile", patient.getMobile());
            // this serves as both context and reply handler, so the outcome arrives in onSuccess,
            // onFailure or tokenFailure.
            NetworkManager.AddPatient(this, params, this);
        } else {
            ToastUtil.show(InputPatientActivity.this, "请检查网络");
        }
    }

    /**
     * Writes the Patient built by the last click; its caller here is onSuccess, so it runs only
     * after the server has accepted that patient.
     */
    public void save() {
        realmUtil.writeToRealm(patient);
    }

    @Override
    public void onSuccess(String message, Object data) {
        MainUtil.makeShortToast(this, "添加成功！");
        this.save();
        MainUtil.hintKeyboardAndFinish(this);
        finish();
    }

    @Override
    public void onFailure(String error) {
        // On failure the form stays open with its input, so the user can tap save again.
        MainUtil.makeShortToast(InputPatientActivity.this, error);
    }

    @Override
    public void tokenFailure(String error) {
        showLoginDialog(error, false);
    }
}
