/*
 * Tracks open activities in one shared list guarded by the instance lock: callers add an activity
 * when it is created and remove it when it is destroyed, and the finish methods act on that list.
 * The last-added entry is treated as the current page. The bulk finish methods loop over a copy,
 * so removals made while finishing cannot disturb the loop.
 */
package com.core.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈，CoreActivity创建时入栈、销毁时出栈
 */
public class CoreActivityManager {
    private static final CoreActivityManager instance = new CoreActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static CoreActivityManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭当前（最后入栈的）Activity
     */
    public synchronized void finishActivity() {
        if (!activities.isEmpty()) {
            // finish() only asks the activity to close, so the entry stays in the list until
            // removeActivity is called for it.
            activities.get(activities.size() - 1).finish();
        }
    }

    public synchronized void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            // The class must match exactly, so subclasses of cls are left running.
            if (activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }

    public synchronized void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public synchronized boolean isActivityRunning(Class<?> cls) {
        for (Activity activity : activities) {
            // Activities that are already finishing but not yet removed do not count as running.
            if (activity.getClass().equals(cls) && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
