/*
 * Lets the user pick how many reminder times per day (1 to 4) and edit each time, then returns
 * them to the caller. An incoming "times" extra sets the starting count to its length minus one
 * and fills the adapter; otherwise the first preset from TorviTraModel.TIME is used. Choosing a
 * count in RemindCountPicker replaces the list with that count's preset. Save accepts the list
 * only if the times are in non-decreasing order and returns it with result code 30, which
 * OneChooseActivity reads for request 23.
 */
package com.activity.addRemind.one;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.activity.addRemind.ResultCode;
import com.adapter.OneChooseTimeAdapter;
import com.fenrozo.siping.TorviTra.R;
import com.util.ToastUtil;
import com.view.RemindCountPicker;
import com.torvitra.BaseActivity;

import torvitra.model.TorviTraModel;

// 选择一日三次的时间
public class OneChooseTimeActivity extends BaseActivity implements
        View.OnClickListener, NumberPicker.OnValueChangeListener,
        RemindCountPicker.OnComplete {

    // ListView
    ListView listView;
    /**
     * Holds the editable times; getTimer returns the current array used for validation and the
     * result.
     */
    OneChooseTimeAdapter oneChooseTimeAdapter;
    // 保存
    Button save;
    // title
    TextView title;
    // 时间个数
    String[] TIMES = new String[]{"1次", "2次", "3次", "4次"};
    /**
     * Shows TIMES[currentIndex], so index 2 reads "3次".
     */
    TextView timesTextView;
    LinearLayout times;
    // 时间弹出框
    RemindCountPicker remindCountPicker;
    // 当前个数的索引
    int currentIndex;

    /**
     * Rebuilds the count picker whenever the base class asks for dialogs to be created.
     */
    @Override
    public void initDialog() {
        initPopupWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_choose_time);
        Intent intent = getIntent();
        // initView runs first with currentIndex 0 and preset TIME[0]; incoming times then replace
        // it, e.g. three times give currentIndex 2 and the label "3次".
        initView();
        if (intent != null) {
            String[] ts = intent.getStringArrayExtra("times");
            if (ts != null && ts.length > 0) {
                currentIndex = ts.length - 1;
                oneChooseTimeAdapter.setTimer(ts);
                timesTextView.setText(TIMES[currentIndex]);
            }
        }
        setPageName("ztx_page_choose_time");
    }

    public void initView() {
        times = (LinearLayout) findViewById(R.id.one_choose_time_choose);
        times.setOnClickListener(this);

        title = (TextView) findViewById(R.id.text_title);
        title.setText("用药时间");

        timesTextView = (TextView) findViewById(R.id.one_choose_time_times);
        timesTextView.setText(TIMES[currentIndex]);

        listView = (ListView) findViewById(R.id.one_choose_time_listView);
        oneChooseTimeAdapter = new OneChooseTimeAdapter(TorviTraModel.TIME[currentIndex], this);
        listView.setAdapter(oneChooseTimeAdapter);

        save = (Button) findViewById(R.id.image_title_right);
        save.setText("保存");
        save.setOnClickListener(this);

        initPopupWindow();
    }

    public void initPopupWindow() {
        // The picker offers 4 choices, matching the four TIMES labels.
        remindCountPicker = new RemindCountPicker(this, 4);
        remindCountPicker.setOnComplete(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.one_choose_time_choose:
                // The picker opens on the current count.
                remindCountPicker.setSelect(currentIndex);
                remindCountPicker.show();
                break;
            case R.id.image_title_right:
                if (checkedTime()) {
                    Intent intent = new Intent();
                    intent.putExtra("times", oneChooseTimeAdapter.getTimer());
                    // Result code 30 is the value the calling screen checks before accepting the
                    // times.
                    setResult(ResultCode.OK, intent);
                    finish();
                } else
                    ToastUtil.show(this, "时间设置错误");
                break;
        }
    }

    // 检查时间
    public boolean checkedTime() {
        // Compares each adjacent pair: {"08:00","12:00","07:30"} fails at
        // compare("12:00","07:30"). One time always passes, and equal neighbours pass because
        // compare requires strictly later.
        boolean isChecked = true;
        String[] timers = oneChooseTimeAdapter.getTimer();
        if (timers.length != 1)
            for (int i = 0; i < timers.length - 1; i++) {
                if (compare(timers[i], timers[i + 1])) {
                    isChecked = false;
                    break;
                }
            }

        return isChecked;
    }

    // 比较时间大小
    public boolean compare(String i, String j) {
        // Expects "hour:minute" strings and returns true when i is strictly later than j, e.g.
        // "12:05" vs "12:00" is true.
        String[] time1 = i.split(":");
        String[] time2 = j.split(":");

        int time1Hour = Integer.parseInt(time1[0]);
        int time2Hour = Integer.parseInt(time2[0]);
        int time1Min = Integer.parseInt(time1[1]);
        int time2Min = Integer.parseInt(time2[1]);

        if (time1Hour > time2Hour)
            return true;
        else if (time1Hour == time2Hour && time1Min > time2Min)
            return true;

        return false;
    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only the index changes here; the label and the adapter are updated in onComplete.
        currentIndex = newVal;
    }

    @Override
    public void onComplete(int index) {
        // Choosing a count discards any edited times and loads that count's preset list.
        currentIndex = index;
        timesTextView.setText(TIMES[index]);
        oneChooseTimeAdapter.setTimer(TorviTraModel.TIME[index]);
    }

}
