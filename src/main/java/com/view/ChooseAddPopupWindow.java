/*
 * Drop-down popup that offers two add actions, one for a patient and one for medicine, and passes
 * the tapped choice to an OnClickFor listener set by the caller. The constructor inflates the
 * layout, hides options according to the Function mode, then sets up the window. Tapping an option
 * dismisses the popup before any callback runs.
 */
package com.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class ChooseAddPopupWindow extends PopupWindow implements View.OnClickListener{
	TextView patient;
	TextView medicine;
	View divider;
	OnClickFor onClickFor;
	public static enum Function{
		PATIENT,MEDICINE,BOTH
	}
	/**
	 * PATIENT and MEDICINE each hide the other option and the divider. BOTH only makes the divider
	 * visible and leaves both options as they are.
	 */
	public void setMode(Function mode) {
		switch (mode) {
			case PATIENT:
				divider.setVisibility(View.GONE);
				medicine.setVisibility(View.GONE);
				break;
			case MEDICINE:
				divider.setVisibility(View.GONE);
				patient.setVisibility(View.GONE);
				break;
			case BOTH:
				divider.setVisibility(View.VISIBLE);
				break;
		}
	}
	public void setOnClickFor(OnClickFor onClickFor) {
		this.onClickFor = onClickFor;
	}

	public ChooseAddPopupWindow( Context context,Function mode) {
		super(context);
		initPopupWindow(context,mode);
	}
	public void initPopupWindow(Context context,Function mode){
		View view = View.inflate(context, R.layout.popup_window_add_medicine, null);
		patient = (TextView) view.findViewById(R.id.add_patient);
		patient.setOnClickListener(this);
		medicine = (TextView) view.findViewById(R.id.add_medicine);
		medicine.setOnClickListener(this);
		divider = view.findViewById(R.id.add_divider);
		// The mode must be applied after the three views are looked up, because setMode touches
		// each of them.
		setMode(mode);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
		setFocusable(true);
		// Being focusable and outside-touchable, with the background drawable set, lets a tap
		// outside the popup close it.
		setOutsideTouchable(true);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// With no listener the popup still closes, but the tap is otherwise ignored.
		if (onClickFor == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.add_patient:
				onClickFor.goToPatient();
				break;
			case R.id.add_medicine:
				onClickFor.goToMedicine();
				break;
		}
	}

	public void show(View anchor){
		showAsDropDown(anchor, 0, 0);
	}
	public interface OnClickFor{
		void goToPatient();
		void goToMedicine();
	}
}
