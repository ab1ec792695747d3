/*
 * Repeatedly wakes the device to notify a listener: setListener schedules an inexact repeating
 * alarm that DeviceStateReceiver receives, looks up this instance through Connection and forwards
 * to onAlaram, which posts onWatchOn to the handler. init must run before setListener, because
 * setListener uses the context and handler that init stores.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.DeviceStateReceiver;

public class DeviceState implements Connection.Protocol {

	private final static String WATCH_ACTIVE = "/device_watch_active";

    private final static String PHONE_ACTIVE = "/device_phone_active";
    private final static String PHONE_ON = "/device_phone_on";

	public interface DeviceStateListener {
		public void onWatchOn();
	}

    private Context context;
    private Handler handler;
	private DeviceStateListener listener;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        // Handler binds to the looper of the thread calling init, so every listener callback runs
        // on that thread.
        this.handler = new Handler();
    }

	public void setListener(final long phoneOnEventFrequency, final DeviceStateListener listener){

        this.listener = listener;

		// After a one second delay the alarm is registered and the listener gets its first
		// onWatchOn, so it hears once right away and then once per alarm.
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Trigger time counts from boot: the first alarm comes one interval from now.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + phoneOnEventFrequency, phoneOnEventFrequency,
                        DeviceStateReceiver.getAlarmPendingIntent(context));
                listener.onWatchOn();
            }
        }, 1000);
	}

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {

		switch (path){
			case WATCH_ACTIVE:
                break;

            case PHONE_ACTIVE:
                break;

            case PHONE_ON:
                break;
		}
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream input, Connection.ChannelOutputStream output) throws Exception {

    }

	public void onAlaram(){
		// Alarms arriving before setListener are dropped.
		if (listener != null){
			handler.post (new Runnable() {
				@Override
				public void run() {
                    Log.d("DeviceState", "onWatchOn");
					listener.onWatchOn();
				}
			});
		}
	}
}
