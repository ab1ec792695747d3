package com.jalnetra.wearmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the result of a MMS send based on the BroadcastReceiver.
 * 
 */
public class MmsSendReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsAccountProvider smsProvider = MessagesApi.getInstance().getSmsAccountProvider();
		if (smsProvider != null) {
			// The broadcast's result code carries the send outcome and is passed on together with
			// the intent.
			smsProvider.onSendResult(getResultCode(), intent);
		}
	}

}
