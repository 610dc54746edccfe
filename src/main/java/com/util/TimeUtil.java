package com.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them: a day "yyyy-MM-dd", a date-time "yyyy-MM-dd HH:mm:ss" (a reminder's
 * times are such date-times joined by ","), a clock time "HH:mm". Parsing reads the leading date or
 * date-time and ignores any text after it; text it cannot read gives 0.
 */
public class TimeUtil {

    private static final String DAY = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String HOUR_MIN = "HH:mm";

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static long parse(String text, String... patterns) {
        if (text == null) return 0;
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text.trim()).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return 0;
    }

    public static String getYearMonDay() {
        return getYearMonDay(System.currentTimeMillis());
    }

    public static String getYearMonDay(long millis) {
        return format(millis, DAY);
    }

    public static String getDate() {
        return getDate(System.currentTimeMillis());
    }

    public static String getDate(long millis) {
        return format(millis, DATE_TIME);
    }

    /** "yyyy-MM-dd HH:mm", as in the history detail's header. */
    public static String getDateYearToM(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    /** A date-time, with or without seconds, in milliseconds. */
    public static long getStringToDate(String dateTime) {
        return parse(dateTime, DATE_TIME, "yyyy-MM-dd HH:mm");
    }

    /** Midnight of a day; month and day may lack their leading zero ("2017-3-5"). */
    public static long getStringToDateFromYMD(String day) {
        return parse(day, "yyyy-M-d");
    }

    public static Date strYMDToDate(String day) {
        return new Date(getStringToDateFromYMD(day));
    }

    public static Date strToDate(String dateTime) {
        return new Date(getStringToDate(dateTime));
    }

    public static String longToHourAndMin(long millis) {
        return format(millis, HOUR_MIN);
    }

    public static String getHourAndMin(String dateTime) {
        return longToHourAndMin(getStringToDate(dateTime));
    }

    public static String getHourAndMin(long millis) {
        return longToHourAndMin(millis);
    }

    /** The clock time "HH:mm:ss" of a date-time. */
    public static String getTime(String dateTime) {
        return format(getStringToDate(dateTime), "HH:mm:ss");
    }

    /** The same clock time on today's date. */
    public static long timeToToday(long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, time.get(Calendar.SECOND));
        today.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
        return today.getTimeInMillis();
    }

    public static boolean isBeforeNow(long millis) {
        return millis < System.currentTimeMillis();
    }

    public static boolean isBeforeNow(String dateTime) {
        return isBeforeNow(getStringToDate(dateTime));
    }

    public static boolean isToday(long millis) {
        return getYearMonDay(millis).equals(getYearMonDay());
    }

    /** Whether a day "yyyy-MM-dd" is today. */
    public static boolean isToday(String day) {
        return getStringToDateFromYMD(day) == getStringToDateFromYMD(getYearMonDay());
    }

    /** True when the day end is not before the day start. */
    public static boolean isLaterThanBefore(String start, String end) {
        return getStringToDateFromYMD(end) >= getStringToDateFromYMD(start);
    }

    /** A reminder's stored times as clock times joined by spaces: "08:00 12:00". */
    public static String getModeDetailTime(String times) {
        return getRemindTimes(getRemindTimes(times));
    }

    /** A reminder's stored times as clock times "HH:mm". */
    public static String[] getRemindTimes(String times) {
        String[] dateTimes = times.split(",");
        String[] hourMins = new String[dateTimes.length];
        for (int i = 0; i < dateTimes.length; i++) {
            hourMins[i] = getHourAndMin(dateTimes[i]);
        }
        return hourMins;
    }

    /** Clock times joined by spaces. */
    public static String getRemindTimes(String[] hourMins) {
        StringBuilder builder = new StringBuilder();
        for (String hourMin : hourMins) {
            if (builder.length() > 0) builder.append(" ");
            builder.append(hourMin);
        }
        return builder.toString();
    }

    /** Minutes from now until date; negative once it has passed. */
    public static int minutesBetween(Date date) throws ParseException {
        return (int) ((date.getTime() - System.currentTimeMillis()) / 60000);
    }

    /** Minutes from the first date-time to the second. */
    public static int minutesBetween(String from, String to) {
        return (int) ((getStringToDate(to) - getStringToDate(from)) / 60000);
    }
}
