/*
 * Holds a history list row's time and name views, bound once in initView and then filled or hidden
 * by the setters.
 */
package com.milato;

import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class HistoryTag {
	
	TextView time;
	TextView name;
	
	public void initView(View view){
		time = (TextView) view.findViewById(R.id.history_listView_time);
		name = (TextView) view.findViewById(R.id.history_listView_name);
	}
	
	public void setTime(String time){
		this.time.setText(time);
	}
	
	public void setName(String name){
		this.name.setText(name);
	}
	
	/**
	 * GONE also frees the hidden time's space in the layout, so rows without a time lose that gap.
	 */
	public void hideTime(boolean isHide){
		if(isHide)
			this.time.setVisibility(View.GONE);
		else
			this.time.setVisibility(View.VISIBLE);
	}
}
