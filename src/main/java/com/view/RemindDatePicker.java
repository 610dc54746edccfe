/*
 * Bottom popup holding a DatePicker that starts on today's date. The chosen date is kept as a
 * year-month-day string, and each date change rewrites it. Pressing picker_complete hands the
 * string to OnComplete, whose boolean result decides whether the popup closes or a warning toast
 * appears. Because the window is a PopupWindowFromBottom, lifting a finger above the confirm
 * button also closes it, with no callback.
 */
package com.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;

import com.fenrozo.siping.TorviTra.R;
import com.util.TimeUtil;
import com.util.ToastUtil;

import java.util.Calendar;

public class RemindDatePicker implements View.OnClickListener {
    OnComplete onComplete;
    PopupWindowFromBottom popupWindowFromBottom;
    /**
     * Holds the date passed to OnComplete. Until the user changes the picker, it keeps the value
     * from TimeUtil.
     */
    String date = TimeUtil.getYearMonDay();
    DatePicker datePicker;
    Context context;
    public interface OnComplete{
        boolean onComplete(String date);
    }

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }
    public RemindDatePicker(Context context) {
        this.context=context;
        initPopupWindow(context);
    }

    public void initPopupWindow(Context context){
        View view = View.inflate(context, R.layout.popupwindow_date_picker, null);
        datePicker = (DatePicker) view.findViewById(R.id.text_picker_datePicker);
        // 获取当前年月日，以便在DatePicker控件上显示
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int monthOfYear = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, which matches DatePicker.init. The listener converts the
        // month to 1-based.
        datePicker.init(year, monthOfYear,dayOfMonth, new OnDateChangedListener());
        view.findViewById(R.id.picker_complete).setOnClickListener(this);
        popupWindowFromBottom = new PopupWindowFromBottom(context, view);
    }


    @Override
    public void onClick(View view) {
        if(onComplete!=null){
            // A false result keeps the popup open and shows a warning toast, so the caller can
            // reject the chosen date.
            if (onComplete.onComplete(date)) {
                if (popupWindowFromBottom != null && popupWindowFromBottom.isShowing()) {
                    popupWindowFromBottom.dismiss();
                }
            }else {
                ToastUtil.show(context, "结束时间请不要在起始时间之前");
            }
        }else {

            // With no listener, confirming simply closes the popup.
            if (popupWindowFromBottom != null && popupWindowFromBottom.isShowing()) {

                popupWindowFromBottom.dismiss();
            }
        }
    }

    public void show(View view) {
        // Calling show while the popup is already showing does nothing.
        if (popupWindowFromBottom != null && !popupWindowFromBottom.isShowing()) {
            popupWindowFromBottom.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    //DatePicker监听
    private class OnDateChangedListener implements DatePicker.OnDateChangedListener {

        @Override

        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Month index 2 and day 7 give -03-07: the month is shifted up by one, and both parts
            // are zero-padded to two digits.
            date = year + "-" + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
        }
    }
}
