/*
 * Builds the reminder time strings stored in MedicineItem, each made of TimeUtil.getYearMonDay(),
 * a space, the time and ":00".
 */
package com.activity.addRemind.one;

import com.util.TimeUtil;

public class OneUtil {

    /**
     * Joins one such string per entry with commas, so two times give two comma-separated entries.
     */
    public static String getTimes(String [] medicineTime){
        StringBuilder times=new StringBuilder();
        for(int i=0;i<medicineTime.length;i++){
            if(i!=0){
                times.append(",");
            }
            times.append(TimeUtil.getYearMonDay()).append(" ").append(medicineTime[i]).append(":00");
        }
        return times.toString();
    }

    public static String getTimes(String medicineTime){
        StringBuilder times=new StringBuilder();
        times.append(TimeUtil.getYearMonDay()).append(" ").append(medicineTime).append(":00");
        return times.toString();
    }
}
