/*
 * Binds one selectable patient row (name, phone, checkbox) in initView and fills it through
 * setters that callers use after binding.
 */
package com.milato;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class ChoosePatientTag {
    TextView name;
    TextView mobile;
    CheckBox choose;

    /**
     * The text setters do nothing while their view is still unbound, so calling them before
     * initView is harmless.
     */
    public void setName(String name){
        if(this.name != null){
            this.name.setText(name);
        }
    }

    public void setMobile(String mobile){
        if(this.mobile != null){
            this.mobile.setText(mobile);
        }
    }

    /**
     * Unlike the text setters, this one expects initView to have run already.
     */
    public void setChoose(boolean isChecked){
        this.choose.setChecked(isChecked);
    }

    public void initView(View view){
        name = (TextView) view.findViewById(R.id.remind_add_patient_name);
        mobile = (TextView) view.findViewById(R.id.remind_add_patient_phone);
        choose = (CheckBox) view.findViewById(R.id.remind_choose_patient_checkBox);
    }
}
