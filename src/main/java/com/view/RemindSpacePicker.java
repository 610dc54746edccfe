/*
 * Option picker for a time interval. By default it offers six choices from 30 to 180 minutes in
 * steps of 30, or it uses labels passed in by the caller. The picked label is reported along with
 * its index. init creates the picker without showing it, and show, dismiss and isShowing pass
 * straight through to the picker.
 */
package com.view;

import android.app.Activity;
import cn.qqtheme.framework.picker.OptionPicker;

public class RemindSpacePicker {

    OptionPicker picker;
    OnComplete onComplete;
    String[] options = {"30分钟","60分钟","90分钟","120分钟","150分钟","180分钟"};
    public interface OnComplete{
        void onComplete(int index,String value);
    }
    public RemindSpacePicker(Activity activity) {

        init(activity);
    }
    /**
     * The replacement labels are assigned before init so that the picker lists them instead of the
     * defaults.
     */
    public RemindSpacePicker(Activity activity,String[] options) {
        this.options=options;
        init(activity);
    }

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    public void setSelect(int position){
        picker.setSelectedIndex(position);
    }
    public void init(Activity activity){
        picker = new OptionPicker(activity, options);
        picker.setOffset(2);
        picker.setTextSize(18);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener(){
            @Override
            public void onOptionPicked(String option) {
                if(onComplete!=null){
                    // The index is found by string equality, so if labels repeat, the first
                    // match's index is reported.
                    for(int i = 0;i < options.length;i++){
                        if(options[i].equals(option)){
                            onComplete.onComplete(i,option);
                            break;
                        }
                    }
                }
            }
        });
    }

    public boolean isShowing(){
        return picker.isShowing();
    }

    public void show() {
        picker.show();
    }

    public void dismiss(){
        picker.dismiss();
    }
}
