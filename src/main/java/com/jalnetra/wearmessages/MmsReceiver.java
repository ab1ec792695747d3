/*
 * Passes each incoming MMS broadcast on to the SMS account provider held by MessagesApi; this
 * class does not read the intent.
 */
package com.jalnetra.wearmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives MMS messages based on the BroadcastReceiver.
 * 
 */
public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsAccountProvider smsProvider = MessagesApi.getInstance().getSmsAccountProvider();
		// With no provider, the broadcast is ignored.
		if (smsProvider != null) {
			smsProvider.onNewMessage();
		}
	}

}
