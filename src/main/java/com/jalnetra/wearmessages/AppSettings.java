/*
 * Reads two user preferences from the app's default shared preferences, and each one falls back to
 * a fixed value when it is unset.
 */
package com.jalnetra.wearmessages;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.util.DefaultSharedPreferences;

/**
 * Application level settings
 */
public class AppSettings {
	public static int messagesPerConversation(Context context) {
		SharedPreferences prefs = DefaultSharedPreferences.get(context);
		int messagesPerConversation;
		try {
			messagesPerConversation = Integer.parseInt(prefs.getString(
					"conversation_message_count", ""));
		} catch (NumberFormatException e) {
			// This is reached when the preference is absent or is not an integer, such as "abc"; a
			// negative string such as "-3" parses and is returned as is.
			messagesPerConversation = 10;
		}
		return messagesPerConversation;
	}

	public static boolean syncNotifications(Context context) {
		SharedPreferences prefs = DefaultSharedPreferences.get(context);
		// Syncing is on until the user stores false.
		return prefs.getBoolean("sync_notifications", true);
	}
}
