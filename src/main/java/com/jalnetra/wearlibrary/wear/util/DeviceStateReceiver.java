/*
 * Receives the alarm broadcast that DeviceState schedules and forwards it to the DeviceState
 * instance registered with Connection.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.DeviceState;

public class DeviceStateReceiver extends BroadcastReceiver {

	static final private String ACTION_ALARM = "com.jalnetra.wearlibrary.DEVICE_STATE_ALARM";

	public static PendingIntent getAlarmPendingIntent(Context context){
        Intent i = new Intent(context, DeviceStateReceiver.class);
        i.setAction(ACTION_ALARM);
        // Same component, action and request code yield a matching PendingIntent, so scheduling
        // again replaces the earlier alarm instead of adding one.
        return PendingIntent.getBroadcast(context, 0, i, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_ALARM)){

			DeviceState deviceState = Connection.get(context, DeviceState.class);
            // No DeviceState registered means the alarm is ignored.
            if (deviceState != null)
			    deviceState.onAlaram();
		}
	}
}
