/*
 * Checks the buttons of the update dialog. press builds a fresh activity, gets a CustomAlertDialog
 * for the given flag wired to the shared listener, shows it, finds the button by its text in the
 * decor view, clicks it and asserts the dialog closed. The listener appends to one list in call
 * order, so the final check shows that NORMAL cancel records nothing, NORMAL upgrade records
 * "grade" and MUST_GRADE cancel records "finish".
 */
package com.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateDialogTest {
    /**
     * Shared by all three presses of the single test, so it accumulates their calls in order.
     */
    private final List<String> calls = new ArrayList<>();
    private final UpdateDialog.OnUpdateApp update = new UpdateDialog.OnUpdateApp() {
        @Override
        public void onGrade() {
            calls.add("grade");
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    };

    /**
     * Depth-first search that returns the first Button with exactly this text, or null, in which
     * case press throws on the click.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void press(int flag, String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomAlertDialog dialog = new UpdateDialog().getDialog(activity, flag, update);
        dialog.show();
        button(dialog.getWindow().getDecorView(), text).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachButtonClosesTheDialogAndCallsOnlyItsOwnListener() {
        press(UpdateDialog.NORMAL, "取消");
        press(UpdateDialog.NORMAL, "升级");
        press(UpdateDialog.MUST_GRADE, "取消");
        assertEquals("[grade, finish]", calls.toString());
    }
}
