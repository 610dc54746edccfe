// Stand-in for AndroidPicker's TimePicker (cn.qqtheme.framework.picker): a popup with an hour and a
// minute wheel, set to now until a time is given; "确定" hands both to the listener as two-digit
// strings ("08", "05"). Mode 0 shows the hours of the day (00-23), any other mode 01-12.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.Calendar;

public class TimePicker extends WheelPicker {

    public interface OnTimePickListener {
        void onTimePicked(String hour, String minute);
    }

    private final String[] hours;
    private final String[] minutes = numbers(0, 59);
    private int hourIndex;
    private int minute;
    private OnTimePickListener listener;
    private NumberPicker hourWheel;
    private NumberPicker minuteWheel;

    public TimePicker(Activity activity, int mode) {
        super(activity);
        hours = mode == 0 ? numbers(0, 23) : numbers(1, 12);
        Calendar now = Calendar.getInstance();
        setSelected(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    /** Selects a time given as "HH:mm". */
    public void setSelectedItem(String time) {
        String[] parts = time.split(":");
        setSelected(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    private void setSelected(int hourOfDay, int minute) {
        hourIndex = hours.length == 24 ? hourOfDay : (hourOfDay + 11) % 12;
        this.minute = minute;
    }

    public void setOnTimePickListener(OnTimePickListener listener) {
        this.listener = listener;
    }

    @Override
    protected NumberPicker[] makeWheels() {
        hourWheel = wheel(hours, hourIndex);
        minuteWheel = wheel(minutes, minute);
        return new NumberPicker[]{hourWheel, minuteWheel};
    }

    @Override
    protected void onSubmit() {
        hourIndex = hourWheel.getValue();
        minute = minuteWheel.getValue();
        if (listener != null) {
            listener.onTimePicked(hours[hourIndex], minutes[minute]);
        }
    }
}
