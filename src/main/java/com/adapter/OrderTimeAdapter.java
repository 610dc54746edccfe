/*
 * Shows today's medicine orders and picks one of two row layouts for each order, depending on
 * whether a MissedNotification record matching that order exists for today. getView calls
 * isMissed, which runs a Realm query each time. For the not-eaten layout it uses remainingMinute
 * to show how far today's taking time is from now. Every row also shows the formatted time,
 * patient name, an auto-reminder icon and up to two medicine names. refresh swaps the backing list
 * and redraws.
 */
package com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrozo.siping.TorviTra.R;
import com.util.TimeUtil;

import io.realm.Realm;

import java.util.List;

import realm.manager.Medicine;
import realm.manager.MissedNotification;

import torvitra.model.OrderDetail;

public class OrderTimeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<OrderDetail> list;

    /**
     * When null, getItemViewType reports type 0 for every row; when set, it must hold one entry
     * for each position.
     */
    List<Integer> type;

    public OrderTimeAdapter(Context context, List<OrderDetail> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    public int getItemViewType(int position) {
        return type == null ? 0 : type.get(position);
    }

    public int getCount() {
        // A null list yields an adapter with no rows rather than an exception.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row view is inflated on every call and the recycled view passed in is not used, so
        // each row is built from scratch.
        View v = null;
        OrderDetail detail = list.get(i);
        // isMissed returns true when no MissedNotification matches this order today, and that
        // selects the not-eaten layout.
        if (isMissed(i)) {
            v = mInflater.inflate(R.layout.item_today_fargment_not_eaten, null);
            TextView hintText = (TextView) v.findViewById(R.id.hint_text);
            TextView missTime = (TextView) v.findViewById(R.id.should_eat_time);
            // The wait text gets one color when today's taking time has already passed and another
            // when it is still ahead.
            if (TimeUtil.isBeforeNow(TimeUtil.timeToToday(detail.getTime()))) {
                hintText.setText("");
                missTime.setTextColor(Color.rgb(255,165,188));
            } else {
                hintText.setText("");
                missTime.setTextColor(Color.rgb(100, 182, 255));
            }
            // minutes between now and today's taking time
            int mistiming = remainingMinute(detail.getTime());
            // Splits the absolute minute gap into hours and minutes; for example, 85 minutes gives
            // hour 1 and minute 25, and the hour part is appended only when it is nonzero.
            int hour = mistiming / 60;
            int minute = mistiming % 60;
            StringBuilder s = new StringBuilder();
            if (hour > 0) {
                s.append("").append(hour).append("").append("");
            }
            s.append("").append(minute).append("").append("");
            missTime.setText(Html.fromHtml(s.toString()));
        } else {
            v = mInflater.inflate(R.layout.item_today_fargment_has_eaten, null);
        }
        TextView time = (TextView) v.findViewById(R.id.today_time);
        time.setText(TimeUtil.longToHourAndMin(detail.getTime()));
        ImageView auto = (ImageView) v.findViewById(R.id.remind_auto);
        auto.setVisibility(detail.isAuto() ? View.VISIBLE : View.GONE);
        TextView patientName = (TextView) v.findViewById(R.id.today_name);
        patientName.setText(detail.getName());
        TextView medicine1 = (TextView) v.findViewById(R.id.today_medicine1);
        TextView medicine2 = (TextView) v.findViewById(R.id.today_medicine2);
        List<Medicine> medicines = detail.getMedicineList();
        if (medicines != null) {
            int size = medicines.size();
            // Each of the two medicine slots is filled only if the list is long enough and the
            // entry is non-null and still valid in Realm; otherwise the layout's default text
            // stays.
            if (size > 0 && medicines.get(0) != null && medicines.get(0).isValid()) {
                medicine1.setText(medicines.get(0).getName());
            }
            if (size > 1 && medicines.get(1) != null && medicines.get(1).isValid()) {
                medicine2.setText(medicines.get(1).getName());
            }
        }
        return v;
    }

    /**
     * Moves the stored time onto today, then divides the millisecond gap by 60000, which truncates
     * toward zero, and takes the absolute value. A 14:30 order gives 85 both at 13:05 and at
     * 15:55.
     */
    public int remainingMinute(long time) {
        long nowTime = System.currentTimeMillis();
        long orderTime = TimeUtil.timeToToday(time);
        int mistiming = (int) ((orderTime - nowTime) / (1000 * 60));
        return Math.abs(mistiming);
    }

    public boolean isMissed(int i) {
        // Opens the default Realm for this single lookup and closes it before returning, so a
        // query runs every time a row is drawn.
        Realm realm = Realm.getDefaultInstance();
        OrderDetail detail = list.get(i);
        // A record matches only when creation time, patient name, the hour-and-minute string of
        // the taking time and today's date string all agree.
        MissedNotification missedNotification = realm.where(MissedNotification.class)
                .equalTo("createAt", detail.getCreateAt())
                .equalTo("patientName", detail.getName())
                .equalTo("takingTime", TimeUtil.longToHourAndMin(detail.getTime()))
                .equalTo("insertTime", TimeUtil.getYearMonDay())
                .findFirst();
        realm.close();
        return missedNotification == null;
    }

    /**
     * Replaces the data and notifies observers so the list rebinds its visible rows.
     */
    public void refresh(List<OrderDetail> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

}
