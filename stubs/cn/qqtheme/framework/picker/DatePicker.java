// Stand-in for AndroidPicker's DatePicker (cn.qqtheme.framework.picker): a popup with year, month and
// day wheels, set to today (kept within the year range); "确定" hands the date to the listener, month
// and day as two-digit strings ("2017", "03", "09"). YEAR_MONTH_DAY is its one mode.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends WheelPicker {
    public static final int YEAR_MONTH_DAY = 0;

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private int startYear;
    private int endYear;
    private int year;
    private int month;
    private int day;
    private OnYearMonthDayPickListener listener;
    private NumberPicker yearWheel;
    private NumberPicker monthWheel;
    private NumberPicker dayWheel;

    /**
     * The mode argument is ignored here, and year, month and day wheels are always built. The
     * library's DatePicker uses the mode to choose which wheels it shows.
     */
    public DatePicker(Activity activity, int mode) {
        super(activity);
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
        day = today.get(Calendar.DAY_OF_MONTH);
        setRange(year - 10, year + 10);
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
        year = Math.max(startYear, Math.min(endYear, year));
        day = Math.min(day, daysIn(year, month));
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    private static int daysIn(int year, int month) {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected NumberPicker[] makeWheels() {
        String[] years = new String[endYear - startYear + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(startYear + i);
        }
        yearWheel = wheel(years, year - startYear);
        monthWheel = wheel(numbers(1, 12), month - 1);
        dayWheel = wheel(numbers(1, daysIn(year, month)), day - 1);
        NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int picked = dayWheel.getValue();
                setLabels(dayWheel, numbers(1, daysIn(startYear + yearWheel.getValue(), monthWheel.getValue() + 1)));
                dayWheel.setValue(Math.min(picked, dayWheel.getMaxValue()));
            }
        };
        yearWheel.setOnValueChangedListener(fitDays);
        monthWheel.setOnValueChangedListener(fitDays);
        return new NumberPicker[]{yearWheel, monthWheel, dayWheel};
    }

    @Override
    protected void onSubmit() {
        year = startYear + yearWheel.getValue();
        month = monthWheel.getValue() + 1;
        day = dayWheel.getValue() + 1;
        if (listener != null) {
            listener.onDatePicked(String.valueOf(year), numbers(month, month)[0], numbers(day, day)[0]);
        }
    }
}
