/*
 * Keeps a process-wide list of a mini app's open activities in opening order. It can close all of
 * them, all but the first, or the newest n. Adding, removing and copying are synchronized, and
 * each closing method finishes activities from its own copy, so the list may change while they are
 * finished.
 */
package com.brimeria.hbc.miniApp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open pages of a mini app (MiniAppMainActivity, one per level), oldest first.
 */
public class MiniActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 关闭小程序的所有页面 */
    public static void finishAll() {
        for (Activity activity : snapshot()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** 回到小程序首页：关闭第一层以外的所有页面 */
    public static void finishToRoot() {
        List<Activity> all = snapshot();
        // Counts down to index 1 and leaves index 0, the first page, open; with one page or none,
        // nothing is finished.
        for (int i = all.size() - 1; i > 0; i--) {
            if (!all.get(i).isFinishing()) {
                all.get(i).finish();
            }
        }
    }

    /** 关闭最后打开的 n 个页面 */
    public static void finishActivity(int n) {
        List<Activity> all = snapshot();
        // With 4 pages open and n = 2, indexes 3 and 2 close; n of 0 or less closes none, and n
        // above the size closes all.
        for (int i = all.size() - 1, count = 0; i >= 0 && count < n; i--, count++) {
            if (!all.get(i).isFinishing()) {
                all.get(i).finish();
            }
        }
    }

    private static synchronized List<Activity> snapshot() {
        return new ArrayList<>(activities);
    }
}
