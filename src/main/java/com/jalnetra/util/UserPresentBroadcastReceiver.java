package com.jalnetra.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Starts an activity once the user has unlocked the device. Registered at run time, for one
 * intent each.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {
    private final Intent intent;

    private UserPresentBroadcastReceiver(Intent intent) {
        this.intent = intent;
    }

    /**
     * Starts the activity now when the device is unlocked, else at the next unlock.
     */
    public static void startActivityWhenUserIsPresent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context appContext = context.getApplicationContext();
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            appContext.registerReceiver(new UserPresentBroadcastReceiver(intent), new IntentFilter(Intent.ACTION_USER_PRESENT));
        } else {
            appContext.startActivity(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent broadcast) {
        context.getApplicationContext().unregisterReceiver(this);
        context.getApplicationContext().startActivity(intent);
    }
}
