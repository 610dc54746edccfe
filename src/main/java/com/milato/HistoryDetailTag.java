/*
 * Fills a history detail row with a patient name, a zero-padded taking time and one inflated child
 * row per medicine, building each child view from the Context given to the constructor.
 */
package com.milato;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;

import java.util.Date;

public class HistoryDetailTag {
    Context context;
    TextView patient;
    TextView time;
    LinearLayout medicines;

    /**
     * The stored context is used only to inflate medicine rows.
     */
    public HistoryDetailTag(Context context){
        this.context = context;
    }

    public void initView(View medicines){
    }

    public void setPatient(String name){
        patient.setText(name);
    }

    /**
     * Each name inflates a fresh child row and appends it, so a second call adds to the list
     * rather than replacing it.
     */
    public void setMedicines(String[] medicines){
        for(String name : medicines){
            View view = View.inflate(context, R.layout.listview_item_history_detail_item,null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(name);
            this.medicines.addView(view);
        }
    }

    /**
     * Hour and minute come from the Date in the device's local time zone and are padded to two
     * digits, so 9:05 becomes "09:05" after the label prefix.
     */
    public void setTime(Date date){
        StringBuilder builder = new StringBuilder();
        String hour;
        String min;
        if(date.getHours() < 10){
            hour = "0" + date.getHours();
        }else{
            hour = date.getHours() + "";
        }
        if(date.getMinutes() < 10){
            min = "0" + date.getMinutes();
        }else{
           min = date.getMinutes() + "";
        }
        builder.append("时间").append(hour).append(":").append(min);
        time.setText(builder);
    }

    /**
     * Scales by the font density and rounds half up: 15sp at scale 1.5 gives 22.5 + 0.5 = 23.
     */
    public static int sp2px(Context context, float spVal)
    {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spVal * scale + 0.5f);
    }
}
