/*
 * Opens RemindTimePicker, RemindSpacePicker and RemindCountPicker on a plain activity and collects
 * what each passes to its OnComplete in picked. pick() finds the latest AlertDialog and the wheels
 * App.wheels() returns. It sets the given wheels by index, presses the positive button, then idles
 * the main looper before the assertions read picked.
 */
package com.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import com.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemindPickersTest {
    private Activity activity;
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the pickers' dialogs
        // have a running activity to show over.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Sets the shown popup's wheels (null keeps one) and presses its confirm button. */
    private void pick(Integer... values) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<NumberPicker> found = App.wheels();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // setValue takes a wheel value, not a label. The time wheels turn 9 and 5 into
                // "09:05", and the space wheel turns 4 into "4 150分钟".
                found.get(i).setValue(values[i]);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timePickedReachesTheCallerAsZeroPaddedHourAndMinute() {
        RemindTimePicker picker = new RemindTimePicker(activity);
        picker.setOnComplete(new RemindTimePicker.OnComplete() {
            @Override
            public void onComplete(String time) {
                picked.add(time);
            }
        });
        picker.setPicker("07:30");
        picker.show();
        // Confirming with no wheel changed returns the preset value, "07:30".
        pick();
        picker.show();
        pick(9, 5);
        assertEquals("[07:30, 09:05]", picked.toString());
    }

    @Test
    public void spacePickerGivesTheIndexAndLabelOfThePickedOption() {
        RemindSpacePicker picker = new RemindSpacePicker(activity);
        picker.setOnComplete(new RemindSpacePicker.OnComplete() {
            @Override
            public void onComplete(int index, String value) {
                picked.add(index + " " + value);
            }
        });
        // setSelect(2) preselects index 2, whose label is 90分钟.
        picker.setSelect(2);
        picker.show();
        pick();
        picker.show();
        pick(4);
        assertEquals("[2 90分钟, 4 150分钟]", picked.toString());
    }

    @Test
    public void countPickerGivesTheIndexOfThePickedCount() {
        RemindCountPicker picker = new RemindCountPicker(activity, 4);
        picker.setOnComplete(new RemindCountPicker.OnComplete() {
            @Override
            public void onComplete(int index) {
                picked.add(String.valueOf(index));
            }
        });
        picker.show();
        // Wheel value 3 comes back as index 3.
        pick(3);
        assertEquals("[3]", picked.toString());
    }
}
