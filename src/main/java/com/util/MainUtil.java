package com.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import torvitra.model.OrderDetail;

/**
 * Helpers shared by the screens.
 */
public class MainUtil {

    /** A reminder's stored times ("yyyy-MM-dd HH:mm:00" joined by ",") in milliseconds. */
    public static List<Long> splitTimesToList(String times) {
        List<Long> list = new ArrayList<>();
        for (String time : times.split(",")) {
            list.add(TimeUtil.getStringToDate(time));
        }
        return list;
    }

    /** Today's doses by clock time, earliest first; a repeating reminder's date may lie in the past. */
    public static ArrayList<OrderDetail> sortTimes(ArrayList<OrderDetail> orderDetails) {
        Collections.sort(orderDetails, new Comparator<OrderDetail>() {
            @Override
            public int compare(OrderDetail a, OrderDetail b) {
                return Long.compare(TimeUtil.timeToToday(a.getTime()), TimeUtil.timeToToday(b.getTime()));
            }
        });
        return orderDetails;
    }
}
