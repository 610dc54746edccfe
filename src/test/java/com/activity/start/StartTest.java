/*
 * Drives the app's start-up and home screen with Robolectric against the in-process AppServer.
 * start() launches SplashActivity, runs the main looper for three seconds, checks that the splash
 * finished, and opens the screen it started through App.follow. The first test walks the guide
 * pages to the home screen and then starts again in the same test, expecting the second start to
 * skip the guide. The second test clicks each home tab in turn and checks which fragment is
 * visible, the title text, and which activity the title's right button starts.
 */
package com.activity.start;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.activity.HomeActivity;
import com.activity.addRemind.AddRemindActivity;
import com.activity.history.HistoryFragment;
import com.activity.history.HistoryScreenActivity;
import com.activity.informationBase.AddMedicineActivity;
import com.activity.informationBase.AddPatientActivity;
import com.activity.informationBase.MedicineSortFragment;
import com.activity.informationBase.PatientSortFragment;
import com.activity.remind.TodayRemindFragment;
import com.activity.setting.SettingFragment;
import com.activity.setting.NewbieActivity;
import com.fenrozo.siping.TorviTra.R;
import com.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Must run before each test so NetworkUtil.BASE_URL points at the server; App.server()
        // starts it only once and reuses it afterwards.
        App.server();
    }

    private Activity start() throws Exception {
        Activity splash = App.launch(SplashActivity.class);
        // Advances the main looper by three seconds so the splash's delayed work runs; without
        // this the splash would not yet be finishing.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        // App.follow returns null when the splash started nothing, so the callers' instanceof
        // checks would then fail.
        return App.follow(splash);
    }

    @Test
    public void firstRunShowsTheGuideThenHomeAndLaterRunsGoHome() throws Exception {
        Activity guide = start();
        assertTrue(guide instanceof NewbieActivity);
        ViewPager pager = guide.findViewById(R.id.pager_new_bie);
        // Index 3 is the fourth guide page, the one holding btn_guide_four_next; idling lets the
        // page change take effect before the click.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.btn_guide_four_next).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(App.follow(guide) instanceof HomeActivity);
        assertTrue(start() instanceof HomeActivity);
    }

    @Test
    public void homeTabsShowTheirScreensAndTheRightButtonOpensEachTabsJob() throws Exception {
        HomeActivity home = App.launch(HomeActivity.class);
        // The five arrays are parallel: index i gives the tab, the fragment that must be visible,
        // the expected title and the activity its right button opens.
        int[] tabs = {R.id.home_today, R.id.home_medicine, R.id.home_person, R.id.home_history, R.id.home_more};
        Class<?>[] screens = {TodayRemindFragment.class, MedicineSortFragment.class, PatientSortFragment.class,
                HistoryFragment.class, SettingFragment.class};
        String[] titles = {"今日提醒", "药箱", "用药人", "历史", "设置"};
        // The settings tab has null here, so its right button is never clicked.
        Class<?>[] opens = {AddRemindActivity.class, AddMedicineActivity.class, AddPatientActivity.class,
                HistoryScreenActivity.class, null};
        for (int i = 0; i < tabs.length; i++) {
            ((RadioButton) home.findViewById(tabs[i])).performClick();
            ShadowLooper.idleMainLooper();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Every attached fragment must be visible exactly when it is the expected class,
                // so a leftover visible fragment from an earlier tab fails with its class name as
                // the message.
                assertEquals(f.getClass().getSimpleName(), screens[i] == f.getClass(), f.isVisible());
            }
            assertEquals(titles[i], ((TextView) home.findViewById(R.id.text_title)).getText().toString());
            if (opens[i] != null) {
                home.findViewById(R.id.image_title_right).performClick();
                // getNextStartedActivity consumes the recorded intent, so each tab's check sees
                // only the start caused by its own click.
                assertEquals(opens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
