package com.jalnetra.googleapis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * The notification that an account must sign in again because its authorization failed.
 */
class FailedAuthorizationNotificationBuilder {
    // The same id as the web sign-in's notice in GoogleApiProviderBase, so one such notice shows at a time.
    private static final int NOTIFICATION_ID = 4351;

    /** Posts the notice for the account; a tap opens the app. */
    static void sendNotification(Context context, String accountName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context, "other")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.resignin_required, accountName))
                .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0))
                .setAutoCancel(true).build();
        getManager(context).notify(NOTIFICATION_ID, notification);
    }

    /** Removes the notice. */
    static void cancelNotification(Context context) {
        getManager(context).cancel(NOTIFICATION_ID);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
