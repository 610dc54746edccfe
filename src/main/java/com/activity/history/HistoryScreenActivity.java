/*
 * Collects a start and end date for filtering history and returns them to the caller. Tapping the
 * start or end row sets pickTarget to 0 or 1 and opens the shared DatePicker, whose callback
 * stores the chosen date under that target. The confirm button checks that both dates are set and,
 * if TimeUtil.isLaterThanBefore accepts the pair, finishes with result code 30 and the startDate
 * and endDate extras.
 */
package com.activity.history;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.activity.addRemind.RemindAddPatientActivity;
import com.fenrozo.siping.TorviTra.R;
import com.util.TimeUtil;
import com.util.ToastUtil;
import com.torvitra.BaseActivity;

public class HistoryScreenActivity extends BaseActivity implements View.OnClickListener,DatePicker.OnYearMonthDayPickListener
{

    LinearLayout start,end,patient;
    TextView startText,endText,patientText;

    String startTime,endTime ;
    TextView sure;

    DatePicker picker;

    /**
     * 0 routes the next picked date to the start field and 1 to the end field; onClick sets it
     * before each picker.show.
     */
    int pickTarget = 0;

    public void initView(){

        sure = (TextView) findViewById(R.id.image_title_right);
        sure.setOnClickListener(this);
        sure.setText("确认");

        TextView textView = (TextView) findViewById(R.id.text_title);
        textView.setText("历史筛选");

        start = (LinearLayout) findViewById(R.id.history_screen_start);
        start.setOnClickListener(this);

        end = (LinearLayout) findViewById(R.id.history_screen_end);
        end.setOnClickListener(this);
        patient = (LinearLayout) findViewById(R.id.history_screen_patient);
        patient.setOnClickListener(this);

        startText = (TextView) findViewById(R.id.history_screen_start_text);
        endText = (TextView) findViewById(R.id.history_screen_end_text);
        patientText = (TextView) findViewById(R.id.history_screen_patient_text);

        picker = new DatePicker(this,DatePicker.YEAR_MONTH_DAY);
        // Only years 2016 to 2018 can be chosen.
        picker.setRange(2016, 2018);
        picker.setOnDatePickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_screen);

        initView();
        setPageName("ztx_page_history_screen");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.history_screen_start:
                pickTarget = 0;
                picker.show();
                break;
            case R.id.history_screen_end:
                pickTarget = 1;
                picker.show();
                break;
            case R.id.history_screen_patient:
                // Opened without requesting a result, so the patient chosen there is not returned
                // to this screen.
                startActivity(new Intent(this, RemindAddPatientActivity.class));
                break;
            case R.id.image_title_right:
                 // The dates are checked in order, so a missing start date is reported before a
                 // missing end date.
                 if(startTime == null || TextUtils.isEmpty(startTime)){
                      ToastUtil.show(this,"请选择起始时间");
                 }else if(endTime == null || TextUtils.isEmpty(endTime)){
                      ToastUtil.show(this,"请选择结束时间");
                 }else{
                     if(TimeUtil.isLaterThanBefore(startTime,endTime)) {
                         Intent intent = new Intent();
                         intent.putExtra("startDate", startTime);
                         intent.putExtra("endDate", endTime);
                         // Result code 30 is set only on this path; leaving by back returns no
                         // intent, so the caller receives null data.
                         setResult(30, intent);
                         finish();
                     }else{
                         ToastUtil.show(this,"时间选择错误");
                     }
                 }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDatePicked(String year, String month, String day) {
        // Stored as year-month-day from the picker's strings, the form HistoryFragment later
        // passes to TimeUtil.getStringToDateFromYMD.
        String date = year+"-"+month+"-"+day;
        if(pickTarget == 0){
            startText.setText(year+"年"+month+"月"+day+"日");
            // The blue text marks the row as filled once a date is picked.
            startText.setTextColor(Color.rgb(39,142,255));
            startTime = date;
        }else if(pickTarget == 1){
            endText.setText(year+"年"+month+"月"+day+"日");
            endText.setTextColor(Color.rgb(39,142,255));
            endTime = date;
        }
    }

}
