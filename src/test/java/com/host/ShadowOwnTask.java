/*
 * Under Robolectric this shadow stands in for ActivityManager.getRunningTasks. Tasks the base
 * ShadowActivityManager already holds are returned unchanged. When that list is empty, it builds
 * one task whose top activity is the first activity the androidx lifecycle monitor reports,
 * looking through the lifecycle stages in a fixed order.
 */
package com.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.List;

/** Host shadow: the running-task list holds the caller's own task, topped by its foreground activity. */
@Implements(ActivityManager.class)
public class ShadowOwnTask extends ShadowActivityManager {
    @Implementation
    protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        List<ActivityManager.RunningTaskInfo> tasks = super.getRunningTasks(maxNum);
        if (!tasks.isEmpty()) {
            return tasks;
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Resumed comes first so the activity in front wins, then paused, started, created and
        // stopped. The first activity found ends the search.
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.CREATED, Stage.STOPPED}) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                task.topActivity = new ComponentName(activity, activity.getClass());
                return Collections.singletonList(task);
            }
        }
        // This is reached only when no activity is in any of these stages, and the empty list from
        // the base shadow is then returned.
        return tasks;
    }
}
