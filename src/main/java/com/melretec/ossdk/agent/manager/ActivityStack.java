package com.melretec.ossdk.agent.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK screens that are open, oldest first; each screen adds itself when created and removes
 * itself when destroyed.
 */
public class ActivityStack {
    private final List<Activity> activities = new ArrayList<>();

    private static class InstanceHolder {
        private static ActivityStack instance = new ActivityStack();
    }

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    /**
     * Finishes the screens above the newest one of the given class; with none of that class open,
     * all are finished.
     */
    public void finishToActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == cls) {
                return;
            }
            finishActivity(activity);
        }
    }

    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
