package com.jalnetra.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {

    /**
     * Creates the channel "other" that every notification of the app is posted to. It alerts
     * with sound and a heads-up.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
