/*
 * Inflates every layout in R.layout, found by reflection, so any layout that cannot inflate fails
 * the test. It then checks the starting state the screens rely on: which tab is checked by
 * default, views that begin hidden or disabled, and list-row check boxes that neither click nor
 * take focus.
 */
package com.torvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.fenrozo.siping.TorviTra.R;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Layouts are inflated under Theme_DeviceDefault so that attributes they take from a theme can
     * resolve.
     */
    LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault));

    View inflate(int layout) {
        // With a null parent, each layout inflates on its own and its root's layout params are not
        // applied.
        return inflater.inflate(layout, null);
    }

    @Test
    public void everyLayoutInflatesInTheStateTheCodeExpects() throws Exception {
        // Each public static field of R.layout holds one layout id, read with getInt(null) because
        // no instance is needed.
        for (Field f : R.layout.class.getFields())
            inflate(f.getInt(null));

        RadioGroup tabs = inflate(R.layout.activity_home).findViewById(R.id.home_radioGroup);
        assertEquals(R.id.home_today, tabs.getCheckedRadioButtonId());
        RadioGroup addTabs = inflate(R.layout.activity_add_remind).findViewById(R.id.fragment_add_remind_radioGroup);
        assertEquals(R.id.fragment_add_remind_add, addTabs.getCheckedRadioButtonId());

        View head = inflate(R.layout.remind_detail_head);
        assertEquals(View.GONE, head.findViewById(R.id.not_eat).getVisibility());
        assertEquals(View.GONE, head.findViewById(R.id.has_eat).getVisibility());
        assertEquals(View.GONE, inflate(R.layout.activity_remind_add_medicine)
                .findViewById(R.id.remind_add_medicine_delete).getVisibility());
        assertFalse(inflate(R.layout.activity_user_info).findViewById(R.id.edit_user_nickname).isEnabled());

        // a row's own click toggles its check box, so the box must leave clicks to the row
        int[][] rows = {{R.layout.listview_item_bell_choose, R.id.choose_bell_checkBox},
                {R.layout.listview_item_remind_choose_patient, R.id.remind_choose_patient_checkBox},
                {R.layout.listview_item_remind_choose_medicine, R.id.remind_choose_medicine_checkBox}};
        for (int[] row : rows) {
            View box = inflate(row[0]).findViewById(row[1]);
            // A clickable box would take the touch itself, and a focusable one would stop the list
            // from firing the row's item click.
            assertFalse(box.isClickable() || box.isFocusable());
        }
    }
}
