package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.view.RemindTimePicker;
import com.milato.OneChooseTimeTag;

/**
 * Each row opens one shared time picker. onComplete writes the chosen time into a copy of the timer
 * array and into the row that was tapped.
 */
public class OneChooseTimeAdapter extends BaseAdapter implements RemindTimePicker.OnComplete {
    String[] timer ;
    Context context ;
    RemindTimePicker remindTimePicker ;
    int currentItem;
    TextView currentTime ;


    public OneChooseTimeAdapter(String[] timer, Activity context) {
        this.timer = timer;
        this.context = context;
        remindTimePicker = new RemindTimePicker(context);
        remindTimePicker.setOnComplete(this);
    }

    public void setTimer( String[] time ){
        this.timer = time ;
        notifyDataSetChanged();
    }

    public String[] getTimer() {
        return timer;
    }

    @Override
    public int getCount() {
        return timer == null ? 0 : timer.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OneChooseTimeTag tag ;
        if(convertView == null ){
            convertView  = View.inflate(context, R.layout.listview_item_one_choose_time , null );
            tag = new OneChooseTimeTag();
            tag.initView(convertView);
            convertView.setTag(tag);
        }else{
            tag = (OneChooseTimeTag) convertView.getTag();
        }
        
        // remember which row opened the picker so onComplete can update it
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = position;
                currentTime = (TextView) v.findViewById(R.id.choose_time_time);
                remindTimePicker.setPicker(timer[position]);
                remindTimePicker.show();
            }
        });
        tag.name.setText("用药时间"+(position+1));
        tag.time.setText(timer[position]);
        return convertView;
    }

    @Override
    public void onComplete(String s) {
        // Edits a copy, so the array it was given (a TorviTraModel.TIME preset) stays as it was;
        // getTimer returns the copy. currentTime is null until some row has been tapped.
        timer = timer.clone();
        timer[currentItem] = s ;
        currentTime.setText(s);
    }
}
