/*
 * Wraps an option picker that lists counts from 1 up to a given number, each label carrying a
 * suffix, and reports the picked position to an OnComplete listener. The constructor builds the
 * labels first because init passes that array to the picker. init also shows the picker at once.
 */
package com.view;

import android.app.Activity;

import cn.qqtheme.framework.picker.OptionPicker;

public class NewCountPicker {
    Activity activity;
    OptionPicker picker;
    OnComplete onComplete;
    String[] options;
    public interface OnComplete{
        void onComplete(int index);
    }
    public NewCountPicker(Activity activity,int count) {

        setCount(count);
        init(activity);
    }

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }
    /**
     * Label i holds the number i+1, so a count of 3 gives labels for 1, 2 and 3. A count of 0
     * gives an empty list.
     */
    public void setCount(int count) {
        options = new String[count];
        for (int i = 0; i < count; i++) {
            options[i] = (1+i)+"次";
        }
    }
    public void setSelect(int position){
        picker.setSelectedIndex(position);
    }
    public void init(Activity activity){
        picker = new OptionPicker(activity, options);
        picker.setOffset(2);
        picker.setTextSize(11);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener(){
            @Override
            public void onOptionPicked(String option) {
                if(onComplete!=null){
                    // Maps the picked label back to its index by string equality, so index 0 means
                    // a count of 1.
                    for(int i = 0;i < options.length;i++){
                        if (options[i].equals(option)) {
                            onComplete.onComplete(i);
                            break;
                        }
                    }
                }
            }
        });
        picker.show();
    }
}
