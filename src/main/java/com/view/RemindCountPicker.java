/*
 * Count picker with larger text than NewCountPicker. Construction only builds the picker, and the
 * caller opens it later with show(). Labels run from 1 up to the given count, and the picked label
 * is mapped back to its zero-based index for OnComplete.
 */
package com.view;

import android.app.Activity;
import cn.qqtheme.framework.picker.OptionPicker;

public class RemindCountPicker {

    OptionPicker picker;
    OnComplete onComplete;
    String[] options;
    public interface OnComplete{
        void onComplete(int index);
    }
    public RemindCountPicker(Activity activity,int count) {

        setCount(count);
        init(activity);
    }

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }
    /**
     * A count of 5 gives five labels, numbers 1 through 5. This must run before init, which hands
     * the array to the picker.
     */
    public void setCount(int count) {
        options = new String[count];
        for (int i = 0; i < count; i++) {
            options[i] = (1+i)+"次";
        }
    }
    /**
     * Works only after init has created the picker.
     */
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
                    // The first equal label wins. With no listener, the pick is dropped.
                    for(int i = 0;i < options.length;i++){
                        if(options[i].equals(option)){
                            onComplete.onComplete(i);
                            break;
                        }
                    }
                }
            }
        });
    }

    public void show() {
        picker.show();
    }
}
