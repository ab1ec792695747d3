package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.jalnetra.wearlibrary.wear.features.PhoneActions;

/**
 * Runs a phone action for a service, which has no screen: a progress notification shows while
 * the phone works.
 */
public class IntentServicePhoneAction {

    private static final String TAG = "IntentServicePhoneAction";

    /** Each running action has its own notification id under the tag. */
    private static int lastId;

    /**
     * The action and its outcome; the outcome comes on the main thread.
     */
    public interface OnPhoneActionListener {
        void onExecute(PhoneActions.PhoneActionCallback callback);

        void onSuccess();

        void onFail(String error);

        void onTimeout();
    }

    /**
     * Shows the title and progress text, starts the action and returns; the notification goes
     * when the outcome arrives.
     */
    public static void execute(Context context, int titleResId, int progressResId, final OnPhoneActionListener listener) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        final int id = ++lastId;
        manager.notify(TAG, id, new NotificationCompat.Builder(context, "other")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(titleResId))
                .setContentText(context.getString(progressResId))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build());

        listener.onExecute(new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                manager.cancel(TAG, id);
                listener.onSuccess();
            }

            @Override
            public void onFail(String error) {
                manager.cancel(TAG, id);
                listener.onFail(error);
            }

            @Override
            public void onTimeout() {
                manager.cancel(TAG, id);
                listener.onTimeout();
            }
        });
    }
}
