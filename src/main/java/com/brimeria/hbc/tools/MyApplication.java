/*
 * A lazily created, process-wide singleton that keeps strong references to the activities passed
 * to addActivity, dropping destroyed ones each time a new one is added.
 */
package com.brimeria.hbc.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the native screens' activities in one list (not the Application class: that is
 * main.MainApplication).
 */
public class MyApplication {

    private static MyApplication instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    private MyApplication() {
    }

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    /** Adds a started activity; destroyed ones are dropped from the list first. */
    public void addActivity(Activity activity) {
        // Walks the list backwards so that removing an entry does not shift the entries still to
        // be checked.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).isDestroyed()) {
                activities.remove(i);
            }
        }
        activities.add(activity);
    }
}
