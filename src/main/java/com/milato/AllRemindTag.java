/*
 * Binds one reminder row's views once in initView and then fills them through setters: the person,
 * the medicine text and a category label, with the toggle left public for callers to read or wire
 * up.
 */
package com.milato;

import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.view.togglebutton.zcw.togglebutton.ToggleButton;

public class AllRemindTag {
	TextView who;
	TextView medicines;
	public ToggleButton toggleButton;
	TextView category;
	

	/**
	 * Must run before any setter, since every setter writes straight into these fields.
	 */
	public void initView(View view){
		who = (TextView) view.findViewById(R.id.all_remind_who);
		medicines = (TextView) view.findViewById(R.id.all_remind_medicines);
		toggleButton = (ToggleButton) view.findViewById(R.id.all_remind_toggleButton);
		category = (TextView) view.findViewById(R.id.all_remind_category);
	}
	
	public void setWho(String name){
		who.setText(name);
	}
	
	public void setMedicines(String medicines){
		this.medicines.setText(medicines);
	}

	/**
	 * Codes 1 to 4 each pick their own label; any other code, such as 0 or 5, keeps the default,
	 * which is the same text as code 1.
	 */
	public void setCategory(int category){
		String cate = "类别：一日三次";
		switch (category){
			case 1:
				cate = "类别：一日三次";
				break;
			case 2:
				cate = "类别：多种药物需分开服用";
				break;
			case 3:
				cate = "类别：间隔2小时服药";
				break;
			case 4:
				cate = "类别：饭前饭后30分钟服药";
				break;
		}
		this.category.setText(cate);
	}
}
