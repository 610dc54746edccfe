/*
 * Binds a time-choice row's name and time views, left public so callers set their text directly
 * after initView.
 */
package com.milato;

import android.view.View;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

public class OneChooseTimeTag {
    public TextView name;
    public TextView time;

    public void initView(View view){
        name = (TextView) view.findViewById(R.id.choose_time_name);
        time = (TextView) view.findViewById(R.id.choose_time_time);
    }
}
