package com.util;

import java.util.Date;

/**
 * One dose of the history list: the patient, the day (ms of its midnight) and when it was taken.
 */
public class HistoryObject {
    private String name;
    private long day;
    private Date time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDay() {
        return day;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
