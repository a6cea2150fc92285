/*
 * Schedules and cancels a repeating broadcast alarm aimed at this app's own package, keyed by an
 * action string. Cancelling works because both methods build the same Intent and request code 0,
 * so the system hands back the matching PendingIntent.
 */
package com.brimeria.hbc.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmTimer {
    public static void setRepeatingAlarmTimer(Context context, long triggerAtMillis, long intervalMillis, String action, int type){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        //PendingIntent.FLAG_UPDATE_CURRENT表示更新PendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // type is an AlarmManager clock type. The first broadcast fires at triggerAtMillis and
        // then repeats every intervalMillis. Scheduling again with the same action replaces the
        // earlier alarm.
        alarmManager.setRepeating(type, triggerAtMillis, intervalMillis, pendingIntent);
    }
    public static void cancelAlarmTimer(Context context, String action){
        Intent intentCancel = new Intent();
        intentCancel.setAction(action);
        // 与设置时的Intent保持一致，才能匹配到同一个PendingIntent
        intentCancel.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentCancel,0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
