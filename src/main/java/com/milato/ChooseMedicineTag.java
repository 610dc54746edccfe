/*
 * Binds one selectable medicine row (name, remarks, checkbox) once in initView, after which the
 * setters write straight into those views.
 */
package com.milato;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class ChooseMedicineTag {
	TextView name;
	TextView remarks;
	CheckBox checkBox;
	
	public void initView(View view){
		name = (TextView) view.findViewById(R.id.remind_choose_medicine_name);
		remarks = (TextView) view.findViewById(R.id.remind_choose_medicine_remarks);
		checkBox = (CheckBox) view.findViewById(R.id.remind_choose_medicine_checkBox);
	}
	
	public void setName(String name){
		this.name.setText(name);
	}
	
	public void setRemarks(String remarks){
		// Null or empty remarks show a fixed placeholder label instead of a blank line, so the row
		// never looks half filled.
		if(TextUtils.isEmpty(remarks)){
			this.remarks.setText("(无禁忌)");
		}else{
			this.remarks.setText(remarks);
		}
	}
	
	/**
	 * Only sets the box's state.
	 */
	public void setCheckBox(boolean isChecked){
		this.checkBox.setChecked(isChecked);
	}
}
