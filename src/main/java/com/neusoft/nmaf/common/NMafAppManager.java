package com.neusoft.nmaf.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, most recently created last; lets the app finish them all at once.
 */
public class NMafAppManager {

    private static NMafAppManager instance;

    private final List<Activity> activityStack = new ArrayList<Activity>();

    private NMafAppManager() {
    }

    public static synchronized NMafAppManager getAppManager() {
        if (instance == null) {
            instance = new NMafAppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /** The activity created last and not yet destroyed, or null. */
    public synchronized Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }

    /**
     * Finishes every open activity. Unless isBackground, the process then ends as well.
     */
    public void AppExit(Context context, Boolean isBackground) {
        List<Activity> open;
        synchronized (this) {
            open = new ArrayList<Activity>(activityStack);
            activityStack.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (isBackground != null && !isBackground) {
            System.exit(0);
        }
    }
}
