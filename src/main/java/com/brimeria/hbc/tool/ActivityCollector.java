/*
 * Keeps a process-wide list of the shell's open activities in opening order. Its helpers close
 * everything and start again at WaitActivity, close all but the first, or close the newest n.
 * Adding, removing and the copy each helper takes are synchronized on the class, and the helpers
 * then finish activities from that copy.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Intent;

import com.brimeria.hbc.actitivy.WaitActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens of the hybrid shell, oldest first (MainActivity is the root).
 */
public class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 页面上下文丢失：关闭所有页面，从启动页重新开始 */
    public static void crashLogin() {
        List<Activity> all = snapshot();
        // With no activity recorded there is no context to start from, so nothing happens.
        if (all.isEmpty()) {
            return;
        }
        // The oldest activity's application context starts WaitActivity. NEW_TASK is needed when
        // starting from a non-activity context, and CLEAR_TASK clears the task that WaitActivity
        // joins.
        Intent intent = new Intent(all.get(0).getApplicationContext(), WaitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        all.get(0).getApplicationContext().startActivity(intent);
        // Every activity in the copy is then finished as well, skipping those already finishing.
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** 关闭除最早打开的（首页）以外的所有页面 */
    public static void finishToRoot() {
        List<Activity> all = snapshot();
        // Index 0, the first screen, is never finished here.
        for (int i = all.size() - 1; i > 0; i--) {
            if (!all.get(i).isFinishing()) {
                all.get(i).finish();
            }
        }
    }

    /** 关闭最后打开的 n 个页面 */
    public static void finishActivity(int n) {
        List<Activity> all = snapshot();
        // With 5 screens open and n = 2, indexes 4 and 3 close; n of 0 or less closes none.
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
