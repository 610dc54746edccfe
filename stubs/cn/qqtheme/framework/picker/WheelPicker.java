// Stand-in for AndroidPicker's popup pickers (cn.qqtheme.framework.picker), the part the app's
// DatePicker, OptionPicker and TimePicker share: a dialog at the bottom of the screen with one wheel
// (a NumberPicker) per value, a "确定" button that hands the picked values on and a "取消" button.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

public abstract class WheelPicker {
    protected final Activity activity;
    private int textSize = 16;
    private boolean topLineVisible = true;
    private AlertDialog dialog;

    protected WheelPicker(Activity activity) {
        this.activity = activity;
    }

    /** The rows shown on each side of the picked one; a NumberPicker always shows one. */
    public void setOffset(int offset) {
    }

    /** Text size of the wheels in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTopLineVisible(boolean visible) {
        topLineVisible = visible;
    }

    /** The wheels, set to the values picked last. */
    protected abstract NumberPicker[] makeWheels();

    /** Reads the wheels and calls the listener. */
    protected abstract void onSubmit();

    public void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View line = new View(activity);
        line.setBackgroundColor(Color.LTGRAY);
        line.setVisibility(topLineVisible ? View.VISIBLE : View.GONE);
        content.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout wheels = new LinearLayout(activity);
        for (NumberPicker wheel : makeWheels()) {
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (Build.VERSION.SDK_INT >= 29) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                        activity.getResources().getDisplayMetrics()));
            }
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(wheels);
        dialog = new AlertDialog.Builder(activity).setView(content).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onSubmit();
                    }
                }).create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected NumberPicker wheel(String[] labels, int selected) {
        NumberPicker wheel = new NumberPicker(activity);
        setLabels(wheel, labels);
        wheel.setValue(selected);
        wheel.setWrapSelectorWheel(false);
        return wheel;
    }

    protected static void setLabels(NumberPicker wheel, String[] labels) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
    }

    /** Numbers first..last as two-digit labels ("01", "02", …). */
    protected static String[] numbers(int first, int last) {
        String[] labels = new String[last - first + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format(Locale.US, "%02d", first + i);
        }
        return labels;
    }
}
