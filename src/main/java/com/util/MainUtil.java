/*
 * Static helpers the screens share: a toast, checks on typed text and mobile numbers, one shared
 * Gson, turning a reminder's stored times into milliseconds, ordering order details by time of
 * day, reading the phone's contacts into sort models for the lettered list, and lookups of
 * permission, version name and which task is in front. The only state is the Gson instance, built
 * once when the class loads.
 */
package com.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.model.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import torvitra.model.OrderDetail;

public class MainUtil {
    /**
     * Built once and handed out by getGson, so every caller uses the same instance.
     */
    private static final Gson gson = new Gson();

    public static void makeShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Whether the view holds nothing but blanks. */
    public static boolean isTextEmpty(TextView view) {
        // trim() drops the blanks first, so a view holding "   " counts as empty.
        return view.getText().toString().trim().length() == 0;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobileNum(String number) {
        // matches needs the whole string to fit: "10000000000" passes, while a 10-digit number or
        // one with a "+86" prefix fails.
        return number != null && number.matches("1\\d{10}");
    }

    public static Gson getGson() {
        return gson;
    }

    /** The times of "yyyy-MM-dd HH:mm:ss[,…]" in ms. */
    public static List<Long> splitTimesToList(String times) {
        List<Long> list = new ArrayList<>();
        // Null or empty text gives an empty list rather than one entry; each piece is trimmed, and
        // a piece TimeUtil cannot read becomes 0.
        if (times != null && times.length() > 0) {
            for (String time : times.split(",")) {
                list.add(TimeUtil.getStringToDate(time.trim()));
            }
        }
        return list;
    }

    /** Sorts by the time of day, earliest first. */
    public static ArrayList<OrderDetail> sortTimes(ArrayList<OrderDetail> details) {
        // Sorts the given list in place and returns that same list; timeToToday moves each time
        // onto today's date, so only the clock time counts and 20:00 yesterday sorts after 08:00
        // tomorrow.
        Collections.sort(details, new Comparator<OrderDetail>() {
            @Override
            public int compare(OrderDetail o1, OrderDetail o2) {
                return Long.compare(TimeUtil.timeToToday(o1.getTime()), TimeUtil.timeToToday(o2.getTime()));
            }
        });
        return details;
    }

    /**
     * The phone's contacts with name, number and sort letter (the first letter of the name's pinyin
     * in upper case, or "#"); null when the contacts cannot be read.
     */
    public static List<SortModel> getContacts(Context context, CharacterParser parser) {
        // The projection asks for name then number, so column 0 below is the name and column 1 the
        // number; a contact with several numbers gives one row per number.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        List<SortModel> contacts = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Rows without a usable name are skipped, since the sort letter is taken from the
                // name.
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                SortModel contact = new SortModel();
                contact.setName(name);
                contact.setMobile(cursor.getString(1));
                contact.setSortLetters(parser.getSortLetter(name));
                contacts.add(contact);
            }
        } finally {
            // In finally so the cursor is closed even when the parser throws part way.
            cursor.close();
        }
        return contacts;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Hides the soft keyboard, then closes the screen. */
    public static void hintKeyboardAndFinish(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the focused view's window token, or the decor view's when nothing has focus,
            // since hiding the keyboard needs a token of this window.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                    : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
        activity.finish();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives "" rather than an exception.
            return "";
        }
    }

    /** Whether a task other than this app's is in front. */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Only the topmost task is checked; an empty list or a missing top activity gives false.
        return !tasks.isEmpty() && tasks.get(0).topActivity != null
                && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }
}
