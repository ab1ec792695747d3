package com.jalnetra.wearlibrary.wear.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.jalnetra.wearmessages.R;

/**
 * Asks once, by a notification, to rate the app after it has been used for a while.
 */
public class RateNotification {

    /** How many times an event must happen before the notification shows. */
    private static final int EVENTS_BEFORE_ASKING = 10;

    private static int notificationId;
    private static int iconResId;
    private static int appNameResId;

    /**
     * Sets the notification's id, icon and app name.
     */
    public static void init(Context context, int notificationId, int iconResId, int appNameResId) {
        RateNotification.notificationId = notificationId;
        RateNotification.iconResId = iconResId;
        RateNotification.appNameResId = appNameResId;
    }

    /**
     * Counts the event; on its tenth time, and only then, the notification shows. Tapping it
     * opens the app's store page.
     */
    public static void mayShowRateNotification(Context context, String eventName) {
        SharedPreferences prefs = context.getSharedPreferences("RateNotification", Context.MODE_PRIVATE);
        int count = prefs.getInt(eventName, 0) + 1;
        prefs.edit().putInt(eventName, count).apply();
        if (count != EVENTS_BEFORE_ASKING) {
            return;
        }

        String appName = context.getString(appNameResId);
        Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        NotificationManagerCompat.from(context).notify(notificationId, new NotificationCompat.Builder(context, "other")
                .setSmallIcon(iconResId)
                .setContentTitle(appName)
                .setContentText(context.getString(R.string.rate_notification_text, appName))
                .setContentIntent(PendingIntent.getActivity(context, notificationId, rate, 0))
                .setAutoCancel(true)
                .build());
    }
}
