package com.jalnetra.wearlibrary.phone.features;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalnetra.wearlibrary.phone.connection.Connection;

/**
 * Tells the watch that the phone is in use (user present) and, on a repeating alarm, that it is on.
 * DeviceStateReceiver passes both broadcasts here.
 */
public class DeviceState implements Connection.Protocol {

    private final static String PHONE_ACTIVE = "/device_phone_active";
    private final static String PHONE_ON = "/device_phone_on";

    private Connection connection;

    /**
     * Schedules the repeating alarm. Since Android 8 a manifest receiver no longer gets the
     * user-present broadcast, so the receiver is registered here too.
     */
    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, DeviceStateReceiver.getAlarmPendingIntent(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(new DeviceStateReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {
    }

    public void onUserPresent() {
        connection.sendMessage(PHONE_ACTIVE, new byte[0]);
    }

    public void onAlaram() {
        connection.sendMessage(PHONE_ON, new byte[0]);
    }
}
