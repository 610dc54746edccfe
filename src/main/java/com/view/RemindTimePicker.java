/*
 * Wraps an hour-minute picker and reports the choice to OnComplete as a single hour:minute string.
 * setPicker preselects a time, and show opens the picker.
 */
package com.view;

import android.app.Activity;
import cn.qqtheme.framework.picker.TimePicker;

public class RemindTimePicker{
    TimePicker picker;
    OnComplete onComplete;
    public interface OnComplete{
        void onComplete(String time);
    }
    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }
    public RemindTimePicker(Activity context) {
        initPopupWindow(context);
    }

    public void initPopupWindow(Activity context){
        picker = new TimePicker(context, 0);
        picker.setTopLineVisible(false);
        picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
            @Override
            public void onTimePicked(String hour, String minute) {
                // With no listener, the pick is dropped.
                if(onComplete!=null){
                    // A minute string shorter than two characters is padded, so "5" becomes "05".
                    if(minute.length()<2)
                        minute = "0" + minute;
                    // The hour is passed on as received, so hour "9" with minute "5" gives "9:05".
                    onComplete.onComplete(hour+":"+minute);
                }
            }
        });
    }
    public void setPicker(String time){
        picker.setSelectedItem(time);
    }
    public void show(){
        picker.show();
    }
}
