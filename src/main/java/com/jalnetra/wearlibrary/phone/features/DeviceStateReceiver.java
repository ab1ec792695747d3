/*
 * Receives screen-unlock broadcasts and a custom alarm action, and passes each one to the
 * DeviceState feature that Connection returns. Nothing happens when no DeviceState is available.
 * getAlarmPendingIntent builds the broadcast that leads to the alarm branch.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class DeviceStateReceiver extends BroadcastReceiver {

    /**
     * Uses a fixed request code of 0 and the same action and component, so repeated calls describe
     * a matching PendingIntent that can later cancel or replace the alarm.
     */
    public static PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context, DeviceStateReceiver.class);
        intent.setAction("com.jalnetra.wearlibrary.DEVICE_STATE_ALARM");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            // A null lookup means the feature is absent, so the broadcast is ignored.
            if(deviceState != null)
                deviceState.onUserPresent();
        } else if(intent.getAction().equals("com.jalnetra.wearlibrary.DEVICE_STATE_ALARM")) {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if(deviceState != null)
                deviceState.onAlaram();
        }
    }

}
