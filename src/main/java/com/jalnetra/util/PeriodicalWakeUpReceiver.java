package com.jalnetra.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Wakes the app up periodically with a repeating alarm and calls the listener each time.
 * Needs a manifest entry.
 */
public class PeriodicalWakeUpReceiver extends BroadcastReceiver {
    private static OnRunningListener listener;

    /**
     * Called on the main thread at every wake-up.
     */
    public interface OnRunningListener {
        void onRunning();
    }

    /**
     * Calls the listener every periodMs from now on (the first time after one period). A later
     * start replaces the listener and the period.
     */
    public static void start(Context context, long periodMs, OnRunningListener onRunningListener) {
        listener = onRunningListener;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicalWakeUpReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + periodMs, periodMs, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PeriodicalWakeUp", "wake up");
        if (listener != null) {
            listener.onRunning();
        }
    }
}
